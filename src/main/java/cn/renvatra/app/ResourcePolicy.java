/*
 * Two null-safe format checks: a motion preview key is eight lowercase hex digits or "neutral". An
 * embedded image is a WebP, PNG or JPEG base64 data URL that may contain line breaks.
 */
package cn.renvatra.app;

public final class ResourcePolicy {
  private ResourcePolicy() {}

  public static boolean motionPreviewKey(String value) {
    return value != null && value.matches("(?:[a-f0-9]{8}|neutral)");
  }

  public static boolean embeddedImage(String value) {
    return value != null && value.matches(
        "(?s)^data:image/(?:webp|png|jpeg);base64,[A-Za-z0-9+/=\\r\\n]+$");
  }
}
