/*
 * Copies a file from the app's cache directory into storage the user can see, then deletes the
 * cached copy. On Android Q and later, save adds a Downloads entry through MediaStore, fills it
 * with copy, and clears its pending flag. Earlier versions open a document-creation picker, and
 * selected copies into the location the user picks. Both paths check the source with source(),
 * take the name and type from name() and type(), and remove a partly written target on failure.
 */
package iq.hekal.wizari;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "HaikalDownloads")
public class HaikalDownloadsPlugin extends Plugin {
  // Only regular files inside the app's cache directory may be saved.
  private File source(PluginCall call) throws IOException {
    // A missing uri becomes an empty string, which has no scheme and is rejected on the next line.
    Uri uri = Uri.parse(call.getString("uri", ""));
    if (!"file".equals(uri.getScheme())) throw new IOException("Invalid file");
    // Canonicalizing resolves ".." and symlinks before the prefix check, so a path like
    // cache/../files/x is rejected.
    File source = new File(uri.getPath()).getCanonicalFile();
    // The trailing separator stops a sibling directory such as cache2 from matching the prefix.
    String root = getContext().getCacheDir().getCanonicalPath() + File.separator;
    if (!source.getPath().startsWith(root) || !source.isFile()) {
      throw new IOException("Invalid cache file");
    }
    return source;
  }

  private String name(PluginCall call) {
    String fallback = "\u0645\u0644\u0641.pdf";
    // Backslashes, slashes and control characters become underscores so the name cannot add path
    // segments, e.g. "a/b.pdf" becomes "a_b.pdf".
    return call.getString("name", fallback).replaceAll("[\\\\/\\x00-\\x1f]", "_");
  }

  private String type(PluginCall call) {
    // Any value other than exactly image/png, including a missing mime, is saved as PDF.
    return "image/png".equals(call.getString("mime")) ? "image/png" : "application/pdf";
  }

  private void copy(File source, Uri target) throws IOException {
    try (
      InputStream input = new FileInputStream(source);
      OutputStream output = getContext().getContentResolver().openOutputStream(target)
    ) {
      // openOutputStream can return null, and this is turned into an exception so the caller's
      // cleanup runs.
      if (output == null) throw new IOException();
      byte[] data = new byte[65536];
      int size;
      while ((size = input.read(data)) != -1) output.write(data, 0, size);
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    // Before Q the user picks the target, and the result is delivered to the callback whose name
    // matches "selected".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      startActivityForResult(
        call,
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(type(call))
          .putExtra(Intent.EXTRA_TITLE, name(call)),
        "selected"
      );
      return;
    }

    execute(() -> {
      Uri target = null;
      try {
        File source = source(call);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name(call));
        values.put(MediaStore.Downloads.MIME_TYPE, type(call));
        values.put(
          MediaStore.Downloads.RELATIVE_PATH,
          Environment.DIRECTORY_DOWNLOADS + "/\u0647\u064a\u0643\u0644 \u0627\u0644\u0648\u0632\u0627\u0631\u064a"
        );
        // The pending flag keeps the entry hidden from other apps until the copy finishes and the
        // update below clears it.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        target = getContext()
          .getContentResolver()
          .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException();
        copy(source, target);
        values.clear();
        values.put(MediaStore.Downloads.IS_PENDING, 0);
        getContext().getContentResolver().update(target, values, null, null);
        source.delete();
        call.resolve();
      } catch (Exception error) {
        // target is non-null only once the insert has succeeded, so only an entry this call
        // created is deleted.
        if (target != null) {
          getContext().getContentResolver().delete(target, null, null);
        }
        call.reject("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0645\u0644\u0641", error);
      }
    });
  }

  @ActivityCallback
  private void selected(PluginCall call, ActivityResult result) {
    // The saved call can be null if it was not kept across the activity result, so there is
    // nothing to resolve.
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062d\u0641\u0638");
      return;
    }
    execute(() -> {
      try {
        File source = source(call);
        copy(source, result.getData().getData());
        source.delete();
        call.resolve();
      } catch (Exception error) {
        // The picker has already created an empty document, so it is removed, and a failed removal
        // is ignored because the rejection follows anyway.
        try {
          DocumentsContract.deleteDocument(getContext().getContentResolver(), result.getData().getData());
        } catch (Exception ignored) {
        }
        call.reject("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0645\u0644\u0641", error);
      }
    });
  }
}
