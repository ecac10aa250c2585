/*
 * Runs the whole update path against UpdateServer with the app under Robolectric. checkUpdate
 * fetches the manifest, downloadUpdate fetches and verifies the archive into the cache's updates
 * folder, and installUpdate hands verified.apk to the installer. Progress is read through status,
 * which waits for a page event of a given phase. launch publishes version 162 and makes the
 * installed app and the downloaded archive look signed by the same key, and single tests change
 * one of these to reach each refusal.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.AppHost;
import stubs.UpdateServer;

/** Checking, downloading and installing an update from the update stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String APK_TYPE = "application/vnd.android.package-archive";
  private AppHost host;
  private byte[] apk;
  private File updates;

  @Before public void launch() throws Exception {
    apk = Files.readAllBytes(Paths.get("target/stubs/update.apk"));
    UpdateServer.publish(162, "1.6.2", apk);
    // UpdateServer sends downloads to this host. The redirect test changes it to show that the
    // host must be on the updater's allowed list.
    UpdateServer.filesHost = "files.fitness-app.example";
    host = AppHost.launch();
    updates = new File(host.activity.getCacheDir(), "updates");
    // The host's part: the installed app and the archive it reads are signed by the same key.
    ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
    packages.getInternalMutablePackageInfo(host.activity.getPackageName()).signingInfo = signedBy(1);
    PackageInfo archive = new PackageInfo();
    archive.packageName = host.activity.getPackageName();
    archive.setLongVersionCode(162);
    archive.signingInfo = signedBy(1);
    // The archive info is registered under both file names in the updates folder. Either path then
    // reads as version 162 of this package, signed by key 1.
    packages.setPackageArchiveInfo(new File(updates, "download.part").getPath(), archive);
    packages.setPackageArchiveInfo(new File(updates, "verified.apk").getPath(), archive);
  }

  private static SigningInfo signedBy(int key) {
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3, (byte) key})});
    return info;
  }

  private JSONObject status(String phase) throws Exception {
    // Waits for a page event whose text holds "phase":"<phase>" and returns that event's detail
    // object.
    return AppHost.detail(host.await("\"phase\":\"" + phase + "\""));
  }

  @Test public void manualCheckEndsWithTheStandInsApkHandedToTheInstaller() throws Exception {
    host.bridge.checkUpdate(true);
    JSONObject offer = status("available");
    assertTrue(offer.getBoolean("canPrompt"));
    assertEquals("1.6.2", offer.getString("versionName"));
    host.bridge.downloadUpdate();
    JSONObject progress = AppHost.detail(host.await("\"progress\""));
    assertEquals(apk.length, progress.getLong("bytes"));
    status("ready");
    host.bridge.installUpdate();
    // Without permission to install unknown apps, the updater asks for it and opens that setting
    // for this package.
    status("needs_permission");
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:cn.renvatra.app", settings.getDataString());
    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once permission is granted, a pause and resume makes the updater look again and return to
    // ready.
    host.controller.pause().resume();
    status("ready");
    host.bridge.installUpdate();
    // The installer gets a content URI from the app's updates provider, with read permission
    // granted. Reading that URI gives back the exact downloaded bytes.
    Intent install = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(Uri.parse("content://cn.renvatra.app.updates/verified.apk"), install.getData());
    assertEquals(APK_TYPE, install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals(APK_TYPE, host.activity.getContentResolver().getType(install.getData()));
    try (InputStream input = host.activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(apk, input.readAllBytes());
    }
  }

  @Test public void automaticCheckDoesNotPromptAndAManifestNoNewerIsCurrent() throws Exception {
    host.bridge.checkUpdate(false);
    assertFalse(status("available").getBoolean("canPrompt"));
    // Version code 161 is no newer, so a manual check reports the app as current.
    UpdateServer.publish(161, "1.6.1", apk);
    host.bridge.checkUpdate(true);
    assertEquals("已经是最新版本", status("current").getString("message"));
  }

  @Test public void anOfferForANewerSystemStaysIncompatibleWhenAnAutomaticCheckIsThrottled() throws Exception {
    UpdateServer.publish(162, "1.6.2", 36, apk);
    host.bridge.checkUpdate(false);
    status("incompatible");
    // A second automatic check right after is throttled. It must still report incompatible rather
    // than any other phase.
    host.bridge.checkUpdate(false);
    assertEquals("incompatible", AppHost.detail(host.await("'app-update'")).getString("phase"));
  }

  @Test public void aWrongDigestLeavesNoFileAndCancelGoesBackToAvailable() throws Exception {
    host.bridge.checkUpdate(true);
    status("available");
    byte[] changed = apk.clone();
    // Flipping the last bit changes the digest. The download then fails verification and leaves
    // nothing in the folder.
    changed[changed.length - 1] ^= 1;
    UpdateServer.publish(162, "1.6.2", changed);
    host.bridge.downloadUpdate();
    assertEquals("安装包校验失败，请重新下载", status("error").getString("message"));
    assertEquals(0, updates.list().length);

    // A zero-padded copy of 32 MiB (32 << 20 = 33,554,432 bytes). Cancel is sent after the first
    // progress event and must also leave the folder empty.
    UpdateServer.publish(162, "1.6.2", Arrays.copyOf(apk, 32 << 20));
    host.bridge.checkUpdate(true);
    status("available");
    host.bridge.downloadUpdate();
    host.await("\"progress\"");
    host.bridge.cancelUpdate();
    assertEquals("已取消下载", status("available").getString("message"));
    assertEquals(0, updates.list().length);
  }

  @Test public void anArchiveSignedByAnotherKeyThanTheInstalledAppIsRefused() throws Exception {
    // The installed app is now signed by key 2, while the archive stays signed by key 1.
    shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).signingInfo = signedBy(2);
    host.bridge.checkUpdate(true);
    status("available");
    host.bridge.downloadUpdate();
    assertEquals("安装包签名或版本不匹配", status("error").getString("message"));
  }

  @Test public void aRedirectToAHostThatIsNotAllowedIsRefused() throws Exception {
    UpdateServer.filesHost = "elsewhere.example";
    host.bridge.checkUpdate(true);
    status("available");
    host.bridge.downloadUpdate();
    assertEquals("更新地址不受信任", status("error").getString("message"));
  }
}
