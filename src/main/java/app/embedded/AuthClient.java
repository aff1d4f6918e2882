/*
 * Sends one sign-in request per login call and turns the reply into a Session. The caller's
 * username and code, AuthService's machine id and the configured client version are POSTed to the
 * configured account server. The reply is judged by status alone: 200 is parsed, and anything else
 * is a refusal. Network, interruption, refusal and bad-reply failures all leave as AuthException;
 * only a body that cannot be encoded leaves as IllegalStateException.
 */
package app.embedded;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Signs in at the account server, which checks the account's subscription. The request is a JSON
 * object with username, authCode, machineId and clientVersion. A 200 reply holds username, token,
 * expiresAt and permissions; any other status is a refusal whose "error" text is the reason.
 */
public final class AuthClient {
    /**
     * Shared by every instance and used only to read and write JSON, never reconfigured, so
     * concurrent sign-ins can use it.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final AppConfig config;
    private final HttpClient httpClient;

    public AuthClient(AppConfig config) {
        this.config = config;
        // The connect timeout bounds only opening the connection; the per-request timeout set
        // below bounds the wait for the reply.
        this.httpClient = HttpClient.newBuilder().connectTimeout(config.requestTimeout()).build();
    }

    /**
     * Map.of rejects null values, so a null username or code throws NullPointerException before
     * any request is sent; the returned Session is not stored here.
     */
    public Session login(String username, char[] authCode) {
        byte[] body;
        try {
            // Jackson writes a char[] as a JSON string, so the code never becomes a String here.
            body = JSON_MAPPER.writeValueAsBytes(Map.of(
                    "username", username,
                    "authCode", authCode,
                    "machineId", AuthService.machineId(),
                    "clientVersion", config.clientVersion()));
        } catch (JsonProcessingException impossible) {
            throw new IllegalStateException("Could not encode the sign-in request", impossible);
        }
        HttpRequest request = HttpRequest.newBuilder(config.accountServerUri())
                .timeout(config.requestTimeout())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AuthException("Could not reach the account server.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AuthException("Sign-in was interrupted.", e);
        }
        // Any status other than 200, even another 2xx, is a refusal; a 403 whose body is
        // {"error":"Subscription expired"} is thrown with that text.
        if (response.statusCode() != 200) {
            throw new AuthException(refusalReason(response));
        }
        try {
            JsonNode reply = JSON_MAPPER.readTree(response.body());
            Set<String> permissions = new HashSet<>();
            // A missing permissions field gives an empty set, and duplicate entries collapse into
            // one.
            reply.path("permissions").forEach(permission -> permissions.add(permission.asText()));
            // requireText throws AuthException itself, which passes the catch below unchanged;
            // expiresAt must parse as an ISO-8601 instant.
            return new Session(requireText(reply, "username"), requireText(reply, "token"),
                    Instant.parse(requireText(reply, "expiresAt")), permissions);
        } catch (IOException | DateTimeParseException e) {
            throw new AuthException("The account server sent an invalid reply.", e);
        }
    }

    private static String refusalReason(HttpResponse<String> response) {
        String reason = "";
        try {
            reason = JSON_MAPPER.readTree(response.body()).path("error").asText("");
        } catch (IOException notJson) {
            // The status code alone is reported below.
        }
        // A non-JSON body, such as an HTML page with a 503, or a blank error field gives "Sign-in
        // refused (HTTP 503)."
        return reason.isBlank() ? "Sign-in refused (HTTP " + response.statusCode() + ")." : reason;
    }

    /**
     * Rejects a field that is absent, blank or not a JSON string: the number 5 fails even though
     * asText would give "5".
     */
    private static String requireText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new AuthException("The account server sent an invalid reply.");
        }
        return value.asText();
    }
}
