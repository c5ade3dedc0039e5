/*
 * Checks how ImagePayload.parse turns a data URL and a suggested file name into a checked image
 * with a safe name, relying on MainActivityTest.png for real encoded images. Each rejected input
 * must fail with IllegalArgumentException carrying one exact user-facing message.
 */
package chat.muyang.qimen;

import static chat.muyang.qimen.MainActivityTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePayloadTest {
  /**
   * Asserts both the exception type and its exact message, so changing any message wording in
   * ImagePayload breaks these tests.
   */
  private static void refused(String message, String dataUrl) {
    assertEquals(
        message,
        assertThrows(IllegalArgumentException.class, () -> ImagePayload.parse(dataUrl, "a"))
            .getMessage());
  }

  @Test
  public void refusesWhatIsNotASmallPngJpegOrWebp() throws Exception {
    refused("图片超过16MB。", null);
    // Spaces padding the header before the comma are enough to reject the header itself.
    refused("图片格式不受支持。", "data:image/png;base64" + " ".repeat(30) + ",AAAA");
    refused("仅支持PNG、JPEG或WebP图片。", "data:image/gif;base64,R0lGODlh");
    refused("图片数据不完整。", "data:image/png;base64,iVBORw0KGgo");
    refused("图片数据不完整。", "data:image/png;base64,iVBO\nRw0K");
    refused("图片超过16MB或为空。", "data:image/png;base64,");
    // Real PNG bytes under a JPEG type must fail the content check.
    refused("图片内容与格式不符。", png(1, 1).replace("image/png", "image/jpeg"));
    refused("图片内容与格式不符。", "data:image/webp;base64,UklGRgAAAABXRUJR");
    // A width of 16,385 pixels is refused even with a height of one.
    refused("图片尺寸无效或过大。", png(16_385, 1));
  }

  @Test
  public void namesAreCleanedAndGetTheExtensionOfTheType() throws Exception {
    String image = png(1, 1);
    // Everything up to the last slash or backslash is dropped, ':' and '?' become '_', and the
    // given extension is replaced by the one for the parsed type.
    assertEquals("a_b_.png", ImagePayload.parse(image, "..\\x/a:b?.JPEG").name);
    assertEquals("photo.webp.png", ImagePayload.parse(image, "photo.webp.png").name);
    assertEquals("修行伴侣.png", ImagePayload.parse(image, null).name);
    // A null name and one that reduces to ".." both fall back to the same default name.
    assertEquals("修行伴侣.png", ImagePayload.parse(image, "dir/..").name);
    // An 80-character base is cut to 72 before ".png" is added.
    assertEquals("x".repeat(72) + ".png", ImagePayload.parse(image, "x".repeat(80)).name);
    assertEquals("image/png", ImagePayload.parse(image, "a").mime);
  }
}
