/*
 * Serializes packed ARGB int pixels into a JSON string with width, height and base64 of the pixels
 * as RGBA bytes, in row order as given.
 */
package cn.renvatra.app;

import java.util.Base64;

public final class PhotoPixels {
  private PhotoPixels() {}

  public static String encode(int width, int height, int[] pixels) {
    if (width < 1 || height < 1 || pixels.length != width * height) {
      throw new IllegalArgumentException("Bad image size");
    }
    byte[] bytes = new byte[pixels.length * 4];
    for (int i = 0; i < pixels.length; i++) {
      int color = pixels[i];
      // Reorders 0xAARRGGBB into R, G, B, A bytes; for example 0x80FF0000 becomes FF 00 00 80.
      bytes[i * 4] = (byte) (color >> 16);
      bytes[i * 4 + 1] = (byte) (color >> 8);
      bytes[i * 4 + 2] = (byte) color;
      bytes[i * 4 + 3] = (byte) (color >>> 24);
    }
    return "{\"width\":" + width + ",\"height\":" + height + ",\"rgba\":\"" +
        Base64.getEncoder().encodeToString(bytes) + "\"}";
  }
}
