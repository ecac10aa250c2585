/*
 * The start command (see README): launches the app in its host and prints what it shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    AppHost host = AppHost.launch();
    String url = shadowOf(host.web).getLastLoadedUrl();
    // The page comes through shouldInterceptRequest as a GET that is not for the main frame,
    // unlike a WebView's own page load.
    WebResourceResponse page = host.request(url);
    System.out.println("健身记 started; the WebView loads " + url);
    System.out.println("page: " + page.getMimeType() + ", " + AppHost.bytes(page).length + " bytes");
    System.out.println("Native.load(): " + host.bridge.load());
    System.out.println("Native.accountInfo(): " + host.bridge.accountInfo());
    host.bridge.checkUpdate(true);
    System.out.println("app-update event: " + AppHost.detail(host.await("\"phase\":\"available\"")));
  }
}
