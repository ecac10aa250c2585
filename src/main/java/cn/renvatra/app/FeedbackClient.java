/*
 * Posts a JSON feedback payload to an endpoint named in the bundled asset `feedback-config.json`,
 * and always answers with a JSON object that carries an `ok` flag. `submit` reads the config,
 * checks the `enabled` flag and then the endpoint against `allowed`. It validates the payload,
 * POSTs it to the endpoint plus `/v1/feedback`, and parses the reply through the size-capped
 * `read`. Every rejection, and any exception on the way, is turned into a `failure` object. The
 * connection is disconnected in `finally` on every path.
 */
package cn.renvatra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FeedbackClient {
  static boolean allowed(String endpoint) {
    try {
      URL url = new URL(endpoint);
      return "https".equals(url.getProtocol()) &&
          url.getPort() == -1 && url.getUserInfo() == null &&
          url.getQuery() == null && url.getRef() == null &&
          ("".equals(url.getPath()) || "/".equals(url.getPath())) &&
          ("feedback.fitness-app.example".equals(url.getHost()) ||
              url.getHost().matches("[a-z0-9-]+\\.cn-hongkong\\.fcapp\\.run"));
    } catch (Exception unused) { return false; }
  }

  static JSONObject submit(Context context, String payload) {
    HttpsURLConnection connection = null;
    try {
      JSONObject config;
      try (InputStream raw = context.getAssets().open("feedback-config.json")) {
        // The config is capped at 4096 bytes; a larger asset throws inside `read` and ends in the
        // generic connection-failure reply.
        config = new JSONObject(new String(read(raw, 4096), StandardCharsets.UTF_8));
      }
      // A missing or non-boolean `enabled` reads as false, so the client stays off unless the
      // config turns it on.
      if (!config.optBoolean("enabled")) return failure("反馈服务尚未接通，内容已留在本机草稿。");
      String endpoint = config.optString("endpoint");
      if (!allowed(endpoint)) return failure("反馈服务配置需要检查，草稿已保留。");
      byte[] body = payload.getBytes(StandardCharsets.UTF_8);
      // The limit counts UTF-8 bytes, not characters: a CJK character takes 3 bytes, so about 5333
      // of them fit in 16000.
      if (body.length > 16000) return failure("反馈内容过长，每项最多500字。");
      // Parsed only to validate: a payload that is not a JSON object throws here, before any
      // connection is opened.
      new JSONObject(payload);
      URL url = new URL(endpoint.replaceAll("/$", "") + "/v1/feedback");
      connection = (HttpsURLConnection) url.openConnection();
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      // A 3xx reply is not followed; it falls outside 2xx, so its error stream is read and
      // reported as a failure.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // Sends a fixed Content-Length equal to the encoded body length instead of buffering or
      // chunking the request.
      connection.setFixedLengthStreamingMode(body.length);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
      int status = connection.getResponseCode();
      try (InputStream stream = status >= 200 && status < 300 ?
          connection.getInputStream() : connection.getErrorStream()) {
        // `getErrorStream` can return null when the server sent no body.
        if (stream == null) return failure("提交未完成，请稍后重试。草稿已保留。");
        // The reply is capped at 16000 bytes, and a body that is not JSON throws into the generic
        // catch.
        JSONObject result = new JSONObject(new String(read(stream, 16000), StandardCharsets.UTF_8));
        // Success needs both a 2xx status and `ok: true`; otherwise the server's `message` is
        // shown, or the default text when that key is absent.
        return status >= 200 && status < 300 && result.optBoolean("ok") ? result :
            failure(result.optString("message", "提交未完成，请稍后重试。草稿已保留。"));
      }
    } catch (Exception unused) {
      return failure("暂时无法连接反馈服务，请稍后重试。草稿已保留。");
    } finally { if (connection != null) connection.disconnect(); }
  }

  /**
   * Collects the stream in 2048-byte chunks and throws once the total would pass `limit`. With
   * limit 4096, two full chunks (4096 bytes) pass, and any further byte throws.
   */
  private static byte[] read(InputStream stream, int limit) throws Exception {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    int size;
    while ((size = stream.read(buffer)) != -1) {
      if (result.size() + size > limit) throw new IOException();
      result.write(buffer, 0, size);
    }
    return result.toByteArray();
  }

  /**
   * Builds {"ok":false,"message":...} with the message cut to its first 1000 UTF-16 chars;
   * exceptions from `put` are swallowed, so callers always get an object back.
   */
  static JSONObject failure(String message) {
    JSONObject result = new JSONObject();
    try { result.put("ok", false).put("message", message.substring(0, Math.min(message.length(), 1000))); }
    catch (Exception ignored) {}
    return result;
  }
}
