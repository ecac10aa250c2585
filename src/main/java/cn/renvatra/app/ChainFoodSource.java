/*
 * Fetches remote pages over HTTPS and hands them to a WebView as WebResourceResponse objects: mcd
 * loads one fixed page, while drink first builds its target address through DrinkSourcePolicy.
 * Both go through fetch, which turns any failure into an empty 503 response, so callers never see
 * an exception.
 */
package cn.renvatra.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

public final class ChainFoodSource {
    private ChainFoodSource() {}

    public static WebResourceResponse mcd() {
        return fetch("https://www.mcdonalds.com.cn/nutrition_calculator");
    }

    public static WebResourceResponse drink(Uri rawUri) {
        try {
            // DrinkSourcePolicy.target throws on a path it does not accept or on a bad query or
            // id. fetch already catches its own errors, so this catch covers building the address.
            return fetch(DrinkSourcePolicy.target(rawUri.getPath(), rawUri.getQueryParameter("q"), rawUri.getQueryParameter("id"), rawUri.getQueryParameter("page")));
        } catch (Exception malformed) {
            return unavailable();
        }
    }

    private static WebResourceResponse unavailable() {
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Source unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse fetch(String location) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            // Redirects are not followed, so a 3xx answer fails the 200 check below and becomes a
            // 503.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Renvatra personal nutrition diary (public menu lookup)");
            if (connection.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The body is capped at 2,097,152 bytes. With 2,090,000 bytes already
                    // buffered, a further 8,192-byte read gives 2,098,192, so the whole response
                    // is dropped for a 503.
                    if (body.size() + read > 2_097_152) throw new IOException();
                    body.write(buffer, 0, read);
                }
            }
            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(body.toByteArray()));
        } catch (Exception unavailable) {
            return unavailable();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
