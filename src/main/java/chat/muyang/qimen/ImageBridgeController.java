/*
 * Bridges a page on one of the trusted hosts to native image sharing and saving. The injected
 * asset script carries a per-navigation nonce, and the page calls NativeInterface with that nonce,
 * a request id and a data URL. submit checks the call on the UI thread and keeps at most one
 * active Request. It parses the payload on the single-thread io executor, then routes it to share,
 * saveGallery (Android Q and later) or saveDocument, whose file is written in the savePicker
 * callback. Results pass through finish, which clears active on the UI thread and lets deliver
 * post them back to the page.
 */
package chat.muyang.qimen;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ImageBridgeController {
  private final MainActivity activity;
  private final WebView web;
  private final ActivityResultLauncher<Intent> savePicker;
  /**
   * A single thread, so parsing and file writes stay off the UI thread and run one at a time in
   * submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * The request in progress; while it is non-null, new submits are refused, and only finish clears
   * it, on the UI thread.
   */
  private Request active;
  /**
   * The value the injected script must echo back on every call; allowed compares against it.
   */
  private String nonce = UUID.randomUUID().toString();
  /**
   * The nonce already written into a script for the current page, so install injects at most once
   * per nonce.
   */
  private String installedNonce = "";
  /**
   * Set only by destroy; install and allowed both refuse work once it is true.
   */
  private boolean destroyed;

  ImageBridgeController(MainActivity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    // saveDocument only launches the picker, so this callback finds the payload through active; a
    // cancelled or empty result ends the request as "cancelled" with no message.
    savePicker =
        activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
              Request request = active;
              // Results arriving while nothing is pending, or while a share is pending, are
              // ignored.
              if (request == null || !request.action.equals("save")) return;
              if (result.getResultCode() != Activity.RESULT_OK
                  || result.getData() == null
                  || result.getData().getData() == null) {
                finish(request, false, "cancelled", null);
                return;
              }
              Uri output = result.getData().getData();
              // The write to the chosen document runs on io so the UI thread does not block on the
              // document provider.
              io.execute(
                  () -> {
                    try (OutputStream stream =
                        activity.getContentResolver().openOutputStream(output, "w")) {
                      if (stream == null) throw new IllegalStateException("output");
                      stream.write(request.payload.bytes);
                      stream.flush();
                      finish(request, true, "saved", null);
                    } catch (Exception e) {
                      finish(request, false, "error", "图片未能保存，请选择其他位置重试。");
                    }
                  });
            });
    // Page scripts reach NativeInterface under this name; every method there still checks the
    // nonce and page URL before acting.
    web.addJavascriptInterface(new NativeInterface(), "__QimenImageNative");
  }

  static boolean trusted(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    return "https".equalsIgnoreCase(uri.getScheme())
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && ("portal.example".equalsIgnoreCase(uri.getHost())
            || "assistant.example".equalsIgnoreCase(uri.getHost()));
  }

  /**
   * A new nonce makes calls from the old page's script fail allowed, and clearing installedNonce
   * lets install inject again.
   */
  void navigationStarted() {
    nonce = UUID.randomUUID().toString();
    installedNonce = "";
  }

  void install(String url) {
    // Both the given URL and the WebView's current URL must be trusted; a matching installedNonce
    // means this nonce's script is already in the page.
    if (destroyed || !trusted(url) || !trusted(web.getUrl()) || nonce.equals(installedNonce)) return;
    try (InputStream input = activity.getAssets().open("qimen-images.js");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      String script =
          new String(output.toByteArray(), StandardCharsets.UTF_8)
              .replace("__QIMEN_NONCE__", JSONObject.quote(nonce));
      // Recorded before evaluation so a repeated install call for the same page does not inject
      // twice.
      installedNonce = nonce;
      web.evaluateJavascript(script, null);
    } catch (Exception ignored) {
      // The page then runs without the image bridge.
    }
  }

  /**
   * Returns false only for URLs that are not blob: or data:image/, leaving them to other download
   * handling; claimed URLs on an untrusted page are dropped silently.
   */
  boolean download(String url, String contentDisposition, String mimeType) {
    if (url == null || !(url.startsWith("blob:") || url.startsWith("data:image/"))) return false;
    if (!trusted(web.getUrl())) return true;
    // A fixed URL stands in for the blob or data URL when guessing the file name.
    String name =
        URLUtil.guessFileName("https://portal.example/image", contentDisposition, mimeType);
    // Hands the download to the injected script's legacy saver, if it exists, with both values
    // JSON-quoted; any rejection other than AbortError shows an alert.
    String code =
        "(function(){"
            + "if(window.QimenImages&&window.QimenImages.__saveLegacyDownload)"
            + "window.QimenImages.__saveLegacyDownload("
            + JSONObject.quote(url)
            + ","
            + JSONObject.quote(name)
            + ").catch(function(e){if(e.name!=='AbortError')alert(e.message||'图片保存未完成。');});"
            + "})();";
    web.evaluateJavascript(code, null);
    return true;
  }

  /**
   * The gate checked before work starts and again before any reply: the controller and activity
   * must be alive, the nonce must be current and the WebView must still show a trusted page.
   */
  private boolean allowed(String value) {
    return !destroyed
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && nonce.equals(value)
        && trusted(web.getUrl());
  }

  /**
   * Called from the JavaScript bridge thread, so it moves to the UI thread before reading or
   * setting active.
   */
  private void submit(
      String scriptNonce, String id, String action, String dataUrl, String name) {
    activity.runOnUiThread(
        () -> {
          // Ids must be 1 to 96 characters from letters, digits and _ . : -; failing calls get no
          // reply at all.
          if (!allowed(scriptNonce) || id == null || !id.matches("[A-Za-z0-9_.:-]{1,96}")) {
            return;
          }
          Request request = new Request(scriptNonce, id, action);
          // A second request gets an immediate error through deliver without replacing the active
          // one.
          if (active != null) {
            deliver(request, false, "error", "正在处理上一张图片，请稍后再试。");
            return;
          }
          active = request;
          // Parsing runs on io; routing then returns to the UI thread and rechecks allowed, since
          // the page may have navigated in the meantime.
          io.execute(
              () -> {
                try {
                  request.payload = ImagePayload.parse(dataUrl, name);
                  activity.runOnUiThread(
                      () -> {
                        if (!allowed(request.nonce)) {
                          finish(request, false, "cancelled", null);
                        } else if (action.equals("share")) {
                          share(request);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                          saveGallery(request);
                        } else {
                          saveDocument(request);
                        }
                      });
                } catch (Exception e) {
                  // IllegalArgumentException messages from ImagePayload.parse are user-facing and
                  // passed through; any other failure gets a generic message.
                  finish(
                      request,
                      false,
                      "error",
                      e instanceof IllegalArgumentException
                          ? e.getMessage()
                          : "图片读取失败，请重试。");
                }
              });
        });
  }

  /**
   * Writes the bytes to a cache subdirectory, exposes the file through the FileProvider authority
   * packageName + ".imageprovider", and opens a share chooser.
   */
  private void share(Request request) {
    io.execute(
        () -> {
          Uri shared;
          try {
            File directory = new File(activity.getCacheDir(), "shared_images");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("cache");
            File[] old = directory.listFiles();
            // Each share first deletes earlier share files older than 24 hours (86,400,000 ms);
            // delete results are ignored.
            if (old != null) {
              for (File file : old) {
                if (file.isFile()
                    && file.getName().startsWith("qimen-image-")
                    && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1000L) {
                  //noinspection ResultOfMethodCallIgnored
                  file.delete();
                }
              }
            }
            // The suffix is taken from the last dot of the payload name, which parse always ends
            // with .png, .jpg or .webp; the random UUID keeps file names distinct.
            File file =
                new File(
                    directory,
                    "qimen-image-"
                        + UUID.randomUUID()
                        + request.payload.name.substring(request.payload.name.lastIndexOf('.')));
            try (FileOutputStream output = new FileOutputStream(file)) {
              output.write(request.payload.bytes);
            }
            shared =
                FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".imageprovider", file);
          } catch (Exception e) {
            finish(request, false, "error", "图片分享未能打开，请重试。");
            return;
          }
          activity.runOnUiThread(
              () -> {
                // Rechecked on the UI thread because the page may have changed while the file was
                // written; the file then stays in the cache until a later share prunes it.
                if (!allowed(request.nonce)) {
                  finish(request, false, "cancelled", null);
                  return;
                }
                try {
                  Intent send =
                      new Intent(Intent.ACTION_SEND)
                          .setType(request.payload.mime)
                          .putExtra(Intent.EXTRA_STREAM, shared)
                          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  // The URI is attached both as the stream extra and as ClipData, and the chooser
                  // gets the same ClipData and read flag so the grant reaches the chosen app.
                  send.setClipData(ClipData.newRawUri(request.payload.name, shared));
                  Intent chooser =
                      Intent.createChooser(send, "分享图片")
                          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  chooser.setClipData(send.getClipData());
                  activity.startActivity(chooser);
                  // "opened" means only that the chooser was started.
                  finish(request, true, "opened", null);
                } catch (Exception e) {
                  finish(request, false, "error", "没有可接收图片的应用，请改用保存图片。");
                }
              });
        });
  }

  /**
   * Inserts a pending MediaStore entry under Pictures/修行伴侣, writes the bytes, then clears
   * IS_PENDING to publish it; on any failure the inserted row is deleted.
   */
  private void saveGallery(Request request) {
    io.execute(
        () -> {
          Uri item = null;
          try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, request.payload.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, request.payload.mime);
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/修行伴侣");
            // IS_PENDING 1 keeps the entry hidden from other apps until the update below sets it
            // to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            item =
                activity
                    .getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IllegalStateException("insert");
            try (OutputStream stream = activity.getContentResolver().openOutputStream(item, "w")) {
              if (stream == null) throw new IllegalStateException("output");
              stream.write(request.payload.bytes);
              stream.flush();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update count below 1 counts as failure, so the catch block removes the row.
            if (activity.getContentResolver().update(item, done, null, null) < 1) {
              throw new IllegalStateException("publish");
            }
            finish(request, true, "saved", null);
          } catch (Exception e) {
            if (item != null) {
              try {
                activity.getContentResolver().delete(item, null, null);
              } catch (Exception ignored) {
                // Cleanup is best effort.
              }
            }
            finish(request, false, "error", "图片未能写入相册，请重试。");
          }
        });
  }

  /**
   * Runs on the UI thread and only launches the system document picker; the savePicker callback
   * writes the bytes while active still holds this request.
   */
  private void saveDocument(Request request) {
    try {
      savePicker.launch(
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(request.payload.mime)
              .putExtra(Intent.EXTRA_TITLE, request.payload.name));
    } catch (Exception e) {
      // A launch failure, such as no app handling the document request, ends the request with an
      // error.
      finish(request, false, "error", "没有可保存图片的系统应用。");
    }
  }

  /**
   * Callable from any thread; posting to the UI thread orders it with submit. active is cleared
   * only if it still holds this request, so a late finish cannot release a newer one.
   */
  private void finish(Request request, boolean success, String status, String error) {
    activity.runOnUiThread(
        () -> {
          if (active == request) active = null;
          deliver(request, success, status, error);
        });
  }

  /**
   * Drops the result silently once allowed fails. Otherwise it reaches the page both as a
   * qimen:image-result event and as a call to __qimenImageResult, if that is defined.
   */
  private void deliver(Request request, boolean success, String status, String error) {
    if (!allowed(request.nonce)) return;
    try {
      JSONObject result = new JSONObject();
      result.put("requestId", request.id);
      result.put("action", request.action);
      result.put("ok", success);
      result.put("status", status);
      if (error != null) result.put("error", error);
      web.evaluateJavascript(
          "(function(){var r="
              + result
              + ";"
              + "window.dispatchEvent(new CustomEvent('qimen:image-result',{detail:r}));"
              + "if(typeof window.__qimenImageResult==='function')window.__qimenImageResult(r.requestId,r);"
              + "})();",
          null);
      // A successful save gets a version-specific toast matching the gallery or document path;
      // other results show only their error text, so cancellations stay silent.
      if (success && status.equals("saved")) {
        Toast.makeText(
                activity,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "已保存到相册。" : "图片已保存。",
                Toast.LENGTH_LONG)
            .show();
      } else if (error != null) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
      }
    } catch (Exception ignored) {
      // Result delivery is best effort.
    }
  }

  /**
   * After this, allowed always fails, so pending work ends without replying; shutdown stops new
   * tasks from being accepted while queued ones still run.
   */
  void destroy() {
    destroyed = true;
    nonce = "";
    web.removeJavascriptInterface("__QimenImageNative");
    io.shutdown();
  }

  /**
   * Page script calls these methods on a WebView background thread; each one hands off to submit
   * or runOnUiThread.
   */
  public final class NativeInterface {
    @JavascriptInterface
    public void shareImage(String requestNonce, String requestId, String dataUrl, String fileName) {
      submit(requestNonce, requestId, "share", dataUrl, fileName);
    }

    @JavascriptInterface
    public void saveImage(String requestNonce, String requestId, String dataUrl, String fileName) {
      submit(requestNonce, requestId, "save", dataUrl, fileName);
    }

    @JavascriptInterface
    public void reportError(String requestNonce, String message) {
      activity.runOnUiThread(
          () -> {
            if (!allowed(requestNonce)) return;
            Toast.makeText(
                    activity,
                    message == null ? "图片操作未完成。" : message.substring(0, Math.min(message.length(), 120)),
                    Toast.LENGTH_LONG)
                .show();
          });
    }
  }

  /**
   * One share or save request; the payload is set on io after parsing and is read later by the
   * share and save paths.
   */
  private static final class Request {
    final String nonce;
    final String id;
    final String action;
    ImagePayload payload;

    Request(String nonce, String id, String action) {
      this.nonce = nonce;
      this.id = id;
      this.action = action;
    }
  }
}
