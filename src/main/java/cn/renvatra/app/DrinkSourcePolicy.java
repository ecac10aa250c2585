/*
 * Maps a request path and its parameters to a remote product or search address. It throws
 * IllegalArgumentException for any path other than the two exact ones, or for a bad id or query.
 */
package cn.renvatra.app;

import java.net.URLEncoder;

public final class DrinkSourcePolicy {
    private DrinkSourcePolicy() {}

    public static String target(String path, String query, String id, String page) throws Exception {
        if ("/assets/nutrition/drinks/product".equals(path)) {
            if (id == null || !id.matches("[a-z0-9][a-z0-9-]{0,119}")) throw new IllegalArgumentException();
            return "https://www.nckfhsm.com/products/" + id;
        }
        if (!"/assets/nutrition/drinks/search".equals(path) || query == null || query.trim().isEmpty() || query.length() > 100) throw new IllegalArgumentException();
        int pageNumber;
        // The page falls back to 1 when it cannot be parsed and is clamped to 1..100.
        try { pageNumber = Math.max(1, Math.min(100, Integer.parseInt(page))); } catch (Exception notPage) { pageNumber = 1; }
        return "https://www.nckfhsm.com/products?q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + pageNumber;
    }
}
