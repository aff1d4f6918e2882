package app.embedded;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks an update manifest's Ed25519 signature. The key is the public half of the pair made for
 * the update-server stand-in (stubs/servers/UpdateServerStub.java); the maker's own key cannot be had.
 */
public final class SignatureVerifier {
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAgdKJS3976TNMbEMgEJWdcIfNE+uiGbwp9hLdzTwVFKE=";

    private final PublicKey publicKey;

    public SignatureVerifier() {
        try {
            publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("Ed25519 is unavailable", impossible);
        }
    }

    /**
     * Both arguments are Base64; the signature covers the decoded payload bytes, which are
     * returned once it verifies.
     */
    public byte[] verify(String payload, String signature) {
        try {
            byte[] payloadBytes = Base64.getDecoder().decode(payload);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payloadBytes);
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SignatureException("The signature does not match the payload.");
            }
            return payloadBytes;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new SignatureException("The signature could not be checked.", e);
        }
    }
}
