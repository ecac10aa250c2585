/*
 * Stand-in for the feedback server at feedback.fitness-app.example: POST /v1/feedback takes a
 * JSON object with a non-blank "content" of at most 500 characters, keeps it and answers ok with
 * the id it gave it; anything else gets a non-2xx answer with a message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class FeedbackServer {
  /** Every submission taken, in arrival order. */
  public static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();

  private FeedbackServer() {}

  static void register(Map<String, OutsideServers.Handler> hosts) {
    hosts.put("feedback.fitness-app.example", FeedbackServer::handle);
  }

  private static void handle(HttpExchange exchange) throws Exception {
    if (!"POST /v1/feedback".equals(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath())) {
      refuse(exchange, 404, "未找到该地址");
      return;
    }
    JSONObject feedback;
    try {
      feedback = new JSONObject(new String(OutsideServers.body(exchange), StandardCharsets.UTF_8));
    } catch (Exception notJson) {
      refuse(exchange, 400, "无法识别的反馈内容");
      return;
    }
    String content = feedback.optString("content").trim();
    if (content.isEmpty()) { refuse(exchange, 422, "请填写反馈内容"); return; }
    if (content.length() > 500) { refuse(exchange, 422, "反馈内容每项最多500字"); return; }
    RECEIVED.add(feedback);
    OutsideServers.sendJson(exchange, 200, new JSONObject().put("ok", true).put("id", "FB" + RECEIVED.size())
        .put("receivedAt", System.currentTimeMillis()));
  }

  private static void refuse(HttpExchange exchange, int status, String message) throws Exception {
    OutsideServers.sendJson(exchange, status, new JSONObject().put("ok", false).put("message", message));
  }
}
