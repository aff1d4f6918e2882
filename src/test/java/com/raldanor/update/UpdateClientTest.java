/*
 * Starts UpdateServerStub on a free port with a signed manifest for a three-byte release, points
 * the client at it through a system property, and checks that the served manifest is accepted and
 * parsed. The manifest text is then swapped for tampered versions. Each tampered version must fail
 * with an AuthException whose message names the reason.
 */
package com.raldanor.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.embedded.AppConfig;
import app.embedded.AuthException;
import app.embedded.UpdateManifest;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.UpdateServerStub;

class UpdateClientTest {
    @Test
    void fetchManifestAcceptsOnlyAValidSignedManifest() throws Exception {
        UpdateServerStub stub = new UpdateServerStub(0, new byte[] {1, 2, 3}, "1.2.3");
        try {
            String base = "http://127.0.0.1:" + stub.server.getAddress().getPort();
            // Set before AppConfig.fromEnvironment() builds the configuration, and cleared in the
            // finally block so that later tests don't see it.
            System.setProperty("raldanor.update.manifestUrl", base + "/manifest.json");
            UpdateClient client = new UpdateClient(AppConfig.fromEnvironment());
            UpdateManifest manifest = client.fetchManifest();
            String sha256 = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";
            assertEquals(base + "/raldanor.jar", manifest.downloadUri().toString());
            assertEquals(3, manifest.size());
            assertTrue(manifest.matches("1.2.3", sha256));

            String payload = stub.payload;
            // The first two entries break the signature. The rest are built by signed(), so they
            // pass that check and must fail on content: schema 2, a malformed version, a short
            // hash, size 0 and a host other than the server's.
            Map<String, String> rejected = Map.of(
                    UpdateServerStub.manifest(payload.replace("1.2.3", "9.9.9"), payload), "signature was rejected",
                    stub.manifest.replaceFirst("\"signature\":\"[^\"]+", "\"signature\":\"AAAA"), "signature was rejected",
                    signed(payload.replace("\"schema\":1", "\"schema\":2")), "Unsupported update manifest schema",
                    signed(payload.replace("1.2.3", "1.x")), "invalid version",
                    signed(payload.replace(sha256, "abc")), "invalid SHA-256",
                    signed(payload.replace("\"size\":3", "\"size\":0")), "invalid file size",
                    signed(payload.replace("127.0.0.1", "downloads.example")), "untrusted download location");
            for (Map.Entry<String, String> entry : rejected.entrySet()) {
                stub.manifest = entry.getKey();
                AuthException exception = assertThrows(AuthException.class, client::fetchManifest);
                assertTrue(exception.getMessage().contains(entry.getValue()), exception.getMessage());
            }
        } finally {
            stub.server.stop(0);
            System.clearProperty("raldanor.update.manifestUrl");
        }
    }

    private static String signed(String payload) throws Exception {
        return UpdateServerStub.manifest(payload, payload);
    }
}
