/*
 * Proxies a WebView request to a remote food-label site with plain GET requests. A path ending in
 * /product loads one item page by id, and any other path loads a search results page built from q
 * and page. A 404 from the site is passed back as its own 404 response, while every other failure
 * becomes an empty 503.
 */
package cn.renvatra.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

public final class ChinaFoodSource {
    private ChinaFoodSource() {}

    public static WebResourceResponse request(Uri rawUri) {
        HttpsURLConnection connection = null;
        try {
            String target;
            if (rawUri.getPath().endsWith("/product")) {
                String id = rawUri.getQueryParameter("id");
                // Ids must be 8 to 80 letters, digits, underscores or hyphens, which also keeps
                // slashes and dots out of the page path.
                if (id == null || !id.matches("[a-zA-Z0-9_-]{8,80}")) throw new IOException("Invalid food ID");
                target = "https://nlc.chinanutri.cn/food/" + id + ".html";
            } else {
                String query = rawUri.getQueryParameter("q");
                if (query == null || query.trim().isEmpty() || query.length() > 100) throw new IOException("Invalid food query");
                int page;
                try { page = Math.max(1, Math.min(100, Integer.parseInt(rawUri.getQueryParameter("page")))); } catch (Exception ignored) { page = 1; }
                // URLEncoder uses form encoding, where a space becomes "+". Inside a path segment
                // that is rewritten to %20, so "rice cake" on page 2 yields
                // foodlist_rice%20cake_2.htm.
                target = "https://nlc.chinanutri.cn/foodlist_" + URLEncoder.encode(query, "UTF-8").replace("+", "%20") + "_" + page + ".htm";
            }

            connection = (HttpsURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Renvatra personal food diary (public label lookup)");
            int status = connection.getResponseCode();
            // A 404 is returned as its own status rather than collapsing into the 503 branch.
            if (status == 404) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            if (status != 200) throw new IOException("Food source unavailable");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The same 2,097,152-byte cap applies as in the other sources; exceeding it
                    // discards the partial body and ends in the 503 branch.
                    if (body.size() + read > 2_097_152) throw new IOException("Food response too large");
                    body.write(buffer, 0, read);
                }
            }
            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(body.toByteArray()));
        } catch (Exception unavailable) {
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Source unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
