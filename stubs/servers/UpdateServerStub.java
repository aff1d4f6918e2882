// Stand-in for the RaldaNor update server that com.raldanor.update.UpdateClient asks. It serves
// /manifest.json, signed with this stand-in's own Ed25519 key (app.embedded.SignatureVerifier
// holds the public half), and /raldanor.jar, the jar that manifest names.
// It also serves a game-client jar named as a fourth argument at /clients/<file name>.
// Run: java stubs/servers/UpdateServerStub.java [port, default 8082] [jar, default target/raldanor-1.0.0.jar] [version, default 1.0.0] [client jar]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;

public final class UpdateServerStub {
    // The private half of the stand-in's key pair. It exists only here.
    private static final String PRIVATE_KEY = "MC4CAQAwBQYDK2VwBCIEIE3UW8jbkRKFtqf63aZZlx6uDNphpD+8KhJuEZhLPVI6";

    public final HttpServer server;
    /** The payload of the manifest served now. */
    public final String payload;
    /** The body served at /manifest.json; tests replace it with broken manifests. */
    public volatile String manifest;

    /** Port 0 takes a free port. */
    public UpdateServerStub(int port, byte[] jar, String version) throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        payload = payload("http://127.0.0.1:" + server.getAddress().getPort() + "/raldanor.jar", jar, version);
        manifest = manifest(payload, payload);
        server.createContext("/manifest.json", exchange -> send(exchange, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/raldanor.jar", exchange -> send(exchange, jar));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        byte[] jar = Files.readAllBytes(Path.of(args.length > 1 ? args[1] : "target/raldanor-1.0.0.jar"));
        UpdateServerStub stub = new UpdateServerStub(port, jar, args.length > 2 ? args[2] : "1.0.0");
        System.out.println("Update server stand-in: http://127.0.0.1:" + stub.server.getAddress().getPort()
                + "/manifest.json");
        if (args.length > 3) {
            Path clientJar = Path.of(args[3]);
            stub.serveClient(clientJar);
            System.out.println("Client download: http://127.0.0.1:" + stub.server.getAddress().getPort()
                    + "/clients/" + clientJar.getFileName());
        }
    }

    /**
     * Serves a game-client jar at /clients/ and its file name: the client download that a
     * profile's client.downloadUrl names.
     */
    public void serveClient(Path clientJar) throws IOException {
        byte[] client = Files.readAllBytes(clientJar);
        server.createContext("/clients/" + clientJar.getFileName(), exchange -> send(exchange, client));
    }

    public static String payload(String downloadUrl, byte[] jar, String version) throws GeneralSecurityException {
        return "{\"schema\":1,\"version\":\"" + version + "\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)) + "\",\"size\":" + jar.length
                + ",\"download_url\":\"" + downloadUrl + "\",\"published_at\":\""
                + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",\"mandatory\":true}";
    }

    /**
     * The manifest document: payload and a signature of signedPayload, both Base64. They differ
     * only when a test makes a tampered manifest.
     */
    public static String manifest(String payload, String signedPayload) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signer.update(signedPayload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"payload\":\"" + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + base64.encodeToString(signer.sign()) + "\"}";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
