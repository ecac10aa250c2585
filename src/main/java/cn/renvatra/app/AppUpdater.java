/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the offered APK and hands
 * it to the system installer. The constructor reads a bundled config (manifest URL, mirrors,
 * allowed hosts) and restores any saved offer. check() fetches a manifest on a background thread,
 * download() streams and verifies the APK into the cache, and install() re-verifies that file
 * before launching the installer. Every state change goes through emit(), which rebuilds a status
 * JSON object and pushes it to the Listener. The busy flag keeps check and download from running
 * at the same time.
 */
package cn.renvatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Receives each status object built by emit() or progress(), and may be called from the
     * background threads as well as the caller's thread.
     */
    public interface Listener { void status(JSONObject status); }
    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences preferences;
    /**
     * Lower-cased host allowlist, filled once in the constructor, that every manifest, mirror,
     * redirect and APK URL must pass through UpdatePolicy.allowedUrl.
     */
    private final Set<String> hosts = new HashSet<>();
    /**
     * Set while a check or download thread runs; compareAndSet lets only one of them start at a
     * time, and the thread's finally block clears it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Polled by the download loop between reads, so cancel() stops the transfer at the next buffer
     * rather than at once.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private String manifestUrl = "";
    private final List<String> manifestSources = new ArrayList<>();
    /**
     * offer is the newest validated manifest that is above the installed version, or null; status
     * is the last object published by emit().
     */
    private JSONObject offer, status = new JSONObject();
    /**
     * Elapsed-realtime timestamp of the last fetch that started, or -1 before any, passed to
     * UpdateCheckPolicy to throttle automatic checks.
     */
    private volatile long lastAutomaticAttempt = -1;
    private volatile boolean lastCheckFailed;

    /**
     * Any failure while reading the config leaves the updater unconfigured, so check() returns
     * early and download() has no offer to work from.
     */
    public AppUpdater(Activity activity, Listener listener) {
        this.activity = activity; this.listener = listener;
        preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        try (InputStream input = activity.getAssets().open("update-config.json")) {
            JSONObject config = new JSONObject(readText(input, 16 * 1024));
            manifestUrl = config.optString("manifestUrl", "");
            JSONArray allowed = config.optJSONArray("allowedHosts");
            // At most 8 hosts are read, lower-cased with Locale.ROOT so the comparison does not
            // depend on the device language.
            if (allowed != null) for (int i = 0; i < Math.min(8, allowed.length()); i++) hosts.add(allowed.getString(i).toLowerCase(Locale.ROOT));
            // A primary URL whose host is not allowed is blanked, so the updater reports itself
            // unconfigured even if mirrors are listed.
            if (!manifestUrl.isEmpty() && !UpdatePolicy.allowedUrl(manifestUrl, hosts)) manifestUrl = "";
            if (!manifestUrl.isEmpty()) manifestSources.add(manifestUrl);
            JSONArray mirrors = config.optJSONArray("manifestMirrors");
            // At most 2 mirrors are added after the primary URL; a mirror equal to an entry
            // already in the list is skipped.
            if (mirrors != null) for (int i = 0; i < Math.min(2, mirrors.length()); i++) {
                String mirror = mirrors.getString(i);
                if (UpdatePolicy.allowedUrl(mirror, hosts) && !manifestSources.contains(mirror)) manifestSources.add(mirror);
            }
        } catch (Exception ignored) { manifestUrl = ""; }
        // A saved offer is restored only if it still validates and is newer than the installed
        // build; after an update is installed, the stale offer is dropped here.
        try { JSONObject saved = new JSONObject(preferences.getString("offer", "{}")); validateOffer(saved); if (saved.getLong("versionCode") > installed().getLongVersionCode()) offer = saved; } catch (Exception ignored) {}
        emit(manifestUrl.isEmpty() ? "unconfigured" : offer != null ? offerPhase(offer) : "idle", null, offer != null);
    }
    /** An offer that needs a newer system than this device's is incompatible; otherwise it is available. */
    private static String offerPhase(JSONObject value) { return value.optInt("minSdk", 29) > Build.VERSION.SDK_INT ? "incompatible" : "available"; }
    private PackageInfo installed() throws Exception { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES); }
    public synchronized String snapshot() { return status.toString(); }
    /**
     * Synchronized with snapshot() and progress(), so readers never see a half-built object; if
     * any put fails, the fields set so far are still published.
     */
    private synchronized void emit(String phase, String message, boolean canPrompt) {
        JSONObject data = new JSONObject();
        try {
            data.put("phase", phase).put("message", message == null ? "" : message).put("canPrompt", canPrompt);
            PackageInfo info = installed(); data.put("currentVersion", info.versionName).put("currentCode", info.getLongVersionCode());
            // Populate history from preferences
            data.put("releaseHistory", new JSONArray(preferences.getString("releaseHistory", "[]")));
            if (offer != null) data.put("versionName", offer.getString("versionName")).put("versionCode", offer.getLong("versionCode")).put("notes", offer.optString("notes", "")).put("bytes", offer.getLong("bytes"));
            if (offer != null) data.put("changes", offer.optJSONObject("changes"));
        } catch (Exception ignored) {}
        // status is replaced, not mutated, so a snapshot taken earlier keeps its old content.
        status = data; listener.status(data);
    }
    /**
     * Checks the fields with UpdatePolicy and the host allowlist, caps notes at 10000 characters
     * and keeps minSdk (default 29) within 29..100; it throws instead of returning false.
     */
    private void validateOffer(JSONObject value) throws Exception {
        if (!UpdatePolicy.validManifest(value.getLong("versionCode"), value.getLong("bytes"), value.getString("sha256"), value.getString("versionName")) || !UpdatePolicy.allowedUrl(value.getString("apkUrl"), hosts) || value.optString("notes", "").length() > 10000 || value.optInt("minSdk", 29) < 29 || value.optInt("minSdk", 29) > 100) throw new IOException("更新信息格式不正确");
    }
    public void check(boolean automatic) {
        if (manifestUrl.isEmpty()) { emit("unconfigured", "在线更新暂未开通，请使用开发者提供的安装包", false); return; }
        long now = SystemClock.elapsedRealtime();
        // When no fetch is due, a known offer is re-announced with canPrompt true, unless a check
        // or download is in progress.
        if (!UpdateCheckPolicy.shouldFetch(automatic, now, lastAutomaticAttempt, lastCheckFailed)) { if (offer != null && !busy.get()) emit(offerPhase(offer), null, true); return; }
        // A second call that arrives while a thread is running returns without emitting anything.
        if (!busy.compareAndSet(false, true)) return;
        // Recorded for manual checks too, so a manual check also pushes back the next automatic
        // one.
        lastAutomaticAttempt = now;
        emit("checking", null, false);
        new Thread(() -> {
            try {
                List<Callable<JSONObject>> attempts = new ArrayList<>();
                for (String source : manifestSources) attempts.add(() -> {
                    // Short 2500 ms connect and 4000 ms read timeouts per source; the manifest
                    // body is capped at 128 KiB and validated before it counts as a result.
                    HttpsURLConnection c = connect(source, 2500, 4000);
                    try (InputStream in = c.getInputStream()) {
                        JSONObject result = new JSONObject(readText(in, 128 * 1024));
                        validateOffer(result);
                        return result;
                    } finally { c.disconnect(); }
                });
                // All sources go to UpdateRace.firstValid with a 7000 ms limit; any exception from
                // it reaches the catch below and sets lastCheckFailed.
                JSONObject remote = UpdateRace.firstValid(attempts, 7000L);
                lastCheckFailed = false;
                // Update history regardless of whether the update is available
                JSONArray history = remote.optJSONArray("releaseHistory");
                // The stored history is the remote list plus one entry for the manifest's own
                // release, and it replaces what was saved before rather than merging with it.
                if (history == null) history = new JSONArray();
                // Add the current release entry
                JSONObject currentRelease = new JSONObject()
                    .put("versionCode", remote.getLong("versionCode"))
                    .put("versionName", remote.getString("versionName"))
                    .put("notes", remote.optString("notes", ""))
                    .put("changes", remote.optJSONObject("changes"));
                history.put(currentRelease);
                preferences.edit().putLong("checked", System.currentTimeMillis())
                               .putString("releaseHistory", history.toString())
                               .apply();
                // A manifest that is not newer than the installed build clears both the in-memory
                // and the saved offer.
                if (remote.getLong("versionCode") <= installed().getLongVersionCode()) {
                    offer = null;
                    preferences.edit().remove("offer").apply();
                    emit("current", "已经是最新版本", false);
                } else {
                    offer = remote;
                    preferences.edit().putString("offer", remote.toString()).apply();
                    // canPrompt is true only for manual checks, so an automatic check that finds
                    // an update reports it without asking to prompt.
                    emit(offerPhase(remote), null, !automatic);
                }
            } catch (Exception exception) { lastCheckFailed = true; emit("error", "暂时无法检查更新，请稍后重试", false);
            } finally { busy.set(false); }
        }, "update-check").start();
    }
    private HttpsURLConnection connect(String requestedUrl) throws Exception { return connect(requestedUrl, 7000, 15000); }
    /**
     * Follows redirects by hand so that each hop is checked against the allowlist; the loop allows
     * the first request plus 3 redirects, and a fifth hop fails.
     */
    private HttpsURLConnection connect(String requestedUrl, int connectTimeoutMillis, int readTimeoutMillis) throws Exception {
        String target = requestedUrl;
        for (int redirects = 0; redirects < 4; redirects++) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("更新检查已结束");
            if (!UpdatePolicy.allowedUrl(target, hosts)) throw new IOException("更新地址不受信任");
            HttpsURLConnection c = (HttpsURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(connectTimeoutMillis); c.setReadTimeout(readTimeoutMillis); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("User-Agent", "Renvatra Android updater");
            // The connection is closed before the exception is rethrown, so a failed request does
            // not leak it.
            int code; try { code = c.getResponseCode(); } catch (Exception exception) { c.disconnect(); throw exception; }
            if (code == HttpURLConnection.HTTP_OK) return c;
            String location = c.getHeaderField("Location"); c.disconnect();
            // Only 301, 302, 303, 307 and 308 with a Location header are followed; any other
            // non-200 code fails the request.
            if ((code != HttpURLConnection.HTTP_MOVED_PERM && code != HttpURLConnection.HTTP_MOVED_TEMP && code != HttpURLConnection.HTTP_SEE_OTHER && code != 307 && code != 308) || location == null) throw new IOException("更新服务暂不可用");
            target = new URL(new URL(target), location).toString();
        }
        throw new IOException("更新地址跳转过多");
    }
    public void download() {
        // The offer is copied to a local first, so a check that replaces it mid-download does not
        // change what is being fetched.
        JSONObject current = offer; if (current == null || !busy.compareAndSet(false, true)) return;
        cancelled.set(false); emit("downloading", null, false);
        new Thread(() -> {
            File partial = new File(activity.getCacheDir(), "updates/download.part"); HttpsURLConnection c = null;
            try {
                validateOffer(current); if (current.optInt("minSdk", 29) > Build.VERSION.SDK_INT) throw new IOException("新版不支持当前系统");
                // The 2-argument connect uses the longer 7000 ms and 15000 ms timeouts for the APK
                // body.
                partial.getParentFile().mkdirs(); c = connect(current.getString("apkUrl")); long expected = current.getLong("bytes"); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long read = 0, lastProgress = 0;
                try (InputStream input = c.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[16 * 1024]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (cancelled.get()) throw new IOException("已取消下载"); read += count;
                        // The transfer aborts once it passes the declared size or 100 MiB,
                        // whichever is reached first, before the extra bytes are written.
                        if (read > expected || read > 100L * 1024 * 1024) throw new IOException("安装包大小不符");
                        output.write(buffer, 0, count); digest.update(buffer, 0, count);
                        // Progress is sent at most about every 250 ms, so a fast download does not
                        // flood the listener.
                        if (System.currentTimeMillis() - lastProgress > 250) { lastProgress = System.currentTimeMillis(); progress(read, expected); }
                    }
                    // Flushed to disk before hashing is checked and the file is renamed, so the
                    // renamed file holds the full bytes.
                    output.getFD().sync();
                }
                // The byte count must equal the declared size exactly; a shorter stream fails here
                // even if nothing went wrong mid-read.
                if (read != expected || !hex(digest.digest()).equalsIgnoreCase(current.getString("sha256"))) throw new IOException("安装包校验失败，请重新下载");
                verifyApk(partial, current);
                // Any earlier verified file is removed first, so the rename does not fail because
                // the target exists.
                File ready = verifiedFile(); if (ready.exists() && !ready.delete()) throw new IOException("无法保存安装包");
                if (!partial.renameTo(ready)) throw new IOException("无法保存安装包");
                emit("ready", "下载完成，可以安装更新", false);
            } catch (Exception exception) { partial.delete(); emit(cancelled.get() ? "available" : "error", cancelled.get() ? "已取消下载" : exception.getMessage(), false); }
            finally { if (c != null) c.disconnect(); busy.set(false); }
        }, "update-download").start();
    }
    /**
     * Mutates the current status in place and sends a copy; percent uses integer division, e.g. 5
     * MiB of 20 MiB gives 25.
     */
    private synchronized void progress(long current, long total) { try { status.put("received", current).put("bytes", total).put("progress", (int) (current * 100 / total)); listener.status(new JSONObject(status.toString())); } catch (Exception ignored) {} }
    private File verifiedFile() { return new File(activity.getCacheDir(), "updates/verified.apk"); }
    /**
     * The archive must pass UpdatePolicy.validPackage against the installed package name, version
     * and signer digests and against the offer's versionCode.
     */
    private void verifyApk(File file, JSONObject request) throws Exception {
        PackageInfo installedInfo = installed(); PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || !UpdatePolicy.validPackage(installedInfo.packageName, installedInfo.getLongVersionCode(), archive.packageName, archive.getLongVersionCode(), request.getLong("versionCode"), signers(installedInfo), signers(archive))) throw new IOException("安装包签名或版本不匹配");
    }
    private static Set<String> signers(PackageInfo info) throws Exception {
        // Each content signer is reduced to a lower-case hex SHA-256 digest of its certificate
        // bytes; with no signingInfo the set is empty.
        Set<String> result = new HashSet<>(); if (info.signingInfo != null) for (Signature signature : info.signingInfo.getApkContentsSigners()) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))); return result;
    }
    public void cancel() { cancelled.set(true); }
    public void install() {
        try {
            // The file is verified again here, so it is re-checked even if it was replaced after
            // the download.
            if (offer == null || !verifiedFile().isFile()) throw new IOException("请先下载更新");
            verifyApk(verifiedFile(), offer);
            // Without install permission, the system settings page is opened and the phase becomes
            // needs_permission; resumed() moves it on to ready.
            if (!activity.getPackageManager().canRequestPackageInstalls()) { emit("needs_permission", "允许健身记安装更新后，再点击安装", false); activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); return; }
            Uri apkUri = Uri.parse("content://" + activity.getPackageName() + ".updates/verified.apk");
            // The read grant lets the installer open the file through a content URI under the
            // package's ".updates" authority.
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception exception) { emit("error", exception.getMessage(), false); }
    }
    /**
     * Meant to be called when the activity resumes, after the user comes back from the permission
     * screen.
     */
    public void resumed() { if ("needs_permission".equals(status.optString("phase")) && activity.getPackageManager().canRequestPackageInstalls()) emit("ready", "可以安装更新", false); }
    /**
     * The & 255 removes sign extension, so byte -1 prints as "ff" rather than a negative value.
     */
    private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255)); return out.toString(); }
    /**
     * The limit is checked before each chunk is appended, so the buffer never grows beyond it; the
     * bytes are decoded as UTF-8 only after the stream ends.
     */
    private static String readText(InputStream input, int limit) throws Exception { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > limit) throw new IOException("更新信息过大"); output.write(buffer, 0, count); } return new String(output.toByteArray(), "UTF-8"); }
}
