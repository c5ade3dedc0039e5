package chat.muyang.qimen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

/**
 * Shows the portal page in a WebView and hands its navigation and downloads to the image bridge.
 */
public class MainActivity extends ComponentActivity {
  private ImageBridgeController images;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    setContentView(web);
    images = new ImageBridgeController(this, web);
    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            images.navigationStarted();
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            images.install(url);
          }
        });
    web.setDownloadListener(
        (url, userAgent, contentDisposition, mimeType, contentLength) -> {
          // Downloads the bridge does not take go to the system.
          if (!images.download(url, contentDisposition, mimeType)) {
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
              // No app can open it.
            }
          }
        });
    web.loadUrl("https://portal.example/");
  }

  @Override
  protected void onDestroy() {
    images.destroy();
    super.onDestroy();
  }
}
