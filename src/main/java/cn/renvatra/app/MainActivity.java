/*
 * Hosts a single-page app in a WebView whose every request is answered in-process from a virtual
 * https origin. The request interceptor serves bundled assets, relays nutrition lookups to the
 * Open Food Facts APIs and to the other food sources, and caches remote food images on disk. The
 * page calls back through the "Native" bridge to load and save the journal JSON of the current
 * workspace, pick and encode photos, back up and restore, run account and feedback requests, drive
 * updates and set the theme. Background work always reports back on the UI thread, either as a
 * CustomEvent dispatched on window or through window.App hooks. The same window.App hooks are also
 * called from the lifecycle methods to flush, resume and handle back.
 */
package cn.renvatra.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Owns the WebView and the journal file of the active workspace. Work started from the bridge runs
 * on worker threads and comes back only through runOnUiThread.
 */
public final class MainActivity extends Activity {
    /**
     * Host of the virtual origin. The interceptor answers every request for it, and any https
     * request for another host gets a 404 instead of reaching the network.
     */
    private static final String ORIGIN = "appassets.androidplatform.net";
    /**
     * Limit of 20 × 1024 × 1024 = 20,971,520 bytes. It caps journal saves, backup imports and
     * exports, and everything read through readLimited.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the four
     * pickers apart.
     */
    private static final int EXPORT = 31;
    private static final int IMPORT = 32;
    private static final int FOOD_PHOTO = 33;
    private static final int AVATAR_PHOTO = 34;
    /**
     * Becomes null in onDestroy, so every posted callback checks it before it touches the page.
     */
    private WebView web;
    /**
     * The AtomicFile of the active workspace. It is replaced only by accountSelectWorkspace, under
     * the bridge lock that save and load also hold.
     */
    private AtomicFile records;
    /**
     * Holds the backup JSON from the moment exportBackup is called until the document picker
     * returns. It is cleared on cancel, on launch failure and once it has been taken for writing.
     */
    private String pendingExport;
    private AppUpdater updater;
    /**
     * Single-flight guards for the background jobs. A second call while a job is running is
     * dropped, except for saved photos, which get an immediate retry reply.
     */
    private final AtomicBoolean feedbackBusy = new AtomicBoolean();
    private final AtomicBoolean accountBusy = new AtomicBoolean();
    private final AtomicBoolean savedPhotoBusy = new AtomicBoolean();
    private final AtomicBoolean inactivePhotoMigration = new AtomicBoolean();

    /**
     * Maps "guest" to training-v1.json and any other workspace id to account-<id>-v1.json in the
     * app files directory. For example, "guest" gives files/training-v1.json.
     */
    private AtomicFile workspaceRecords(String workspace) {
        return new AtomicFile(new File(getFilesDir(),
            "guest".equals(workspace) ? "training-v1.json" : "account-" + workspace + "-v1.json"));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        records = workspaceRecords(AccountVault.workspace(this));
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String storedTheme = preferences.getString("theme-mode", "system");
        // "dark" forces dark mode, and "system" follows the night bits of the
        // configuration. "light" or any unknown value falls back to light, so a stored
        // "system" on a device in night mode gives dark.
        boolean initialDark = "dark".equals(storedTheme)
            || ("system".equals(storedTheme) && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // The same color goes on the bars, the container and the WebView, so nothing shows a
        // different color before the page paints.
        int chrome = initialDark ? Color.rgb(16, 24, 35) : Color.rgb(245, 247, 251);
        getWindow().setStatusBarColor(chrome);
        getWindow().setNavigationBarColor(chrome);
        // The light flags turn the bar icons dark over the light chrome. A value of 0 clears them
        // for dark chrome.
        getWindow().getDecorView().setSystemUiVisibility(initialDark
            ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setNavigationBarContrastEnforced(false);
        FrameLayout home = new FrameLayout(this);
        home.setBackgroundColor(chrome);
        web = new WebView(this);
        web.setBackgroundColor(chrome);
        home.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only on API 35 and later, the container is padded by the system bars and the cutout. Its
        // bottom padding is the larger of the navigation bar and the keyboard, so with a 48 px bar
        // and an 800 px keyboard the bottom is 800 px. Returning CONSUMED keeps the WebView from
        // applying the insets a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            home.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(home);

        WebSettings settings = web.getSettings();
        // Both kinds of WebView darkening are disabled, so only the page's own CSS and setTheme
        // decide the colors.
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            settings.setAlgorithmicDarkeningAllowed(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        // No HTTP cache is used, so every load goes through the interceptor again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With file and content access off, the page can reach local data only through the
        // interceptor and the bridge.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setWebViewClient(new WebViewClient() {
            // Returning true reports the crash as handled, so the app process survives it. The
            // activity is then recreated with a fresh WebView, unless it is already finishing.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                runOnUiThread(() -> { if (!isFinishing()) recreate(); });
                return true;
            }

            // The WebView calls this on a background thread, which is why the network calls below
            // may block here. The order of the checks matters. Embedded images and blob URLs are
            // passed through (null means the WebView loads them itself), anything not on the
            // origin is blocked, and the special nutrition paths are matched before the generic
            // asset fallback.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (ResourcePolicy.embeddedImage(url.toString()) || "blob".equals(url.getScheme())) return null;
                if (!"https".equals(url.getScheme()) || !ORIGIN.equals(url.getHost())) return blocked();
                String path = url.getPath();
                // Composition lookups go to their own source, so the generic /assets/ fallback
                // further down never serves them.
                if (path != null && path.startsWith("/assets/nutrition/composition/")) {
                    return ChinaCompositionSource.request(url);
                }
                if (path != null && path.startsWith("/assets/nutrition/china/")) {
                    return ChinaFoodSource.request(url);
                }
                if ("/assets/nutrition/chains/mcd".equals(path)) return ChainFoodSource.mcd();
                if ("/assets/nutrition/drinks/search".equals(path)
                    || "/assets/nutrition/drinks/product".equals(path)) {
                    return ChainFoodSource.drink(url);
                }
                if ("/assets/nutrition/image".equals(path)) return foodImage(url);
                if ("/assets/nutrition/search".equals(path) || "/assets/nutrition/product".equals(path))
                    return nutrition(url);
                // Only paths under /assets/ reach the asset manager. Paths with ".." or a
                // backslash are refused, so "/assets/../x" gets a 404.
                if (path == null || !path.startsWith("/assets/") || path.contains("..") || path.contains("\\")) return blocked();
                String asset = path.substring("/assets/".length());
                try {
                    // Picks the MIME type by file extension, with application/octet-stream for
                    // anything not listed.
                    String type = asset.endsWith(".html") ? "text/html"
                        : asset.endsWith(".js") ? "application/javascript"
                        : asset.endsWith(".css") ? "text/css"
                        : asset.endsWith(".json") ? "application/json"
                        : asset.endsWith(".webp") ? "image/webp"
                        : asset.endsWith(".jpg") || asset.endsWith(".jpeg") ? "image/jpeg"
                        : asset.endsWith(".png") ? "image/png" : "application/octet-stream";
                    // Image types get no text encoding, and every other type is declared UTF-8.
                    String encoding = asset.matches(".*\\.(?:webp|jpe?g|png)") ? null : "UTF-8";
                    // A missing asset makes open throw, and the catch turns that into a 404.
                    return new WebResourceResponse(type, encoding, getAssets().open(asset));
                } catch (Exception ignored) {
                    return blocked();
                }
            }

            // Returning true cancels every top-level navigation, so the page can never leave
            // index.html. Navigations inside subframes go ahead.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request.isForMainFrame();
            }
        });
        // Update status changes are posted into the page as an app-update event. They are skipped
        // once the activity is finishing or destroyed.
        updater = new AppUpdater(this, status -> runOnUiThread(() -> {
            if (web != null && !isFinishing() && !isDestroyed())
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('app-update',{detail:" + status.toString() + "}))", null);
        }));
        // The bridge is added before loadUrl, so window.Native already exists when the page
        // scripts start.
        web.addJavascriptInterface(new LocalBridge(), "Native");
        web.loadUrl("https://" + ORIGIN + "/assets/index.html");
    }

    /**
     * Every refusal returns a 404 with an empty body, so the page sees an ordinary failed fetch.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Builds the upstream URL from the virtual path. /product needs a code of 4 to 24 digits.
     * Search needs a q that is not blank and at most 100 characters, and page is clamped to
     * 1..100, so page=500 becomes 100 and page=abc or a missing page stays 1. Failures never
     * surface as HTTP errors; the page always gets JSON, either the upstream body or {"error":
     * message}.
     */
    private WebResourceResponse nutrition(Uri uri) {
        HttpsURLConnection connection = null;
        try {
            String target;
            if (uri.getPath().endsWith("/product")) {
                String code = uri.getQueryParameter("code");
                if (code == null || !code.matches("[0-9]{4,24}")) throw new Exception("条码格式不正确");
                target = "https://world.openfoodfacts.org/api/v2/product/" + code
                    + ".json?fields=code,product_name,product_name_zh,product_name_en,brands,countries_tags,nutriments,nutrition_data_per,nutrition_data_prepared_per,serving_size,packaging_tags,quantity,image_front_thumb_url,image_front_small_url,image_front_url";
            } else {
                String query = uri.getQueryParameter("q");
                if (query == null || query.trim().isEmpty() || query.length() > 100) throw new Exception("请输入食物名称");
                int page = 1;
                try { page = Math.max(1, Math.min(100, Integer.parseInt(uri.getQueryParameter("page")))); } catch (Exception ignored) {}
                target = "https://search.openfoodfacts.org/search?q="
                    + URLEncoder.encode(query, "UTF-8")
                    + "&langs=zh,en&page_size=20&page=" + page
                    + "&fields=code,product_name,product_name_zh,product_name_en,brands,countries_tags,nutriments,nutrition_data_per,serving_size,packaging_tags,quantity,image_front_thumb_url,image_front_small_url";
            }
            connection = (HttpsURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            // Redirects are not followed, so a 3xx response counts as a non-200 failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Renvatra/1.6.1 (Android; personal food diary)");
            if (connection.getResponseCode() != 200) throw new Exception("食品服务暂时不可用，请稍后重试");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The size is checked before each write. A body that grows past 2 × 1024 ×
                    // 1024 bytes aborts with an error payload.
                    if (body.size() + read > 2 * 1024 * 1024) throw new Exception("返回内容过大");
                    body.write(chunk, 0, read);
                }
            }
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(body.toByteArray()));
        } catch (Exception exception) {
            // Exceptions without a message get a default text. JSONObject.quote escapes the text
            // so it forms a valid JSON string.
            String message = exception.getMessage() == null ? "联网查询失败" : exception.getMessage();
            String payload = "{\"error\":" + JSONObject.quote(message) + "}";
            return new WebResourceResponse("application/json", "UTF-8",
                new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)));
        } finally {
            // Runs on every path. The body has already been copied into memory, so the connection
            // can be closed before the WebView reads it.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The url parameter must pass FoodImagePolicy. The cache key is the lowercase hex SHA-256 of
     * the URL, a 64-character name under files/food-images. A cache hit is served from disk. A
     * miss needs a 200 response with an image/ content type, and its bytes are streamed to the
     * WebView while the same bytes are written into the cache.
     */
    private WebResourceResponse foodImage(Uri uri) {
        HttpsURLConnection source = null;
        try {
            String url = uri.getQueryParameter("url");
            if (!FoodImagePolicy.allowed(url)) return blocked();
            File cacheDir = new File(getFilesDir(), "food-images");
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // `value & 0xff` turns each byte into 0..255 before formatting, so every byte becomes
            // exactly two hex digits.
            for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            File cached = new File(cacheDir, name.toString());
            // Downloads are written through AtomicFile, so this name appears only after
            // finishWrite has committed a complete image.
            if (cached.exists()) {
                return new WebResourceResponse(cachedImageType(cached), null,
                    new FileInputStream(cached));
            }
            source = (HttpsURLConnection) new URL(url).openConnection();
            source.setConnectTimeout(6000);
            source.setReadTimeout(7000);
            source.setInstanceFollowRedirects(false);
            source.setRequestProperty("User-Agent", "Renvatra/1.6.1 (personal food diary)");
            if (source.getResponseCode() != 200) {
                source.disconnect();
                return blocked();
            }
            String type = source.getContentType();
            if (type == null || !type.startsWith("image/")) {
                source.disconnect();
                return blocked();
            }
            InputStream remote = source.getInputStream();
            AtomicFile cacheFile = new AtomicFile(cached);
            FileOutputStream output = cacheFile.startWrite();
            HttpsURLConnection connection = source;
            // Copies each chunk the WebView reads into the pending cache file. Reaching end of
            // stream commits the file. Going past 512,000 bytes throws, and closing before the end
            // discards the pending file. The complete and closed flags make committing and closing
            // happen at most once, and close always disconnects the connection.
            InputStream stream = new FilterInputStream(remote) {
                int size = 0;
                boolean complete = false;
                boolean closed = false;
                void finish() { if (!complete) { cacheFile.finishWrite(output); complete = true; } }
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = super.read(buffer, offset, length);
                    if (read > 0) {
                        size += read;
                        if (size > 512000) throw new IOException("Image too large");
                        output.write(buffer, offset, read);
                    } else if (read == -1) finish();
                    return read;
                }
                // The single-byte read goes through the array read, so byte counting and caching
                // apply here too. It masks the result to 0..255.
                @Override public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }
                @Override public void close() throws IOException {
                    if (closed) return;
                    closed = true;
                    if (!complete) cacheFile.failWrite(output);
                    try { super.close(); }
                    finally { connection.disconnect(); }
                }
            };
            // Drops any parameters, so "image/jpeg; charset=binary" becomes "image/jpeg".
            String contentType = type.split(";")[0];
            return new WebResourceResponse(contentType, null, stream);
        } catch (Exception ignored) {
            // Any failure disconnects the connection and serves a 404 instead of the image.
            if (source != null) source.disconnect();
            return blocked();
        }
    }

    /**
     * Guesses the type from the first 12 bytes: the PNG signature gives image/png, and RIFF with
     * WEBP at offset 8 gives image/webp. Everything else, including short files and read errors,
     * falls back to image/jpeg.
     */
    private static String cachedImageType(File file) {
        try (InputStream input = new FileInputStream(file)) {
            byte[] header = new byte[12];
            int size = input.read(header);
            if (size >= 8 && (header[0] & 255) == 137 && header[1] == 'P'
                && header[2] == 'N' && header[3] == 'G') return "image/png";
            if (size >= 12 && header[0] == 'R' && header[1] == 'I'
                && header[2] == 'F' && header[3] == 'F' && header[8] == 'W'
                && header[9] == 'E' && header[10] == 'B' && header[11] == 'P')
                return "image/webp";
        } catch (Exception ignored) { }
        return "image/jpeg";
    }

    /**
     * Reads the whole stream and closes it, since the try-with-resources takes ownership of the
     * stream passed in. Exactly 20 MiB is accepted and one more byte throws an
     * IllegalArgumentException. The import path shows that exception's message to the user.
     */
    private byte[] readLimited(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = source.read(chunk)) != -1) {
                if (output.size() + read > MAX_BYTES) throw new IllegalArgumentException("备份文件超过 20 MB");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * An oversized payload is rejected before the disk is touched. Otherwise the data replaces the
     * file atomically, and on any failure failWrite drops the partial write so the previous
     * content stays. The result tells the caller whether the write was committed.
     */
    private boolean writeRecords(AtomicFile target, byte[] data) {
        if (data.length > MAX_BYTES) return false;
        FileOutputStream stream = null;
        try { stream = target.startWrite(); stream.write(data); target.finishWrite(stream); return true; }
        catch (Exception ignored) { if (stream != null) target.failWrite(stream); return false; }
    }

    /**
     * The event detail is built as a JS object literal with quoted strings. retry=true tells the
     * page the compressor was busy and the request should be sent again. The method can be called
     * from any thread.
     */
    private void sendSavedPhotoResult(String requestId, String image, boolean retry) {
        String detail = "{request:" + JSONObject.quote(requestId)
            + ",image:" + JSONObject.quote(image) + ",retry:" + retry + "}";
        evaluateJs("window.dispatchEvent(new CustomEvent('saved-food-photo-result',{detail:"
            + detail + "}))");
    }

    /**
     * Runs a script in the page on the UI thread, unless the activity is finishing or destroyed by
     * then. The method can be called from any thread.
     */
    private void evaluateJs(String script) {
        runOnUiThread(() -> {
            if (web != null && !isFinishing() && !isDestroyed()) web.evaluateJavascript(script, null);
        });
    }

    /**
     * Shows a message through window.App.notify when the page defines it. The method can be called
     * from any thread.
     */
    private void notifyJs(String message) {
        evaluateJs("window.App&&window.App.notify(" + JSONObject.quote(message) + ")");
    }

    /**
     * A cancelled or empty result only clears a pending export. Each picker result is then handled
     * on its own worker thread, which reports back through the UI thread.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) {
            if (request == EXPORT) pendingExport = null;
            return;
        }
        Uri uri = data.getData();
        if (request == FOOD_PHOTO || request == AVATAR_PHOTO) {
            new Thread(() -> {
                try {
                    // Food photos are encoded entirely by FoodPhotoEncoder and returned as a data
                    // URL in a food-photo event.
                    if (request == FOOD_PHOTO) {
                        String dataUrl = FoodPhotoEncoder.read(getContentResolver(), uri);
                        evaluateJs("window.dispatchEvent(new CustomEvent('food-photo',{detail:"
                            + JSONObject.quote(dataUrl) + "}))");
                        return;
                    }
                    // The first pass only reads the image size, without allocating pixels. A size
                    // of zero or less counts as an unreadable image.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // The sample size doubles until the longest side divided by it is at most
                    // 4096. For a 10000 px side: 1 gives 10000, 2 gives 5000, 4 gives 2500, so the
                    // sample size is 4.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 4096)
                        options.inSampleSize *= 2;
                    Bitmap decoded;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        decoded = BitmapFactory.decodeStream(input, null, options);
                    }
                    if (decoded == null) throw new Exception();

                    int degrees = 0;
                    // The URI is opened a third time because the earlier streams were used up by
                    // decoding. The mirrored orientations are first flipped horizontally and then
                    // rotated, so transpose becomes a flip plus 270 degrees and flip-vertical a
                    // flip plus 180.
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        ExifInterface exif = new ExifInterface(input);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE)
                            degrees = 90;
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
                            degrees = 180;
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSPOSE)
                            degrees = 270;
                        if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                            || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                            || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                            || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                            Matrix flip = new Matrix();
                            flip.setScale(-1, 1);
                            Bitmap mirrored = Bitmap.createBitmap(decoded, 0, 0,
                                decoded.getWidth(), decoded.getHeight(), flip, true);
                            // A bitmap is recycled only when createBitmap returned a new one.
                            // Recycling the bitmap it returned would destroy the result.
                            if (mirrored != decoded) decoded.recycle();
                            decoded = mirrored;
                        }
                    } catch (Exception ignored) {
                        // EXIF 读取失败时按原方向继续
                    }
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0,
                            decoded.getWidth(), decoded.getHeight(), matrix, true);
                        if (rotated != decoded) decoded.recycle();
                        decoded = rotated;
                    }
                    // The longest side is capped at 2560. A 4000×3000 image scales by 0.64 to
                    // 2560×1920, and smaller images keep scale 1.
                    double scale = Math.min(1, 2560.0 / Math.max(decoded.getWidth(), decoded.getHeight()));
                    Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                        Math.max(1, (int) (decoded.getWidth() * scale)),
                        Math.max(1, (int) (decoded.getHeight() * scale)), true);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 92, output);
                    if (scaled != decoded) scaled.recycle();
                    decoded.recycle();
                    // A JPEG larger than 2,200,000 bytes at quality 92 is rejected with the
                    // generic photo error.
                    if (output.size() > 2_200_000) throw new Exception();
                    String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    evaluateJs("window.dispatchEvent(new CustomEvent('avatar-photo',{detail:" + JSONObject.quote(dataUrl) + "}))");
                } catch (Exception exception) {
                    notifyJs("照片读取失败，请换一张图片");
                }
            }, "food-photo").start();
            return;
        }
        if (request == IMPORT) {
            // The document is read up to 20 MiB, decoded as UTF-8 and passed to App.importBackup.
            // The size-limit message is shown as is, and any other failure gets a generic message.
            new Thread(() -> {
                try {
                    InputStream input = getContentResolver().openInputStream(uri);
                    if (input == null) throw new Exception();
                    String text = new String(readLimited(input), StandardCharsets.UTF_8);
                    evaluateJs("window.App&&window.App.importBackup(" + JSONObject.quote(text) + ")");
                } catch (Exception exception) {
                    notifyJs(exception instanceof IllegalArgumentException ? exception.getMessage() : "无法读取备份文件");
                }
            }, "backup-import").start();
            return;
        }
        // The pending text is taken and cleared here on the UI thread, so a second result cannot
        // write it again. The "wt" mode truncates the file, so an existing longer file keeps no
        // trailing bytes.
        if (request != EXPORT || pendingExport == null) return;
        String text = pendingExport;
        pendingExport = null;
        new Thread(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new Exception();
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.flush();
                notifyJs("记录备份已保存");
            } catch (Exception ignored) {
                notifyJs("备份保存失败，请重新选择位置");
            }
        }, "backup-export").start();
    }


    /**
     * Resumes the WebView and its timers, forces a layout and redraw, and lets the page resume. It
     * then invalidates once more after the next visual state commit, and again 120 ms later if the
     * WebView still has focus. It is posted from onResume, from focus gain and from configuration
     * changes.
     */
    private void refreshSurface() {
        if (web == null) return;
        web.onResume();
        web.resumeTimers();
        web.requestLayout();
        web.invalidate();
        web.evaluateJavascript("window.App&&window.App.resume&&window.App.resume()", null);
        web.postVisualStateCallback(System.nanoTime(), new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                if (web == null) return;
                web.invalidate();
                web.postInvalidateOnAnimation();
            }
        });
        web.postDelayed(() -> {
            if (web != null && web.hasWindowFocus()) {
                web.requestLayout();
                web.invalidate();
            }
        }, 120);
    }

    @Override protected void onResume() {
        super.onResume();
        RestTimerService.ensureService(getApplicationContext());
        if (updater != null) updater.resumed();
        // RestTimerService and the updater are told first. The surface refresh is posted so it
        // runs after the resume has finished.
        if (web != null) web.post(this::refreshSurface);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && web != null) web.post(this::refreshSurface);
    }

    /**
     * The page is asked to flush its state before the WebView is paused.
     */
    @Override protected void onPause() {
        if (web != null) {
            web.evaluateJavascript("window.App&&window.App.flush()", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (web != null) web.post(this::refreshSurface);
    }

    /**
     * The page decides what back does. Only a JS result of exactly true counts as handled;
     * anything else, including a missing window.App, falls through to the default behaviour.
     */
    @Override public void onBackPressed() {
        web.evaluateJavascript("window.App&&window.App.back()", value -> {
            if (!"true".equals(value)) super.onBackPressed();
        });
    }

    /**
     * The updater is cancelled and the bridge removed before the WebView is destroyed. Setting web
     * to null makes callbacks still in the queue skip their work.
     */
    @Override protected void onDestroy() {
        if (updater != null) updater.cancel();
        if (web != null) {
            web.removeJavascriptInterface("Native");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * The bridge methods are called on a WebView thread, not the UI thread, so anything that
     * touches views is posted through runOnUiThread. The synchronized methods and
     * migrateInactiveJournal all lock on this bridge instance, which serializes every access to
     * records.
     */
    public final class LocalBridge {
        /**
         * Gallery mode uses ACTION_PICK on MediaStore images. When no app handles that, it falls
         * back to the photo picker on API 33 and later, or to GET_CONTENT on older versions. Any
         * other mode opens openable images as documents.
         */
        private void choosePhoto(int request, boolean gallery) {
            runOnUiThread(() -> {
                Intent intent;
                if (gallery) {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                            : new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                    }
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                }
                // Lets the receiving activity read the chosen URI, which onActivityResult opens
                // later.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(intent, request);
                } catch (Exception exception) {
                    notifyJs("无法打开相册");
                }
            });
        }

        @JavascriptInterface public void chooseAvatar(String source) {
            choosePhoto(AVATAR_PHOTO, "gallery".equals(source));
        }

        @JavascriptInterface public boolean systemDark() {
            return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        }

        /**
         * An invalid color or an unknown preference makes the whole call do nothing, and nothing
         * is stored. The stored preference is what the next onCreate reads to pick its first
         * chrome color.
         */
        @JavascriptInterface public void setTheme(boolean dark, String color, String preference) {
            if (color == null || !color.matches("#[a-fA-F0-9]{6}")) return;
            if (!"light".equals(preference) && !"dark".equals(preference) && !"system".equals(preference)) return;
            getPreferences(MODE_PRIVATE).edit().putString("theme-mode", preference).apply();
            runOnUiThread(() -> {
                int parsed = Color.parseColor(color);
                getWindow().setStatusBarColor(parsed);
                getWindow().setNavigationBarColor(parsed);
                getWindow().getDecorView().setSystemUiVisibility(dark
                    ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                web.setBackgroundColor(parsed);
                ((View) web.getParent()).setBackgroundColor(parsed);
            });
        }

        /**
         * The name may contain only lowercase letters, digits and hyphens, 1 to 120 characters, so
         * it cannot leave food-jpeg. Returns a JPEG data URL, or "" when the asset is missing or
         * fails to read.
         */
        @JavascriptInterface public String localFoodImage(String name) {
            if (name == null || !name.matches("[a-z0-9-]{1,120}")) return "";
            try (InputStream input = getAssets().open("food-jpeg/" + name + ".jpg")) {
                return "data:image/jpeg;base64," + Base64.encodeToString(readLimited(input), Base64.NO_WRAP);
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Previews larger than 256 on either side return "{}" and are not encoded. The finally
         * block recycles the bitmap on every path after decoding.
         */
        @JavascriptInterface public String motionPixels(String key) {
            if (!ResourcePolicy.motionPreviewKey(key)) return "{}";
            try (InputStream input = getAssets().open("human-previews/" + key + ".webp")) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) return "{}";
                try {
                    if (bitmap.getWidth() > 256 || bitmap.getHeight() > 256) return "{}";
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    return PhotoPixels.encode(bitmap.getWidth(), bitmap.getHeight(), pixels);
                } finally {
                    bitmap.recycle();
                }
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface public String foodPixels(String name) {
            if (name == null || !name.matches("[a-z0-9-]{1,120}")) return "{}";
            try (InputStream input = getAssets().open("food-jpeg/" + name + ".jpg")) {
                Bitmap decoded = BitmapFactory.decodeStream(input);
                if (decoded == null) return "{}";
                // Downsamples so the longest side is at most 192, so a 600×400 image becomes
                // 192×128. Smaller images keep their size.
                double scale = Math.min(1, 192.0 / Math.max(decoded.getWidth(), decoded.getHeight()));
                Bitmap sample = Bitmap.createScaledBitmap(decoded,
                    Math.max(1, (int) (decoded.getWidth() * scale)),
                    Math.max(1, (int) (decoded.getHeight() * scale)), true);
                int[] pixels = new int[sample.getWidth() * sample.getHeight()];
                sample.getPixels(pixels, 0, sample.getWidth(), 0, 0, sample.getWidth(), sample.getHeight());
                String encoded = PhotoPixels.encode(sample.getWidth(), sample.getHeight(), pixels);
                if (sample != decoded) sample.recycle();
                decoded.recycle();
                return encoded;
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface public void chooseFoodPhoto() {
            choosePhoto(FOOD_PHOTO, false);
        }

        /**
         * Only the sources "gallery" and "files" are accepted. Targets other than avatar and food
         * are ignored.
         */
        @JavascriptInterface public void chooseImage(String target, String source) {
            if (!"gallery".equals(source) && !"files".equals(source)) return;
            if ("avatar".equals(target))
                choosePhoto(AVATAR_PHOTO, "gallery".equals(source));
            else if ("food".equals(target))
                choosePhoto(FOOD_PHOTO, "gallery".equals(source));
        }

        @JavascriptInterface public String updateStatus() {
            return updater.snapshot();
        }

        @JavascriptInterface public void checkUpdate(boolean manual) {
            updater.check(!manual);
        }

        @JavascriptInterface public void downloadUpdate() {
            updater.download();
        }

        @JavascriptInterface public void cancelUpdate() {
            updater.cancel();
        }

        /**
         * Installation is started from the UI thread. The other update calls go straight to the
         * updater.
         */
        @JavascriptInterface public void installUpdate() {
            runOnUiThread(() -> updater.install());
        }

        /**
         * Returns "" when neither the file nor its .bak sibling exists, which means there is no
         * journal yet. A failed or oversized read returns "__READ_ERROR__" instead, so the page
         * can tell an empty journal from an unreadable one.
         */
        @JavascriptInterface public synchronized String load() {
            if (!records.getBaseFile().exists() && !new File(records.getBaseFile() + ".bak").exists()) return "";
            try { return new String(readLimited(records.openRead()), StandardCharsets.UTF_8); }
            catch (Exception ignored) { return "__READ_ERROR__"; }
        }

        @JavascriptInterface public void compressSavedFoodPhoto(String requestId, String incoming) {
            // A bad requestId is ignored outright because it is embedded in the event. Input over
            // 400,000 chars gets an immediate empty result, and a busy compressor gets an empty
            // result with retry=true. The busy flag is cleared before the result is sent, so the
            // page can resend at once.
            if (requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,80}")) return;
            if (incoming == null || incoming.length() > 400000) {
                sendSavedPhotoResult(requestId, "", false);
                return;
            }
            if (!savedPhotoBusy.compareAndSet(false, true)) {
                sendSavedPhotoResult(requestId, "", true);
                return;
            }
            new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                String result;
                try { result = FoodPhotoEncoder.recompress(incoming); }
                catch (Exception ignored) { result = ""; }
                finally { savedPhotoBusy.set(false); }
                sendSavedPhotoResult(requestId, result, false);
            }, "saved-food-photo").start();
        }

        @JavascriptInterface public void migrateInactiveFoodPhotos() {
            // The migration runs at most once per install: the inactive-1 flag is set only after
            // every journal succeeded. Leaving early, because of a failure or a finishing
            // activity, leaves the flag unset so a later call runs again.
            SharedPreferences preferences = getSharedPreferences("saved-food-photo-migration", MODE_PRIVATE);
            if (preferences.getBoolean("inactive-1", false)) return;
            if (!inactivePhotoMigration.compareAndSet(false, true)) return;
            new Thread(() -> {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    File root = getFilesDir();
                    String[] names = root.list();
                    if (names == null) return;
                    Set<String> seen = new LinkedHashSet<>();
                    for (String entry : names) {
                        // Files ending in .bak are folded into their base name, so
                        // training-v1.json.bak and training-v1.json count as one journal. The set
                        // removes duplicates.
                        String parent = entry.endsWith(".bak") ? entry.substring(0, entry.length() - 4) : entry;
                        if (parent.matches("(?:training-v1|account-[a-f0-9]{64}-v1)\\.json")) seen.add(parent);
                    }
                    boolean complete = true;
                    for (String name : seen) {
                        if (isFinishing() || isDestroyed()) return;
                        if (!migrateInactiveJournal(new AtomicFile(new File(root, name)))) complete = false;
                    }
                    if (complete) preferences.edit().putBoolean("inactive-1", true).apply();
                } finally {
                    inactivePhotoMigration.set(false);
                }
            }, "inactive-food-photo-migration").start();
        }

        /**
         * The active journal is skipped because the page owns it. Recompression runs outside the
         * lock, so saves are not blocked. Before writing, the file is read again and compared byte
         * for byte; if it changed in the meantime or has become active, the method returns false
         * and leaves it for a later run.
         */
        private boolean migrateInactiveJournal(AtomicFile target) {
            try {
                byte[] original;
                synchronized (this) {
                    if (records.getBaseFile().equals(target.getBaseFile())) return true;
                    original = readLimited(target.openRead());
                }
                JSONObject value = new JSONObject(new String(original, StandardCharsets.UTF_8));
                // false from prepare means nothing needed changing, so the journal counts as done.
                if (!SavedFoodPhotoMigration.prepare(value, FoodPhotoEncoder::recompress,
                    () -> !isFinishing() && !isDestroyed())) return true;
                byte[] changed = value.toString().getBytes(StandardCharsets.UTF_8);
                synchronized (this) {
                    if (isFinishing() || isDestroyed() || records.getBaseFile().equals(target.getBaseFile()))
                        return false;
                    if (!Arrays.equals(original, readLimited(target.openRead()))) return false;
                    return writeRecords(target, changed);
                }
            } catch (Exception ignored) { return false; }
        }

        /**
         * The length is checked in chars and again in UTF-8 bytes, because a char can take up to 3
         * bytes: 8 million CJK chars make about 24 MB. Only text that parses as JSON is written.
         */
        @JavascriptInterface public synchronized boolean save(String json) {
            if (json == null || json.length() > MAX_BYTES) return false;
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            if (data.length > MAX_BYTES) return false;
            try {
                new JSONObject(json);
                return writeRecords(records, data);
            }
            catch (Exception ignored) { return false; }
        }

        /**
         * Sets or clears one window flag on the UI thread.
         */
        @JavascriptInterface public void keepAwake(boolean enabled) {
            runOnUiThread(() -> { if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        }


        /**
         * Invalid input is dropped silently, and so is any call while a submission is running. The
         * request id is added to the result, so the page can match the feedback-result event to
         * its call.
         */
        @JavascriptInterface public void submitFeedback(String requestId, String payload) {
            if (requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,80}")
                || payload == null || payload.length() > 16000) return;
            if (!feedbackBusy.compareAndSet(false, true)) return;
            new Thread(() -> {
                JSONObject status = FeedbackClient.submit(MainActivity.this, payload);
                try { status.put("request", requestId); } catch (Exception ignored) { }
                feedbackBusy.set(false);
                evaluateJs("window.dispatchEvent(new CustomEvent('feedback-result',{detail:"
                    + status.toString() + "}))");
            }, "feedback-submit").start();
        }


        @JavascriptInterface public String accountInfo() {
            return AccountClient.info(MainActivity.this).toString();
        }

        @JavascriptInterface public String accountWorkspace() {
            return AccountVault.workspace(MainActivity.this);
        }

        /**
         * records is swapped only when AccountVault accepts the workspace. Because the method is
         * synchronized, a concurrent save writes to either the old file or the new one, never
         * during the swap.
         */
        @JavascriptInterface public synchronized boolean accountSelectWorkspace(String workspace) {
            if (!AccountVault.select(MainActivity.this, workspace)) return false;
            records = workspaceRecords(workspace);
            return true;
        }

        @JavascriptInterface public String accountGuestOwner() {
            return AccountVault.guestOwner(MainActivity.this);
        }

        @JavascriptInterface public boolean accountClaimGuest(String owner) {
            return AccountVault.claimGuest(MainActivity.this, owner);
        }

        /**
         * AccountVault must allow reading the workspace. The file is read with the same "" and
         * "__READ_ERROR__" results as load().
         */
        @JavascriptInterface public synchronized String accountReadWorkspace(String workspace) {
            if (!AccountVault.readable(MainActivity.this, workspace)) return "__READ_ERROR__";
            AtomicFile target = workspaceRecords(workspace);
            if (!target.getBaseFile().exists() && !new File(target.getBaseFile() + ".bak").exists()) return "";
            try { return new String(readLimited(target.openRead()), StandardCharsets.UTF_8); }
            catch (Exception ignored) { return "__READ_ERROR__"; }
        }

        /**
         * Invalid input is dropped silently, and so is any call while another account request is
         * running. Results come back as an account-result event that carries the request id.
         */
        @JavascriptInterface public void accountRequest(String requestId, String action, String payload) {
            if (requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,80}")
                || action == null || payload == null
                || payload.getBytes(StandardCharsets.UTF_8).length > AccountClient.MAX) return;
            if (!accountBusy.compareAndSet(false, true)) return;
            new Thread(() -> {
                JSONObject status = AccountClient.request(MainActivity.this, action, payload);
                try { status.put("request", requestId); } catch (Exception ignored) { }
                accountBusy.set(false);
                evaluateJs("window.dispatchEvent(new CustomEvent('account-result',{detail:"
                    + status.toString() + "}))");
            }, "account-request").start();
        }

        @JavascriptInterface public void vibrate() {
            runOnUiThread(() -> RestTimerService.vibrate(getApplicationContext()));
        }

        /**
         * A negative deadline is clamped to 0 before it is passed to RestTimerService.
         */
        @JavascriptInterface public void setRestTimer(long deadlineMs, String message) {
            runOnUiThread(() -> RestTimerService.setDeadline(getApplicationContext(), Math.max(0, deadlineMs), message));
        }

        /**
         * The size is checked in UTF-8 bytes. The JSON is kept in pendingExport until the picker
         * returns, and the suggested file name carries the date in yyyy-MM-dd form.
         */
        @JavascriptInterface public void exportBackup(String json) {
            if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
                notifyJs("备份内容过大");
                return;
            }
            pendingExport = json;
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                intent.putExtra(Intent.EXTRA_TITLE, "健身记备份-" + date + ".json");
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (Exception exception) {
                    pendingExport = null;
                    notifyJs("无法打开文件选择器，请稍后重试");
                }
            });
        }

        /**
         * Any MIME type is offered, since a backup file may not be labelled as JSON.
         */
        @JavascriptInterface public void chooseBackup() {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, IMPORT);
                } catch (Exception exception) {
                    notifyJs("无法打开文件选择器");
                }
            });
        }
    }

}
