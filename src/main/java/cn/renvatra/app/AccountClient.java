/*
 * Sends account actions to a configured HTTPS endpoint and keeps the session the server returns in
 * AccountVault. request reads the bundled config, checks its endpoint with allowed, maps the
 * action to a path and HTTP method, adds the stored bearer token where the action needs one,
 * encodes bodies through AccountWire and parses the JSON reply under a size cap. A successful
 * reply that carries a token is saved to the vault, and the token is stripped before the reply is
 * returned. Failures become an ok=false object built by error, and info reports whether the config
 * is usable plus the stored user and expiry.
 */
package cn.renvatra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountClient {
    /**
     * Byte cap for a response body. read applies it to the stream after any gzip wrapping, so it
     * limits the decompressed size.
     */
    static final int MAX = 22020096;

    // Only plain https origins on the account host or a Function Compute host are accepted.
    static boolean allowed(String endpoint) {
        try {
            URL url = new URL(endpoint);
            if (!"https".equals(url.getProtocol())) {
                return false;
            }
            if (url.getPort() != -1
                || url.getUserInfo() != null
                || url.getQuery() != null
                || url.getRef() != null
                || !("".equals(url.getPath()) || "/".equals(url.getPath()))) {
                return false;
            }
            return "api.account-service.example".equals(url.getHost()) || url.getHost()
                .matches("[a-z0-9-]+\\.cn-[a-z0-9-]+\\.fcapp\\.run");
        } catch (Exception error) {
            return false;
        }
    }

    static JSONObject config(Context context) throws Exception {
        // The config is read again on every call and limited to 4096 bytes; a larger asset makes
        // read throw.
        try (InputStream input = context.getAssets().open("account-config.json")) {
            return new JSONObject(new String(read(input, 4096), StandardCharsets.UTF_8));
        }
    }

    static JSONObject info(Context context) {
        JSONObject result = new JSONObject();
        try {
            JSONObject config = config(context);
            // Both the enabled flag and an accepted endpoint are needed; a missing asset throws
            // before "configured" is set.
            result.put("configured", config.optBoolean("enabled") && allowed(config.optString("endpoint")));
            JSONObject session = AccountVault.load(context);
            if (session != null) {
                result.put("user", session.getJSONObject("user"))
                    .put("expiresAt", session.optLong("expiresAt"));
            }
        } catch (Exception ignored) {
        }
        // After any failure, such as a missing asset or a session that fails to decrypt, the
        // partly filled object is returned, so callers may see no "configured" key.
        return result;
    }

    /**
     * Every failure the client returns has this shape: ok false plus a code string.
     */
    static JSONObject error(String code) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false).put("code", code);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Codes returned locally are ACCOUNT_NOT_CONFIGURED, INVALID_REQUEST, LOGIN_REQUIRED,
     * SNAPSHOT_TOO_LARGE and ACCOUNT_UNAVAILABLE; otherwise the server's JSON is returned with its
     * token removed.
     */
    static JSONObject request(Context context, String action, String body) {
        HttpsURLConnection connection = null;
        try {
            JSONObject config = config(context);
            if (!config.optBoolean("enabled") || !allowed(config.optString("endpoint"))) {
                return error("ACCOUNT_NOT_CONFIGURED");
            }
            String method = "POST";
            String path;
            boolean authenticated = false;
            // A null action throws here and yields ACCOUNT_UNAVAILABLE.
            switch (action) {
                case "register":
                    path = "/v1/register";
                    break;
                case "login":
                    path = "/v1/login";
                    break;
                case "recover":
                    path = "/v1/recover";
                    break;
                case "password":
                    path = "/v1/password";
                    authenticated = true;
                    break;
                case "logout":
                    path = "/v1/logout";
                    authenticated = true;
                    break;
                case "me":
                    path = "/v1/me";
                    method = "GET";
                    authenticated = true;
                    break;
                case "load":
                    path = "/v1/snapshot";
                    method = "GET";
                    authenticated = true;
                    break;
                case "save":
                    path = "/v1/snapshot";
                    method = "PUT";
                    authenticated = true;
                    break;
                default:
                    return error("INVALID_REQUEST");
            }
            URL url = new URL(config.getString("endpoint").replaceAll("/$", "") + path);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // A 3xx is not followed, so the bearer header never goes to another location; its body
            // is parsed like any status below 400.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (authenticated) {
                // LOGIN_REQUIRED is returned before anything is sent, because openConnection has
                // not connected yet.
                JSONObject session = AccountVault.load(context);
                if (session == null) {
                    return error("LOGIN_REQUIRED");
                }
                connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            }
            if (!"GET".equals(method)) {
                // Parsed only to check the body is JSON; a null or non-JSON body throws and yields
                // ACCOUNT_UNAVAILABLE.
                new JSONObject(body);
                byte[] wire;
                try {
                    wire = AccountWire.encode(body.getBytes(StandardCharsets.UTF_8));
                } catch (IOException error) {
                    return error("SNAPSHOT_TOO_LARGE");
                }
                connection.setDoOutput(true);
                // A fixed length streams the body without buffering and sets Content-Length.
                connection.setFixedLengthStreamingMode(wire.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(wire);
                }
            }
            int status = connection.getResponseCode();
            // Error statuses read the error stream, so the server's JSON error body still reaches
            // the caller.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) {
                return error("ACCOUNT_UNAVAILABLE");
            }
            // Accept-Encoding is set by hand, so a gzip body is decompressed here, not by the
            // connection.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                input = new GZIPInputStream(input);
            }
            JSONObject response;
            try (InputStream stream = input) {
                response = new JSONObject(new String(read(stream, MAX), StandardCharsets.UTF_8));
            }
            // Only a 2xx reply with ok true and a token replaces the stored session; any other
            // reply leaves it unchanged.
            if (status >= 200 && status < 300 && response.optBoolean("ok") && response.has("token")) {
                String token = response.getString("token");
                String userId = response.getJSONObject("user").getString("id");
                // A token that is not 43 URL-safe characters, or a user id that is not 64
                // lowercase hex, rejects the whole reply and nothing is stored.
                if (!token.matches("[a-zA-Z0-9_-]{43}") || !userId.matches("[a-f0-9]{64}")) {
                    return error("ACCOUNT_UNAVAILABLE");
                }
                AccountVault.save(context, new JSONObject()
                    .put("token", token)
                    .put("user", response.getJSONObject("user"))
                    .put("expiresAt", response.getLong("expiresAt")));
            }
            // The token is kept only in the vault, never handed back to the caller.
            response.remove("token");
            return response;
        } catch (Exception error) {
            // Covers timeouts, oversize or malformed replies and vault failures.
            return error("ACCOUNT_UNAVAILABLE");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Logout clears the session and resets the workspace on every path, even after a
            // failed call or an early ACCOUNT_NOT_CONFIGURED or LOGIN_REQUIRED return.
            if ("logout".equals(action)) {
                AccountVault.clear(context);
            }
        }
    }

    /**
     * Buffers the stream to EOF and throws once the total would pass maximum; with maximum 4096,
     * exactly 4096 bytes pass and one more byte throws.
     */
    private static byte[] read(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > maximum) {
                throw new IOException();
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
