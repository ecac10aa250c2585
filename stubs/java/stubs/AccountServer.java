/*
 * Stand-in for the account (sign-in) server at api.account-service.example. It speaks what
 * AccountClient sends and reads: register, login, recover, password, logout, me and the cloud
 * snapshot, with bearer tokens of 43 URL-safe characters and user ids of 64 hex digits. Users,
 * sessions and each user's snapshot live in memory; a snapshot sent in AccountWire's
 * gzip+base64 envelope is unwrapped, and answers are gzipped where the client accepts it.
 */
package stubs;

import static stubs.OutsideServers.body;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class AccountServer {
  private static final long SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
  private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
  /** The e-mail addresses of known users that asked to recover their password. */
  public static final List<String> RECOVERIES = new CopyOnWriteArrayList<>();

  private AccountServer() {}

  static void register(Map<String, OutsideServers.Handler> hosts) {
    hosts.put("api.account-service.example", AccountServer::handle);
  }

  /** Forgets every user and session, as the server does when it restarts without storage. */
  public static void restart() {
    USERS.clear();
    SESSIONS.clear();
  }

  private static void handle(HttpExchange exchange) throws Exception {
    byte[] raw = body(exchange);
    JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    if ("gzip+base64".equals(in.optString("encoding"))) {
      try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(in.getString("payload"))))) {
        in = new JSONObject(new String(gzip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    String owner = SESSIONS.get(token);
    JSONObject user = owner == null ? null : USERS.get(owner);
    String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    switch (route) {
      case "POST /v1/register":
        if (!email.matches("[^@\\s]+@[^@\\s]+")) { fail(exchange, 400, "INVALID_EMAIL"); return; }
        if (in.optString("password").length() < 8) { fail(exchange, 400, "WEAK_PASSWORD"); return; }
        if (USERS.containsKey(email)) { fail(exchange, 409, "ACCOUNT_EXISTS"); return; }
        byte[] id = new byte[32];
        RANDOM.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte value : id) hex.append(String.format("%02x", value & 0xff));
        USERS.put(email, new JSONObject().put("id", hex).put("email", email).put("password", in.getString("password")));
        session(exchange, email);
        return;
      case "POST /v1/login":
        JSONObject known = USERS.get(email);
        if (known == null || !known.getString("password").equals(in.optString("password"))) { fail(exchange, 403, "INVALID_CREDENTIALS"); return; }
        session(exchange, email);
        return;
      case "POST /v1/recover":
        // The answer is the same for unknown addresses, so it tells nobody who has an account.
        if (USERS.containsKey(email)) RECOVERIES.add(email);
        reply(exchange, 200, new JSONObject().put("ok", true));
        return;
      default:
    }
    // 403, not 401: the JVM's HttpURLConnection hands no body back for a 401 to a request it streamed.
    if (user == null) { fail(exchange, 403, "LOGIN_REQUIRED"); return; }
    switch (route) {
      case "POST /v1/password":
        if (!user.getString("password").equals(in.optString("password"))) { fail(exchange, 403, "INVALID_CREDENTIALS"); return; }
        if (in.optString("newPassword").length() < 8) { fail(exchange, 400, "WEAK_PASSWORD"); return; }
        user.put("password", in.getString("newPassword"));
        reply(exchange, 200, new JSONObject().put("ok", true));
        return;
      case "POST /v1/logout":
        SESSIONS.remove(token);
        reply(exchange, 200, new JSONObject().put("ok", true));
        return;
      case "GET /v1/me":
        reply(exchange, 200, new JSONObject().put("ok", true).put("user", visible(user)));
        return;
      case "GET /v1/snapshot":
        reply(exchange, 200, new JSONObject().put("ok", true).put("snapshot", user.opt("snapshot"))
            .put("updatedAt", user.optLong("updatedAt")));
        return;
      case "PUT /v1/snapshot":
        user.put("snapshot", in).put("updatedAt", System.currentTimeMillis());
        reply(exchange, 200, new JSONObject().put("ok", true).put("updatedAt", user.getLong("updatedAt")));
        return;
      default:
        fail(exchange, 404, "NOT_FOUND");
    }
  }

  private static JSONObject visible(JSONObject user) throws Exception {
    return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"));
  }

  private static void session(HttpExchange exchange, String email) throws Exception {
    byte[] secret = new byte[32];
    RANDOM.nextBytes(secret);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    SESSIONS.put(token, email);
    reply(exchange, 200, new JSONObject().put("ok", true).put("token", token)
        .put("user", visible(USERS.get(email))).put("expiresAt", System.currentTimeMillis() + SESSION_MILLIS));
  }

  private static void fail(HttpExchange exchange, int status, String code) throws Exception {
    reply(exchange, status, new JSONObject().put("ok", false).put("code", code));
  }

  private static void reply(HttpExchange exchange, int status, JSONObject answer) throws Exception {
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
    if (accepted != null && accepted.contains("gzip")) {
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      try (OutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(body); }
      body = packed.toByteArray();
      exchange.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    OutsideServers.send(exchange, status, "application/json; charset=utf-8", body);
  }
}
