/*
 * Proxies a WebView request to a remote food-composition service and picks the call from the
 * request path. A path ending in /product fetches one item page by numeric id with GET; any other
 * path posts a form search built from the q and page parameters. The answer is read fully into
 * memory under a size cap and returned with a content type that matches the call. Any validation
 * or network failure becomes the same empty 503 response.
 */
package cn.renvatra.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

public final class ChinaCompositionSource {
    private ChinaCompositionSource() {}

    public static WebResourceResponse request(Uri rawUri) {
        HttpsURLConnection connection = null;
        try {
            String target;
            String body = null;
            boolean product = rawUri.getPath().endsWith("/product");
            if (product) {
                String id = rawUri.getQueryParameter("id");
                // The id must be one to seven digits with no leading zero, so "42" passes while
                // "042" or "12345678" are rejected before any connection is opened.
                if (id == null || !id.matches("[1-9][0-9]{0,6}")) throw new IOException("Invalid composition ID");
                target = "https://nlc.chinanutri.cn/fq/foodinfo/" + id + ".html";
            } else {
                String query = rawUri.getQueryParameter("q");
                if (query == null || query.trim().isEmpty() || query.length() > 100) throw new IOException("Invalid query");
                int page;
                // A missing or non-numeric page makes parseInt throw and falls back to 1. Numbers
                // are clamped to 1..100, so "0" gives 1 and "250" gives 100.
                try { page = Math.max(1, Math.min(100, Integer.parseInt(rawUri.getQueryParameter("page")))); } catch (Exception ignored) { page = 1; }
                body = "categoryOne=0&categoryTwo=0&foodName=" + URLEncoder.encode(query, "UTF-8") + "&pageNum=" + page + "&field=0&flag=0";
                target = "https://nlc.chinanutri.cn/fq/FoodInfoQueryAction!queryFoodInfoList.do";
            }

            connection = (HttpsURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Renvatra personal nutrition diary (public composition lookup)");

            if (body != null) {
                byte[] payload = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The payload length is fixed so the form is streamed with a known Content-Length.
                // These settings must come before getOutputStream opens the stream.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }

            if (connection.getResponseCode() != 200) throw new IOException("Composition source unavailable");
            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (responseBody.size() + read > 2_097_152) throw new IOException("Composition response too large");
                    responseBody.write(buffer, 0, read);
                }
            }
            // The search call is labelled as JSON and the product page as HTML, following the
            // product flag set from the path.
            return new WebResourceResponse(product ? "text/html" : "application/json", "UTF-8", new ByteArrayInputStream(responseBody.toByteArray()));
        } catch (Exception unavailable) {
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Source unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
