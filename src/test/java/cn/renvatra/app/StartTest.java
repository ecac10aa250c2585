/*
 * Launches the activity through AppHost and checks what the page depends on. index.html must load
 * from the asset origin with the bridge attached, and the asset handler must answer only bundled
 * files there. The bridge must serve bundled food and motion art as data URLs or RGBA pixels, and
 * theme, keep-awake and lifecycle calls must reach the window and the page. A theme set through
 * setTheme is kept in the activity's preferences and colours the chrome on the next launch, before
 * the page runs.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppHost;

/** The launch, the assets, the bundled art, theme and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  /**
   * Requests are answered only for https on this host under /assets/. The same file asked for by
   * plain http, or from outside /assets/, is refused.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * Both light-bar flags set means dark system-bar icons over a light background. The tests mask
   * with this value to read just those two bits.
   */
  private static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

  @Test public void launchLoadsThePageWithTheBridgeAndTheStoredThemeColoursTheNextLaunch() throws Exception {
    AppHost host = AppHost.launch();
    assertEquals(ORIGIN + "/assets/index.html", shadowOf(host.web).getLastLoadedUrl());
    assertTrue(host.bridge != null);
    // With no stored theme and the default day mode, the chrome starts light at rgb(245, 247,
    // 251), with light bars.
    assertEquals(Color.rgb(245, 247, 251), chrome(host));
    assertEquals(LIGHT_BARS, host.activity.getWindow().getDecorView().getSystemUiVisibility() & LIGHT_BARS);
    host.bridge.setTheme(true, "#101823", "dark");
    // Tearing the activity down leaves only the stored preference to carry the theme into the next
    // launch. #101823 is 0x10, 0x18, 0x23, which is rgb(16, 24, 35).
    host.controller.pause().stop().destroy();

    AppHost next = AppHost.launch();
    assertEquals(Color.rgb(16, 24, 35), chrome(next));
    assertEquals(Color.rgb(16, 24, 35), shadowOf(next.web).getBackgroundColor());
    // A dark stored theme clears both light-bar flags.
    assertEquals(0, next.activity.getWindow().getDecorView().getSystemUiVisibility() & LIGHT_BARS);
  }

  @Test @Config(qualifiers = "night")
  public void systemThemeFollowsTheNightMode() throws Exception {
    AppHost host = AppHost.launch();
    assertTrue(host.bridge.systemDark());
    assertEquals(Color.rgb(16, 24, 35), chrome(host));
  }

  /** The colour of the container that shows behind the system bars, edge to edge on API 35. */
  private static int chrome(AppHost host) {
    // This throws ClassCastException if the WebView's parent has anything but a plain
    // ColorDrawable as its background.
    return ((ColorDrawable) ((View) host.web.getParent()).getBackground()).getColor();
  }

  @Test public void servesBundledAssetsByTypeAndRefusesEverythingElse() throws Exception {
    AppHost host = AppHost.launch();
    WebResourceResponse page = host.request(ORIGIN + "/assets/index.html");
    assertEquals("text/html", page.getMimeType());
    assertEquals("UTF-8", page.getEncoding());
    assertTrue(AppHost.text(page).contains("<script src=\"app.js\">"));
    assertEquals("application/javascript", host.request(ORIGIN + "/assets/app.js").getMimeType());
    assertEquals("application/json", host.request(ORIGIN + "/assets/update-config.json").getMimeType());
    WebResourceResponse art = host.request(ORIGIN + "/assets/human-previews/neutral.webp");
    assertEquals("image/webp", art.getMimeType());
    assertNull(art.getEncoding());
    // Each of these gets a 404 with an empty body: another host, plain http, a path climbing out
    // of /assets/, a file that is not bundled, and a path outside /assets/.
    for (String refused : new String[] {"https://example.com/assets/index.html", "http://appassets.androidplatform.net/assets/index.html",
        ORIGIN + "/assets/../AndroidManifest.xml", ORIGIN + "/assets/missing.css", ORIGIN + "/index.html"}) {
      WebResourceResponse response = host.request(refused);
      assertEquals(refused, 404, response.getStatusCode());
      assertEquals(0, AppHost.bytes(response).length);
    }
    // A blob: URL gets no response object at all, unlike the refused URLs above.
    assertNull(host.request("blob:https://appassets.androidplatform.net/1"));
  }

  @Test public void bundledFoodImagesAndPixelsMatchTheArt() throws Exception {
    AppHost host = AppHost.launch();
    String rice = host.bridge.localFoodImage("rice");
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/food-jpeg/rice.jpg")),
        Base64.decode(rice.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT));
    // Names that are unknown, differ in case, climb paths, are empty or are null all give an empty
    // string rather than throwing.
    for (String bad : new String[] {"pear", "../rice", "Rice", "", null}) assertEquals("", host.bridge.localFoodImage(bad));

    JSONObject apple = new JSONObject(host.bridge.foodPixels("apple"));
    assertEquals(192, apple.getInt("width"));
    assertEquals(128, apple.getInt("height"));
    // Every apple pixel must be opaque and within 4 of (0xC8, 0x32, 0x2A) on each channel. The
    // motion image below is checked with tolerance 0, so it must match exactly.
    assertColour(java.util.Base64.getDecoder().decode(apple.getString("rgba")), 0xC8, 0x32, 0x2A, 4);
    JSONObject motion = new JSONObject(host.bridge.motionPixels("neutral"));
    assertEquals(128, motion.getInt("width"));
    byte[] rgba = java.util.Base64.getDecoder().decode(motion.getString("rgba"));
    // 128 × 128 pixels at 4 bytes each is 65,536 bytes.
    assertEquals(128 * 128 * 4, rgba.length);
    assertColour(rgba, 0x3C, 0x6E, 0xB4, 0);
    for (String bad : new String[] {"Neutral", "12345678", "../x", null}) assertEquals("{}", host.bridge.motionPixels(bad));
    assertEquals("{}", host.bridge.foodPixels("pear"));
  }

  /**
   * Reads the array four bytes per pixel, as R, G, B, A. The & 255 turns Java's signed bytes into
   * 0 to 255, so the byte -56 compares as 200 (0xC8).
   */
  private static void assertColour(byte[] rgba, int red, int green, int blue, int tolerance) {
    for (int i = 0; i < rgba.length; i += 4) {
      assertTrue(Math.abs((rgba[i] & 255) - red) <= tolerance && Math.abs((rgba[i + 1] & 255) - green) <= tolerance
          && Math.abs((rgba[i + 2] & 255) - blue) <= tolerance && (rgba[i + 3] & 255) == 255);
    }
  }

  @Test public void setThemeColoursTheChromeAndIgnoresBadInput() throws Exception {
    AppHost host = AppHost.launch();
    host.bridge.setTheme(false, "#ABCDEF", "light");
    int colour = Color.parseColor("#ABCDEF");
    assertEquals(colour, shadowOf(host.web).getBackgroundColor());
    assertEquals(colour, chrome(host));
    assertEquals(LIGHT_BARS, host.activity.getWindow().getDecorView().getSystemUiVisibility() & LIGHT_BARS);
    assertEquals("light", host.activity.getPreferences(0).getString("theme-mode", ""));
    // The colour name "red", and the mode "auto" with #000000, must each leave the chrome colour
    // and the stored mode unchanged.
    host.bridge.setTheme(true, "red", "dark");
    host.bridge.setTheme(true, "#000000", "auto");
    assertEquals(colour, chrome(host));
    assertEquals("light", host.activity.getPreferences(0).getString("theme-mode", ""));
    assertFalse(host.bridge.systemDark());
  }

  @Test public void keepAwakeSetsAndClearsTheWindowFlag() throws Exception {
    AppHost host = AppHost.launch();
    host.bridge.keepAwake(true);
    // keepAwake sets and then clears bit 128 of the window's layout flags. No other bit is
    // checked.
    assertEquals(128, host.activity.getWindow().getAttributes().flags & 128);
    host.bridge.keepAwake(false);
    assertEquals(0, host.activity.getWindow().getAttributes().flags & 128);
  }

  @Test public void lifecycleCallsThePageHooksAndBackFallsThroughUnlessHandled() throws Exception {
    AppHost host = AppHost.launch();
    host.controller.pause();
    // Pausing must run the page's flush hook. The hook is guarded so it does nothing while
    // window.App is undefined.
    host.await(0, "window.App&&window.App.flush()"::equals);
    host.controller.resume();
    host.await("window.App.resume()");
    host.activity.onBackPressed();
    assertEquals("window.App&&window.App.back()", shadowOf(host.web).getLastEvaluatedJavascript());
    // The page's answer "true" means it handled back, so the activity stays. Any other answer,
    // here "null", lets back fall through and finish the activity.
    shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(host.activity.isFinishing());
    shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(host.activity.isFinishing());
  }
}
