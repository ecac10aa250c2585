/*
 * Stand-in for the Android device that hosts the app, played by Robolectric: it installs the
 * keystore and document stand-ins, starts the outside servers' stand-in and launches
 * MainActivity from the launcher intent. It then plays the WebView's part: it hands the page's
 * requests to the activity's WebViewClient, holds the Native bridge and records each script
 * that the activity runs in the page (its events and window.App calls).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.renvatra.app.MainActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public final class AppHost {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView web;
  public final MainActivity.LocalBridge bridge;
  /** Every script the activity ran in the page, in order. */
  public final List<String> scripts = new ArrayList<>();
  private String lastScript;

  private AppHost(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    FrameLayout content = activity.findViewById(android.R.id.content);
    web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    bridge = (MainActivity.LocalBridge) shadowOf(web).getJavascriptInterface("Native");
    record();
  }

  /** Launches the app as the launcher does. */
  public static AppHost launch() throws Exception {
    AndroidKeyStoreStub.install();
    OutsideServers.start();
    Robolectric.setupContentProvider(DocumentStore.class, DocumentStore.AUTHORITY);
    Context context = RuntimeEnvironment.getApplication();
    return new AppHost(Robolectric.buildActivity(MainActivity.class,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup());
  }

  /** Hands a page request to the activity's WebViewClient, as the WebView does. */
  public WebResourceResponse request(String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  public static byte[] bytes(WebResourceResponse response) throws Exception {
    try (InputStream input = response.getData()) { return input.readAllBytes(); }
  }

  public static String text(WebResourceResponse response) throws Exception {
    return new String(bytes(response), StandardCharsets.UTF_8);
  }

  private void record() {
    String script = shadowOf(web).getLastEvaluatedJavascript();
    if (script != null && script != lastScript) scripts.add(script);
    lastScript = script;
  }

  /**
   * Runs the main thread's due tasks one at a time, as the work started from the bridge reports
   * back, until a script from index from on passes wanted; gives up after 20 seconds.
   */
  public String await(int from, Predicate<String> wanted) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + 20000;
    int seen = from;
    while (System.currentTimeMillis() < end) {
      record();
      for (; seen < scripts.size(); seen++) if (wanted.test(scripts.get(seen))) return scripts.get(seen);
      if (looper.isIdle()) Thread.sleep(5);
      else looper.runOneTask();
    }
    throw new AssertionError("no such script: " + scripts);
  }

  /** The detail of a CustomEvent that a script dispatches, as the page's listener reads it. */
  public static JSONObject detail(String script) throws Exception {
    return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))")));
  }

  /** Waits for the next script that contains part. */
  public String await(String part) throws InterruptedException {
    return await(scripts.size(), script -> script.contains(part));
  }
}
