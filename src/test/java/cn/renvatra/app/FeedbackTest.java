/*
 * Sends feedback through the bridge and through FeedbackClient, with the FeedbackServer in stubs
 * receiving it. The bridge answers with a feedback-result event that carries the request id, the
 * outcome and either the server's id or a message, and while one submission is pending a second
 * one is dropped. configured() swaps in another feedback-config.json by packing it into a
 * one-entry archive and serving that archive's assets from a wrapped activity. The client rules
 * test checks that refused content, a disabled or non-https configuration and disallowed endpoints
 * are turned away without any request reaching OutsideServers.LOG.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.FeedbackServer;

/** Feedback, sent to the feedback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  @Test public void submissionReachesTheServerAndItsResultTheEvent() throws Exception {
    AppHost host = AppHost.launch();
    host.bridge.submitFeedback("f1", "{\"content\":\"希望能记录深蹲的组间休息\",\"contact\":\"lin@example.cn\"}");
    JSONObject result = AppHost.detail(host.await("'feedback-result'"));
    assertTrue(result.getBoolean("ok"));
    assertEquals("f1", result.getString("request"));
    // The server numbers its ids FB plus the count received so far, so this submission's id
    // matches the list size right after it.
    assertEquals("FB" + FeedbackServer.RECEIVED.size(), result.getString("id"));
    JSONObject kept = FeedbackServer.RECEIVED.get(FeedbackServer.RECEIVED.size() - 1);
    assertEquals("希望能记录深蹲的组间休息", kept.getString("content"));
    assertEquals("lin@example.cn", kept.getString("contact"));
  }

  @Test public void refusalShowsTheServersMessageAndASecondCallWhileBusyIsDropped() throws Exception {
    AppHost host = AppHost.launch();
    int received = FeedbackServer.RECEIVED.size();
    host.bridge.submitFeedback("f2", "{\"content\":\"  \"}");
    // f3 is sent while f2 is still pending, so it has to be dropped rather than queued.
    host.bridge.submitFeedback("f3", "{\"content\":\"第二条\"}");
    JSONObject result = AppHost.detail(host.await("'feedback-result'"));
    assertEquals("f2", result.getString("request"));
    assertFalse(result.getBoolean("ok"));
    assertEquals("请填写反馈内容", result.getString("message"));
    // After a pause, no script the host ran mentions f3 and RECEIVED has not grown, so neither the
    // blank f2 nor f3 was stored.
    Thread.sleep(300);
    host.await(0, script -> true);
    for (String script : host.scripts) assertFalse(script.contains("\"f3\""));
    assertEquals(received, FeedbackServer.RECEIVED.size());
  }

  /** The activity, with another feedback-config.json in its assets. */
  private static Context configured(AppHost host, String config) throws Exception {
    // The archive puts the file under assets/, as an apk does, so the new AssetManager finds it
    // once given the archive's path.
    File apk = File.createTempFile("feedback-config", ".apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/feedback-config.json"));
      zip.write(config.getBytes(StandardCharsets.UTF_8));
    }
    AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
    assets.addAssetPath(apk.getPath());
    // Only getAssets is replaced; everything else still comes from the activity.
    return new ContextWrapper(host.activity) {
      @Override public AssetManager getAssets() { return assets; }
    };
  }

  @Test public void clientRulesRefuseBeforeTheNetwork() throws Exception {
    AppHost host = AppHost.launch();
    // Counting the outside requests before and after shows that none of the four refusals below
    // reached the network.
    int requests = stubs.OutsideServers.LOG.size();
    assertEquals("反馈内容过长，每项最多500字。",
        FeedbackClient.submit(host.activity, "{\"content\":\"" + "练".repeat(5400) + "\"}").getString("message"));
    // A body that is not JSON gets the connection message, and the draft is kept.
    assertEquals("暂时无法连接反馈服务，请稍后重试。草稿已保留。", FeedbackClient.submit(host.activity, "content=1").getString("message"));
    assertEquals("反馈服务尚未接通，内容已留在本机草稿。",
        FeedbackClient.submit(configured(host, "{\"enabled\":false,\"endpoint\":\"https://feedback.fitness-app.example\"}"), "{}").getString("message"));
    assertEquals("反馈服务配置需要检查，草稿已保留。",
        FeedbackClient.submit(configured(host, "{\"enabled\":true,\"endpoint\":\"http://feedback.fitness-app.example\"}"), "{}").getString("message"));
    assertEquals(requests, stubs.OutsideServers.LOG.size());
    // Only a bare https origin on a listed host passes, with or without a trailing slash.
    assertTrue(FeedbackClient.allowed("https://feedback.fitness-app.example/"));
    assertTrue(FeedbackClient.allowed("https://fb-1.cn-hongkong.fcapp.run"));
    // Refused in turn: plain http, an explicit port, user info, a path, a query, a deeper name
    // under the second domain, an unlisted host and text that is not a URL.
    for (String refused : new String[] {"http://feedback.fitness-app.example", "https://feedback.fitness-app.example:8443",
        "https://user@feedback.fitness-app.example", "https://feedback.fitness-app.example/v1", "https://feedback.fitness-app.example?a=1",
        "https://a.b.cn-hongkong.fcapp.run", "https://evil.example", "not a url"}) {
      assertFalse(refused, FeedbackClient.allowed(refused));
    }
  }
}
