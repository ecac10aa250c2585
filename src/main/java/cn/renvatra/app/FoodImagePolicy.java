/*
 * Gates food image URLs: only plain https URLs on three known hosts pass, and each host has its
 * own strict path pattern.
 */
package cn.renvatra.app;

import java.net.URI;
import java.util.Locale;

public final class FoodImagePolicy {
  private FoodImagePolicy() {}

  public static boolean allowed(String image) {
    try {
      URI u = new URI(image);
      if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1 ||
          u.getRawQuery() != null || u.getRawFragment() != null) return false;
      String path = u.getRawPath();
      // Uses the raw path, so literal ".." and percent-encoded NUL, slash, backslash or dot (any
      // case) are refused before any host pattern runs, even though one pattern admits "%".
      if (path == null || path.contains("..") ||
          path.toLowerCase(Locale.ROOT).matches(".*%(?:00|2f|5c|2e).*")) return false;
      if ("images.openfoodfacts.org".equals(u.getHost())) {
        return path.matches("/images/products/[a-zA-Z0-9_./-]+");
      }
      if ("officiaweb-afd.mcdonalds.com.cn".equals(u.getHost())) {
        return path.matches("(?i)/public/upload/attachment/[0-9]{4}/[0-9]{2}/[0-9]+\\.(?:png|jpe?g)");
      }
      if ("nlc.chinanutri.cn".equals(u.getHost())) {
        return path.matches("(?i)/upload/images/(?:small|mark)/[a-zA-Z0-9_%./-]+\\.(?:jpe?g|png|webp)");
      }
      return false;
    } catch (Exception error) {
      return false;
    }
  }
}
