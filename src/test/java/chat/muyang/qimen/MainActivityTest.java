/*
 * Drives MainActivity under Robolectric and talks to the JavaScript bridge directly, as page
 * script would. Each test starts the activity, takes the WebView as the first child of the content
 * view, fetches the interface registered as "__QimenImageNative" and performs a trusted load to
 * capture the nonce the installed script carries. Requests are made through the bridge with that
 * nonce; replies are read as the last JavaScript the WebView evaluated, while await pumps the main
 * looper until the background work has posted its reply.
 */
package chat.muyang.qimen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Exact busy reply sent while an earlier request is still running.
   */
  private static final String BUSY = "正在处理上一张图片，请稍后再试。";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadowWeb;
  private ImageBridgeController.NativeInterface bridge;
  private String nonce;

  @Before
  public void start() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadowWeb = shadowOf(web);
    bridge =
        (ImageBridgeController.NativeInterface)
            shadowWeb.getJavascriptInterface("__QimenImageNative");
    load();
  }

  /** Loads the portal again with page-load callbacks and reads the nonce from the script. */
  private void load() throws Exception {
    // Makes the shadow fire onPageStarted and onPageFinished on the next loadUrl, so the
    // controller resets and reinstalls its script.
    shadowWeb.performSuccessfulPageLoadClientCallbacks();
    web.loadUrl("https://portal.example/");
    idle();
    // The placeholder is replaced by JSONObject.quote(nonce), so at points to the opening quote
    // and the 36 characters after it are the nonce; this holds only while the placeholder is the
    // first dynamic part of the script.
    int at = asset().indexOf("__QIMEN_NONCE__");
    nonce = shadowWeb.getLastEvaluatedJavascript().substring(at + 1, at + 37);
  }

  private static String asset() throws Exception {
    return Files.readString(Path.of("src/main/assets/qimen-images.js"));
  }

  static String png(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }

  private static byte[] bytes(String dataUrl) {
    // Decodes only what follows the first comma, giving the raw image bytes the app should write
    // or share.
    return Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
  }

  private String last() {
    // String.valueOf turns a missing evaluation into "null", so contains checks never throw.
    return String.valueOf(shadowWeb.getLastEvaluatedJavascript());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the io thread and the UI thread run until done holds, for at most 10 s. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // 1000 tries of 10 ms gives the 10-second cap.
    for (int i = 0; i < 1000; i++) {
      idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  @Test
  public void startShowsPortalAndInstallsScriptOncePerTrustedLoad() throws Exception {
    assertEquals("https://portal.example/", shadowWeb.getLastLoadedUrl());
    assertNotNull(bridge);
    // The evaluated script must be the asset with only the placeholder replaced.
    assertEquals(asset().replace("__QIMEN_NONCE__", JSONObject.quote(nonce)), last());
    web.evaluateJavascript("marker", null);
    // A finish event with no new page start must not evaluate the script again, so the marker
    // stays last.
    shadowWeb.getWebViewClient().onPageFinished(web, "https://portal.example/");
    assertEquals("marker", last());
    // An untrusted host gets no script.
    web.loadUrl("https://other.example/");
    idle();
    assertEquals("marker", last());

    controller.pause().stop().destroy();
    // Destroying the activity removes the interface, and a call made on the bridge object kept
    // from before must not show a toast.
    assertNull(shadowWeb.getJavascriptInterface("__QimenImageNative"));
    bridge.reportError(nonce, "late");
    idle();
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareOpensChooserWithProvidedImage() throws Exception {
    String image = png(2, 2);
    // The directory part is dropped and ".PNG" is normalised to ".png", as checked on the clip
    // label below.
    bridge.shareImage(nonce, "r1", image, "dir/My pic.PNG");
    await(() -> last().contains("\"requestId\":\"r1\""));
    assertTrue(last().contains("\"ok\":true,\"status\":\"opened\""));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    assertEquals("My pic.png", send.getClipData().getDescription().getLabel());
    Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared stream must come from the app's own content provider and return exactly the
    // decoded bytes.
    assertTrue(shared.toString().startsWith("content://chat.muyang.qimen.imageprovider/"));
    try (InputStream input = activity.getContentResolver().openInputStream(shared)) {
      assertArrayEquals(bytes(image), input.readAllBytes());
    }
  }

  @Test
  public void saveWritesPublishedGalleryEntry() throws Exception {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    // Robolectric's resolver gives the first insert id 1, so this stream receives the bytes the
    // save writes.
    resolver.registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);
    String image = png(3, 2);
    bridge.saveImage(nonce, "r1", image, "My pic.PNG");
    await(() -> last().contains("\"requestId\":\"r1\""));
    assertTrue(last().contains("\"ok\":true,\"status\":\"saved\""));
    ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("My pic.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // The gallery entry goes into a fixed app folder under Pictures.
    assertEquals("Pictures/修行伴侣", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertArrayEquals(bytes(image), stored.toByteArray());
    ContentValues published = resolver.getUpdateStatements().get(0).getContentValues();
    // The second step of the save clears IS_PENDING so the entry becomes visible.
    assertEquals(0, (int) published.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals("已保存到相册。", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveBeforeAndroid10WritesPickedDocument() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // Forces the pre-Android-10 path; the finally block restores the real value so later tests are
    // unaffected.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      ShadowActivity shadowActivity = shadowOf(activity);
      String image = png(2, 2);
      bridge.saveImage(nonce, "r1", image, "My pic");
      await(() -> shadowActivity.peekNextStartedActivityForResult() != null);
      Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
      // A name without an extension gets the one for its type.
      assertEquals("My pic.png", pick.getStringExtra(Intent.EXTRA_TITLE));
      File picked = new File(activity.getCacheDir(), "picked.png");
      // Answers the document picker with a file URI in the cache directory, which the app then
      // writes to.
      shadowActivity.receiveResult(
          pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
      await(() -> last().contains("\"requestId\":\"r1\""));
      assertTrue(last().contains("\"ok\":true,\"status\":\"saved\""));
      assertArrayEquals(bytes(image), Files.readAllBytes(picked.toPath()));
      assertEquals("图片已保存。", ShadowToast.getTextOfLatestToast());

      // A second request shows the bridge was freed after the first, and that a cancelled picker
      // is reported as not ok.
      bridge.saveImage(nonce, "r2", image, "My pic");
      await(() -> shadowActivity.peekNextStartedActivityForResult() != null);
      shadowActivity.receiveResult(
          shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      await(() -> last().contains("\"requestId\":\"r2\""));
      assertTrue(last().contains("\"ok\":false,\"status\":\"cancelled\""));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void imageDownloadsGoToPageScriptOnTrustedPagesOnly() {
    DownloadListener downloads = shadowWeb.getDownloadListener();
    // An image download on a trusted page is handed back to page script with its URL and the file
    // name taken from the Content-Disposition header.
    downloads.onDownloadStart(
        "blob:https://portal.example/1", "", "attachment; filename=\"pic.png\"", "image/png", 3);
    String call = "__saveLegacyDownload(" + JSONObject.quote("blob:https://portal.example/1");
    assertTrue(last().contains(call + ",\"pic.png\")"));

    // A non-image download falls through to an ACTION_VIEW intent.
    downloads.onDownloadStart("https://portal.example/a.pdf", "", null, "application/pdf", 3);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://portal.example/a.pdf", view.getDataString());

    web.loadUrl("https://other.example/");
    web.evaluateJavascript("marker", null);
    // On an untrusted page an image download neither runs script nor starts an activity.
    downloads.onDownloadStart("data:image/png;base64,AAAA", "", null, "image/png", 3);
    assertEquals("marker", last());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void reportErrorShowsAtMost120Characters() {
    // 130 characters are cut to the first 120.
    bridge.reportError(nonce, "错".repeat(130));
    idle();
    assertEquals("错".repeat(120), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void oneRequestAtATimeAndResultsAfterNavigationAreDropped() throws Exception {
    String image = png(2, 2);
    web.evaluateJavascript("marker", null);
    // A request id with a space and '!' is dropped with no reply at all.
    bridge.shareImage(nonce, "bad id!", image, "a");
    assertEquals("marker", last());
    bridge.shareImage(nonce, "r1", image, "a");
    // r1 is still running, so r2 is answered at once with the busy message.
    bridge.saveImage(nonce, "r2", image, "b");
    assertTrue(last().contains("\"requestId\":\"r2\""));
    assertTrue(last().contains(BUSY));

    String old = nonce;
    // Reloading gives a new nonce, after which the old one is ignored.
    load();
    bridge.reportError(old, "stale");
    idle();
    assertNotEquals("stale", ShadowToast.getTextOfLatestToast());
    // r1 finishes after the navigation: it frees the bridge but delivers nothing.
    await(
        () -> {
          web.evaluateJavascript("marker", null);
          idle();
          bridge.saveImage(nonce, "r3", image, "c");
          return !last().contains(BUSY);
        });
    // The marker is still last: r1 delivered nothing after the navigation, and r3 has not replied
    // yet.
    assertEquals("marker", last());
    await(() -> last().contains("\"requestId\":\"r3\""));
  }

  @Test
  public void onlyHttpsOnListedHostsIsTrusted() {
    // Only https on a listed host is trusted; the host is matched case-insensitively and the
    // default port 443 may be written out.
    assertTrue(ImageBridgeController.trusted("https://portal.example/a?b=c"));
    assertTrue(ImageBridgeController.trusted("https://ASSISTANT.example:443/"));
    assertFalse(ImageBridgeController.trusted(null));
    assertFalse(ImageBridgeController.trusted("http://portal.example/"));
    // User info, any other port and a longer host ending are each enough to fail.
    assertFalse(ImageBridgeController.trusted("https://user@portal.example/"));
    assertFalse(ImageBridgeController.trusted("https://portal.example:8443/"));
    assertFalse(ImageBridgeController.trusted("https://portal.example.other/"));
  }
}
