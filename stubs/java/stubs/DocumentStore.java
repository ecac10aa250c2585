/*
 * Stand-in for the document and media providers behind the system pickers: a content provider
 * on the host side that serves the files of one folder as content://stubs.documents/<name>,
 * for reading and for writing. A picked document is one put here.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public final class DocumentStore extends ContentProvider {
  public static final String AUTHORITY = "stubs.documents";
  private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "stand-in-documents");

  public static Uri put(String name, byte[] bytes) throws IOException {
    ROOT.mkdirs();
    Files.write(new File(ROOT, name).toPath(), bytes);
    return uri(name);
  }

  public static Uri uri(String name) {
    return Uri.parse("content://" + AUTHORITY + "/" + name);
  }

  public static byte[] read(String name) throws IOException {
    return Files.readAllBytes(new File(ROOT, name).toPath());
  }

  @Override public boolean onCreate() { return ROOT.mkdirs() || ROOT.isDirectory(); }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(ROOT, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return null; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }

  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
}
