package iq.hekal.wizari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String FAILED = "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0645\u0644\u0641";
  private static final byte[] DATA = {'%', 'P', 'D', 'F', 0, -1};

  private MainActivity activity;
  private ShadowWebView webView;
  private ShadowContentResolver resolver;
  private File file;

  @Before
  public void start() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = shadowOf(activity.getBridge().getWebView());
    resolver = shadowOf(activity.getContentResolver());
    file = new File(activity.getCacheDir(), "a.pdf");
    Files.write(file.toPath(), DATA);
  }

  // Posts a save call as the page does and returns what the page is answered.
  private String save(String uri, String name, String mime) throws Exception {
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"1\",\"pluginId\":\"HaikalDownloads\",\"methodName\":\"save\",\"options\":"
        + new org.json.JSONObject().put("uri", uri).putOpt("name", name).putOpt("mime", mime) + "}"
    );
    return answer();
  }

  private String answer() {
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return webView.getLastEvaluatedJavascript();
  }

  @Test
  public void startsBridgeWithPlugin() {
    assertNotNull(activity.getBridge().getPlugin("HaikalDownloads"));
  }

  @Test
  public void savesIntoDownloads() throws Exception {
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), target);
    assertTrue(save(Uri.fromFile(file).toString(), "a/b\\c\u0001.png", "image/png").contains("\"success\":true"));

    ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("a_b_c_.png", values.get(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("image/png", values.get(MediaStore.Downloads.MIME_TYPE));
    assertEquals(
      Environment.DIRECTORY_DOWNLOADS + "/\u0647\u064a\u0643\u0644 \u0627\u0644\u0648\u0632\u0627\u0631\u064a",
      values.get(MediaStore.Downloads.RELATIVE_PATH)
    );
    assertEquals(1, values.get(MediaStore.Downloads.IS_PENDING));
    assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().get(MediaStore.Downloads.IS_PENDING));
    assertArrayEquals(DATA, target.toByteArray());
    assertFalse(file.exists());
  }

  @Test
  public void refusesFilesOutsideCache() throws Exception {
    File sibling = new File(activity.getCacheDir() + "2", "a.pdf");
    sibling.getParentFile().mkdirs();
    Files.write(sibling.toPath(), DATA);
    String cache = Uri.fromFile(activity.getCacheDir()).toString();
    for (String uri : new String[] {"content://x/a.pdf", cache + "/../cache2/a.pdf", Uri.fromFile(sibling).toString(), "", cache + "/b.pdf"}) {
      assertTrue(uri, save(uri, null, null).contains(FAILED));
    }
    assertTrue(resolver.getInsertStatements().isEmpty());
  }

  @Test
  public void dropsEntryWhenWriteFails() throws Exception {
    // No output stream is registered for the new entry, so opening it fails.
    assertTrue(save(Uri.fromFile(file).toString(), null, null).contains(FAILED));
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1", resolver.getDeleteStatements().get(0).getUri().toString());
  }

  // Starts a save below Android 10 and returns the picker that it opened.
  private ShadowActivity.IntentForResult picker() throws Exception {
    save(Uri.fromFile(file).toString(), null, "text/plain");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("application/pdf", picker.intent.getType());
    assertEquals("\u0645\u0644\u0641.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    return picker;
  }

  @Test
  @Config(sdk = 28)
  public void savesThroughPicker() throws Exception {
    Uri picked = Uri.parse("content://picked/a.pdf");
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    resolver.registerOutputStream(picked, target);
    shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertTrue(answer().contains("\"success\":true"));
    assertArrayEquals(DATA, target.toByteArray());
    assertFalse(file.exists());
  }

  @Test
  @Config(sdk = 28)
  public void cancelledPickerKeepsFile() throws Exception {
    shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
    assertTrue(answer().contains("\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062d\u0641\u0638"));
    assertTrue(file.exists());
  }
}
