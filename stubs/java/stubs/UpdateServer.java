/*
 * Stand-in for the update server: update.fitness-app.example and its mirror serve the manifest
 * of the published build (version, notes, apkUrl, and bytes and sha256 computed from the
 * archive); the apkUrl answers with one redirect to the files host, which serves the archive.
 * At start it publishes the newer build that the build links with aapt2 (target/stubs/update.apk).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

public final class UpdateServer {
  /** The host the apkUrl redirects to. */
  public static volatile String filesHost = "files.fitness-app.example";
  private static volatile JSONObject manifest;
  private static volatile byte[] archive;

  private UpdateServer() {}

  static void register(Map<String, OutsideServers.Handler> hosts) throws Exception {
    hosts.put("update.fitness-app.example", UpdateServer::release);
    hosts.put("update-mirror.fitness-app.example", UpdateServer::release);
    hosts.put("files.fitness-app.example", UpdateServer::files);
    publish(162, "1.6.2", Files.readAllBytes(Paths.get("target/stubs/update.apk")));
  }

  /** Offers archive as versionCode, with the manifest computed from its bytes. */
  public static void publish(long versionCode, String versionName, byte[] bytes) throws Exception {
    publish(versionCode, versionName, 29, bytes);
  }

  /** Offers archive as versionCode for systems of minSdk and newer. */
  public static void publish(long versionCode, String versionName, int minSdk, byte[] bytes) throws Exception {
    StringBuilder sha256 = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", value & 0xff));
    archive = bytes;
    manifest = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
        .put("notes", "版本 " + versionName + " 的更新").put("minSdk", minSdk)
        .put("apkUrl", "https://update.fitness-app.example/android/app-" + versionCode + ".apk")
        .put("bytes", bytes.length).put("sha256", sha256);
  }

  private static String apkPath() throws Exception {
    return "/android/app-" + manifest.getLong("versionCode") + ".apk";
  }

  /** The update host and its mirror: the manifest, and the apkUrl that redirects to the files. */
  private static void release(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    if ("/android/manifest.json".equals(path)) {
      OutsideServers.sendJson(exchange, 200, manifest);
    } else if (apkPath().equals(path)) {
      exchange.getResponseHeaders().set("Location", "https://" + filesHost + path);
      OutsideServers.send(exchange, 302, "text/plain", new byte[0]);
    } else {
      OutsideServers.notFound(exchange);
    }
  }

  private static void files(HttpExchange exchange) throws Exception {
    if (apkPath().equals(exchange.getRequestURI().getPath())) {
      OutsideServers.send(exchange, 200, "application/vnd.android.package-archive", archive);
    } else {
      OutsideServers.notFound(exchange);
    }
  }
}
