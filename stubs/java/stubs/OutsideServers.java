/*
 * Stand-in for the outside servers that cannot be reached here: the food sites, the account,
 * feedback and update servers. It is an HTTPS proxy on 127.0.0.1: it answers CONNECT and hands
 * the tunnel to one local HTTPS server that holds the certificate the build made with keytool
 * for every stand-in host (the same file is the test JVM's trust store), so the app's own
 * requests reach it unchanged, by host name. Each host is answered by its own handler.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OutsideServers {
  /** Answers one request for a host; the exchange is closed afterwards. */
  public interface Handler { void handle(HttpExchange exchange) throws Exception; }

  /** "METHOD host path" of every request, in arrival order. */
  public static final List<String> LOG = new CopyOnWriteArrayList<>();
  private static final Map<String, Handler> HOSTS = new LinkedHashMap<>();
  private static int proxyPort;

  private OutsideServers() {}

  /**
   * Starts the stand-ins once and points this JVM's https proxy at them. The trust store that the
   * build passes to the JVM holds the key the servers present.
   */
  public static synchronized void start() throws Exception {
    if (proxyPort == 0) {
      FoodSites.register(HOSTS);
      AccountServer.register(HOSTS);
      FeedbackServer.register(HOSTS);
      UpdateServer.register(HOSTS);
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
        keys.load(input, password);
      }
      KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      managers.init(keys, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(managers.getKeyManagers(), null, null);
      InetAddress loopback = InetAddress.getLoopbackAddress();
      HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.setExecutor(Executors.newCachedThreadPool(daemon()));
      server.createContext("/", OutsideServers::dispatch);
      server.start();
      ServerSocket proxy = new ServerSocket(0, 50, loopback);
      int serverPort = server.getAddress().getPort();
      daemon().newThread(() -> {
        while (true) {
          try {
            Socket client = proxy.accept();
            daemon().newThread(() -> tunnel(client, loopback, serverPort)).start();
          } catch (IOException stopped) {
            return;
          }
        }
      }).start();
      proxyPort = proxy.getLocalPort();
    }
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(proxyPort));
  }

  private static java.util.concurrent.ThreadFactory daemon() {
    return task -> {
      Thread thread = new Thread(task, "stand-in");
      thread.setDaemon(true);
      return thread;
    };
  }

  /** Reads the CONNECT request, then copies bytes both ways between the client and the server. */
  private static void tunnel(Socket client, InetAddress loopback, int serverPort) {
    try (Socket c = client; Socket server = new Socket(loopback, serverPort)) {
      InputStream in = c.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int next = in.read();
        if (next < 0) return;
        head.append((char) next);
      }
      OutputStream out = c.getOutputStream();
      if (!head.toString().startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      Thread upstream = daemon().newThread(() -> copy(in, server));
      upstream.start();
      copy(server.getInputStream(), c);
      upstream.join();
    } catch (Exception ignored) {
      // The client went away.
    }
  }

  private static void copy(InputStream from, Socket to) {
    try {
      from.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException ignored) {
      // One side closed the tunnel.
    }
  }

  private static void dispatch(HttpExchange exchange) throws IOException {
    String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
    LOG.add(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI().getRawPath());
    try {
      Handler handler = HOSTS.get(host);
      if (handler == null) notFound(exchange);
      else handler.handle(exchange);
    } catch (Exception error) {
      send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  /** Sends a whole answer; an empty body is sent with no body at all. */
  public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  public static void notFound(HttpExchange exchange) throws IOException {
    send(exchange, 404, "text/plain", new byte[0]);
  }

  public static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
    send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] body(HttpExchange exchange) throws IOException {
    return exchange.getRequestBody().readAllBytes();
  }

  /** Decodes a query string or a form body into its fields. */
  public static Map<String, String> form(String encoded) {
    Map<String, String> fields = new LinkedHashMap<>();
    if (encoded == null) return fields;
    for (String pair : encoded.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return fields;
  }

  /** A whole number as sent, or fallback where it is missing or not a number. */
  public static int number(String value, int fallback) {
    try { return Integer.parseInt(value); } catch (Exception notNumber) { return fallback; }
  }
}
