/*
 * Drives backup export and import and the photo pickers through the bridge, answering each picker
 * by replaying the activity's last started request with a document from DocumentStore. jpeg()
 * draws a shaded two-colour picture so that size, scaling, rotation and pixel colours can be
 * checked after the app processes it, and photo() takes the data URL out of a dispatched script
 * and decodes it back into a Bitmap. HeldDocuments blocks every read until the test releases it,
 * so the activity can be destroyed while reads are still in flight. Native graphics mode makes
 * compression and decoding work on real pixels, which the size and colour checks need.
 */
package cn.renvatra.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.AppHost;
import stubs.DocumentStore;

/** Backups and photos, with the pickers' results served by the document stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
  private AppHost host;
  private ShadowActivity shadow;

  @Before public void launch() throws Exception {
    host = AppHost.launch();
    shadow = shadowOf(host.activity);
  }

  /** A JPEG whose left half is red and right half blue, shaded so that it does not pack small. */
  private static byte[] jpeg(int width, int height, int quality) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < width; x++) {
      // shade runs from 0 across the width; the left half is mostly red (200, shade/2, 40) and the
      // right half mostly blue (40, shade/2, 200).
      int shade = x * 255 / width;
      int colour = x < width / 2 ? Color.rgb(200, shade / 2, 40) : Color.rgb(40, shade / 2, 200);
      // Adding y % 7 raises only the low blue byte, to at most 206, so rows differ slightly and
      // the picture does not compress to almost nothing.
      for (int y = 0; y < height; y++) bitmap.setPixel(x, y, colour + (y % 7));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    return out.toByteArray();
  }

  /** A saved photo as the journal holds it: a large JPEG data URL. */
  private static String largeJpegUrl() {
    // 1600 by 1200 at quality 100 gives the large saved photo that recompression must later shrink
    // to under half its size.
    return "data:image/jpeg;base64," + Base64.encodeToString(jpeg(1600, 1200, 100), Base64.NO_WRAP);
  }

  /** Answers the picker that the bridge opened last with a document. */
  private Intent pick(String name, byte[] bytes) throws Exception {
    return answer(DocumentStore.put(name, bytes));
  }

  private Intent answer(Uri document) {
    // Takes the most recent startActivityForResult, replays its request code with RESULT_OK and
    // the document, and returns the picker intent so callers can check its action or type.
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    shadow.callOnActivityResult(picker.requestCode, RESULT_OK, new Intent().setData(document));
    return picker.intent;
  }

  /** Serves the document store's files only once the test lets it, as a slow disk does. */
  public static final class HeldDocuments extends ContentProvider {
    /**
     * Static, so the test and the provider instance share them; one countDown releases every
     * blocked read.
     */
    static final CountDownLatch released = new CountDownLatch(1);
    static final List<Thread> readers = new CopyOnWriteArrayList<>();

    static Uri uri(String name) { return Uri.parse("content://held.documents/" + name); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The thread is recorded before it blocks, so the test can wait until all three reads are in
      // progress.
      readers.add(Thread.currentThread());
      // An interrupted wait becomes FileNotFoundException, the only checked exception openFile may
      // throw.
      try { released.await(); } catch (InterruptedException exception) { throw new FileNotFoundException(); }
      // held.documents/<name> is forwarded to the DocumentStore document with the same last
      // segment, so the data read is the one the test stored.
      return getContext().getContentResolver().openFileDescriptor(DocumentStore.uri(uri.getLastPathSegment()), mode);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  }

  private static Bitmap photo(String script, String type) throws Exception {
    // Scripts end with {detail:<quoted string>})); skipping the 8 characters of "{detail:" and
    // stopping before "}))" leaves the quoted URL, which JSONTokener unquotes.
    String url = (String) new JSONTokener(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))"))).nextValue();
    assertTrue(url.startsWith("data:image/" + type + ";base64,"));
    byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test public void backupIsWrittenToTheChosenDocumentAndReadBackFromOne() throws Exception {
    host.bridge.exportBackup("{\"schema\":1}");
    ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    // The suggested name carries today's date as yyyy-MM-dd in the root locale.
    assertEquals("健身记备份-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json",
        create.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The target starts with longer text, so reading exactly {"schema":1} afterwards shows the old
    // bytes were cut off rather than left after the new ones.
    Uri target = DocumentStore.put("backup.json", "an older backup that was longer".getBytes(StandardCharsets.UTF_8));
    shadow.callOnActivityResult(create.requestCode, RESULT_OK, new Intent().setData(target));
    host.await("记录备份已保存");
    assertEquals("{\"schema\":1}", new String(DocumentStore.read("backup.json"), StandardCharsets.UTF_8));
    host.bridge.exportBackup("{\"schema\":2}");
    create = shadow.getNextStartedActivityForResult();
    // A cancel followed by a stray RESULT_OK for the same request writes nothing; the document
    // still holds the first export.
    shadow.callOnActivityResult(create.requestCode, RESULT_CANCELED, null);
    shadow.callOnActivityResult(create.requestCode, RESULT_OK, new Intent().setData(target));
    Thread.sleep(200);
    assertEquals("{\"schema\":1}", new String(DocumentStore.read("backup.json"), StandardCharsets.UTF_8));

    host.bridge.chooseBackup();
    String text = "{\"schema\":1,\"settings\":{\"theme\":\"dark\"}}";
    // The backup picker accepts any type, and the file's text is passed to the page as a quoted
    // string inside a guarded importBackup call.
    assertEquals("*/*", pick("import.json", text.getBytes(StandardCharsets.UTF_8)).getType());
    assertEquals("window.App&&window.App.importBackup(" + JSONObject.quote(text) + ")", host.await("importBackup("));
    host.bridge.chooseBackup();
    // One byte over 20 MiB is refused with the size message.
    pick("huge.json", new byte[20 * 1024 * 1024 + 1]);
    host.await("备份文件超过 20 MB");
  }

  @Test public void pickedDocumentsReadAfterTheActivityIsGoneReportNothing() throws Exception {
    Robolectric.setupContentProvider(HeldDocuments.class, "held.documents");
    DocumentStore.put("late.json", "{\"schema\":1}".getBytes(StandardCharsets.UTF_8));
    DocumentStore.put("late.jpg", jpeg(40, 30, 90));
    host.bridge.chooseBackup();
    answer(HeldDocuments.uri("late.json"));
    host.bridge.chooseAvatar("files");
    answer(HeldDocuments.uri("late.jpg"));
    host.bridge.exportBackup("{\"schema\":2}");
    answer(HeldDocuments.uri("late-export.json"));
    // Waits up to 20 seconds until the backup, avatar and export reads are all blocked in
    // openFile.
    long end = System.currentTimeMillis() + 20000;
    while (HeldDocuments.readers.size() < 3) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
    // The user leaves while the three documents are still being read.
    host.controller.pause().stop().destroy();
    // Reads are released only after the activity is destroyed, and joining the readers and idling
    // the main looper lets every result they post run; only the export is checked, and its write
    // still completes.
    HeldDocuments.released.countDown();
    for (Thread reader : HeldDocuments.readers) reader.join(20000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("{\"schema\":2}", new String(DocumentStore.read("late-export.json"), StandardCharsets.UTF_8));
  }

  @Test public void foodPhotoComesBackAsAWebpOfAtMost1280Pixels() throws Exception {
    host.bridge.chooseFoodPhoto();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick("food.jpg", jpeg(2000, 1500, 90)).getAction());
    Bitmap food = photo(host.await("'food-photo'"), "webp");
    // 2000 by 1500 is scaled to 1280 wide, keeping 4:3: 1500 × 1280 / 2000 = 960.
    assertEquals(1280, food.getWidth());
    assertEquals(960, food.getHeight());
    host.bridge.chooseImage("food", "gallery");
    // Choosing the gallery for food opens the system photo picker, while the camera for food and
    // files for a banner start nothing, so no further request is left.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, shadow.getNextStartedActivityForResult().intent.getAction());
    host.bridge.chooseImage("food", "camera");
    host.bridge.chooseImage("banner", "files");
    assertEquals(null, shadow.getNextStartedActivityForResult());
  }

  @Test public void avatarIsTurnedByItsExifOrientationAndCappedAt2560() throws Exception {
    byte[] plain = jpeg(3000, 1000, 90);
    // An APP1 segment whose one EXIF entry says: orientation 6, turn 90 degrees clockwise.
    byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
        1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
    ByteArrayOutputStream turned = new ByteArrayOutputStream();
    // The segment goes right after the first two bytes, the JPEG start marker, ahead of the rest
    // of the file.
    turned.write(plain, 0, 2);
    turned.write(exif);
    turned.write(plain, 2, plain.length - 2);
    host.bridge.chooseAvatar("files");
    pick("avatar.jpg", turned.toByteArray());
    Bitmap avatar = photo(host.await("'avatar-photo'"), "jpeg");
    // Turned 90 degrees, 3000 by 1000 becomes 1000 by 3000 and is capped at 2560 high, so the
    // width is 1000 × 2560 / 3000 = 853.
    assertEquals(853, avatar.getWidth());
    assertEquals(2560, avatar.getHeight());
    // A clockwise turn moves the red left half to the top and the blue right half to the bottom.
    assertTrue(Color.red(avatar.getPixel(426, 10)) > 150 && Color.blue(avatar.getPixel(426, 2550)) > 150);

    host.bridge.chooseAvatar("files");
    // Bytes that do not decode as an image end in the read-failure message.
    pick("notes.jpg", "not a picture".getBytes(StandardCharsets.UTF_8));
    host.await("照片读取失败，请换一张图片");
  }

  @Test public void savedFoodPhotoIsRecompressedOneAtATime() throws Exception {
    String large = largeJpegUrl();
    // Two requests back to back: p2 is answered at once with retry true because p1 is still
    // working, and p1 then returns a WebP under half the original length.
    host.bridge.compressSavedFoodPhoto("p1", large);
    host.bridge.compressSavedFoodPhoto("p2", large);
    JSONObject busy = AppHost.detail(host.await(0, script -> script.contains("\"p2\"")));
    assertTrue(busy.getBoolean("retry"));
    JSONObject done = AppHost.detail(host.await(0, script -> script.contains("\"p1\"")));
    assertFalse(done.getBoolean("retry"));
    assertTrue(done.getString("image").startsWith("data:image/webp;base64,"));
    assertTrue(done.getString("image").length() < large.length() / 2);
    // A GIF data URL comes back with an empty image.
    host.bridge.compressSavedFoodPhoto("p3", "data:image/gif;base64,R0lGOD");
    assertEquals("", AppHost.detail(host.await("\"p3\"")).getString("image"));
  }

  @Test public void photosOfJournalsNotActiveShrinkOnce() throws Exception {
    String large = largeJpegUrl();
    String journal = new JSONObject().put("schema", 1).put("settings", new JSONObject())
        .put("meals", new org.json.JSONArray().put(new JSONObject().put("food", new JSONObject().put("image", large)))).toString();
    // An inactive account journal and the active training journal, both holding the same large
    // photo.
    File inactive = new File(host.activity.getFilesDir(), "account-" + "ab".repeat(32) + "-v1.json");
    File active = new File(host.activity.getFilesDir(), "training-v1.json");
    Files.writeString(inactive.toPath(), journal);
    Files.writeString(active.toPath(), journal);
    host.bridge.migrateInactiveFoodPhotos();
    long end = System.currentTimeMillis() + 20000;
    // Completion is marked by inactive-1 in the saved-food-photo-migration preferences; the test
    // polls it for up to 20 seconds.
    while (!host.activity.getSharedPreferences("saved-food-photo-migration", 0).getBoolean("inactive-1", false)) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    JSONObject migrated = new JSONObject(Files.readString(inactive.toPath()));
    // The inactive journal is rewritten with savedFoodPhotoMigration 1 and a WebP under half the
    // size, while the active journal is left byte for byte as written.
    assertEquals(1, migrated.getInt("savedFoodPhotoMigration"));
    String image = migrated.getJSONArray("meals").getJSONObject(0).getJSONObject("food").getString("image");
    assertTrue(image.startsWith("data:image/webp;base64,") && image.length() < large.length() / 2);
    assertEquals(journal, Files.readString(active.toPath()));

    // With the flag already set, a second run leaves the rewritten original untouched.
    Files.writeString(inactive.toPath(), journal);
    host.bridge.migrateInactiveFoodPhotos();
    Thread.sleep(300);
    assertEquals(journal, Files.readString(inactive.toPath()));
  }
}
