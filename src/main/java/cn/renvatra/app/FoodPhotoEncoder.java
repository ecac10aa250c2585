/*
 * Turns a picked image or a saved data URL into a WebP data URL small enough to store. Both entry
 * points go through `encode`. It scales the longest edge to at most 1280 while decoding, then
 * tries smaller edges and lower qualities until the output fits the byte budget. If nothing fits,
 * it throws.
 */
package cn.renvatra.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

final class FoodPhotoEncoder {
  static final int MAX_EDGE = 1280;
  static final int MAX_BYTES = 180 * 1024;
  static final int TARGET_BYTES = 120 * 1024;

  static String read(ContentResolver resolver, Uri uri) throws IOException {
    return encode(ImageDecoder.createSource(resolver, uri));
  }

  static String recompress(String dataUrl) throws IOException {
    // Rejects null input, input over 400000 chars, or anything but a single-line base64 data URL
    // in JPEG, PNG or WebP, before any decoding.
    if (dataUrl == null || dataUrl.length() > 400000 ||
        !dataUrl.matches("data:image/(?:jpeg|png|webp);base64,[A-Za-z0-9+/]+={0,2}")) {
      throw new IOException("Invalid saved food photo");
    }
    // The payload is everything after the first comma, which the pattern guarantees ends the
    // media-type prefix.
    byte[] image = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
    return encode(ImageDecoder.createSource(ByteBuffer.wrap(image)));
  }

  private static String encode(ImageDecoder.Source source) throws IOException {
    Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, unused) -> {
      int width = info.getSize().getWidth();
      int height = info.getSize().getHeight();
      // Never upscales. For example, 4000x3000 gives scale 0.32 and decodes at 1280x960; 800x600
      // keeps scale 1.
      double scale = Math.min(1, MAX_EDGE / (double) Math.max(width, height));
      decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
          Math.max(1, (int) Math.round(height * scale)));
      // Decodes into a heap-backed bitmap in sRGB, so the later scaling and compression work on an
      // ordinary software bitmap.
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
      decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    });
    try {
      int largestEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
      // The first boundary equals the decode cap, so that pass keeps the decoded size; each later
      // pass shrinks the longest edge further, down to 768.
      for (int boundary : new int[] {MAX_EDGE, 1024, 896, 768}) {
        double scale = Math.min(1, boundary / (double) largestEdge);
        Bitmap candidate = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
            Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
        try {
          for (int quality : new int[] {84, 80, 76}) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!candidate.compress(Bitmap.CompressFormat.WEBP, quality, output)) {
              throw new IOException("Image encoding failed");
            }
            // Any quality may stop at 120 KiB, but 76, the last quality for a size, also accepts
            // up to 180 KiB. For example, sizes of 150, 140 and 130 KiB are accepted at 76,
            // because 130 KiB is at most 184320 bytes.
            if (output.size() <= TARGET_BYTES || (quality == 76 && output.size() <= MAX_BYTES)) {
              return "data:image/webp;base64," +
                  Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
          }
        } finally {
          // `createScaledBitmap` can return the source itself when the size is unchanged, so only
          // a distinct candidate is recycled here.
          if (candidate != bitmap) candidate.recycle();
        }
      }
      // Reached after all 12 size and quality tries missed the budget.
      throw new IOException("Image too large");
    } finally {
      // The decoded bitmap is recycled on every exit, including successful returns from inside the
      // loops.
      bitmap.recycle();
    }
  }
}
