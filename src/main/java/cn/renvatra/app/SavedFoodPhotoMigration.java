/*
 * Runs a one-time pass that shrinks oversized photos embedded in stored app data. `prepare`
 * gathers food objects from custom foods, favorites and the `food` of each meal. It recompresses
 * each distinct legacy photo once through the `Encoder`, and rewrites `image` fields only after
 * every photo is done. The `active` supplier is checked between photos, and a cancelled run
 * returns false with the root untouched.
 */
package cn.renvatra.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedFoodPhotoMigration {
  static final int VERSION = 1;
  private static final String WEBP = "data:image/webp;base64,";
  private static final String KEY = "savedFoodPhotoMigration";

  interface Encoder { String compress(String dataUrl) throws Exception; }

  static boolean prepare(JSONObject root, Encoder encoder, BooleanSupplier active)
      throws JSONException {
    // Runs only on schema 1 data that has a settings object and lacks the migration marker.
    if (root.optInt("schema") != 1 || root.optJSONObject("settings") == null ||
        root.optInt(KEY) == VERSION) return false;
    List<JSONObject> foods = new ArrayList<>();
    appendFoods(foods, root.optJSONArray("customFoods"), false);
    appendFoods(foods, root.optJSONArray("foodFavorites"), false);
    appendFoods(foods, root.optJSONArray("meals"), true);
    // Keyed by photo, so a photo shared by several foods is compressed once; an empty value means
    // the original is kept.
    Map<String, String> compressed = new LinkedHashMap<>();
    for (JSONObject food : foods) {
      String image = food.optString("image");
      if (isLegacyPhoto(image)) compressed.putIfAbsent(image, "");
    }
    if (compressed.isEmpty()) return false;
    for (Map.Entry<String, String> item : compressed.entrySet()) {
      if (!active.getAsBoolean()) return false;
      String source = item.getKey();
      try {
        String output = encoder.compress(source);
        if (output.startsWith(WEBP) &&
            output.length() <= Math.min(source.length() * 0.9, source.length() - 1024)) {
          item.setValue(output);
        }
      } catch (Exception ignored) {
        // Photos that fail to recompress are left unchanged.
      }
    }
    // Checked again so a cancel during the last photo still leaves every `image` field unchanged.
    if (!active.getAsBoolean()) return false;
    for (JSONObject food : foods) {
      String replacement = compressed.get(food.optString("image"));
      if (replacement != null && !replacement.isEmpty()) food.put("image", replacement);
    }
    // The marker is written even when every photo failed, so those photos are not retried on later
    // runs.
    root.put(KEY, VERSION);
    return true;
  }

  private static boolean isLegacyPhoto(String image) {
    // Legacy means over 1024 chars and a JPEG or PNG data URL, or a WebP data URL whose payload
    // exceeds 240 KiB of base64 text.
    return image.length() > 1024 && (image.startsWith("data:image/jpeg;base64,") ||
        image.startsWith("data:image/png;base64,") ||
        image.startsWith(WEBP) && image.length() > WEBP.length() + 240 * 1024);
  }

  private static void appendFoods(List<JSONObject> output, JSONArray source, boolean meal) {
    if (source == null) return;
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.optJSONObject(index);
      // Meals contribute their nested `food` object; non-object entries and meals without one are
      // skipped.
      JSONObject food = item == null ? null : meal ? item.optJSONObject("food") : item;
      if (food != null) output.add(food);
    }
  }
}
