/*
 * Checks and decodes a base64 image data URL from the page into bytes, a MIME type and a file
 * name. parse checks the string length, the header, the base64 text, the decoded size, the leading
 * bytes for the declared format and the pixel dimensions, in that order. At the first failure it
 * throws IllegalArgumentException with a user-facing message. The given file name is cut to its
 * last path segment with forbidden characters replaced, then always gets the extension of the
 * detected format.
 */
package chat.muyang.qimen;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.Locale;

final class ImagePayload {
  /**
   * Upper bound on decoded bytes: 16 × 1024 × 1024 = 16,777,216.
   */
  static final int MAX_BYTES = 16 * 1024 * 1024;
  final byte[] bytes;
  final String mime;
  final String name;

  private ImagePayload(byte[] bytes, String mime, String name) {
    this.bytes = bytes;
    this.mime = mime;
    this.name = name;
  }

  static ImagePayload parse(String dataUrl, String fileName) {
    // Null and over-long strings are rejected up front, before any substring or regex work.
    if (dataUrl == null || dataUrl.length() > 22369688) {
      throw new IllegalArgumentException("图片超过16MB。");
    }
    int comma = dataUrl.indexOf(',');
    // The accepted headers are at most 22 characters long, so a comma beyond 40 cannot belong to
    // one of them.
    if (comma < 0 || comma > 40) throw new IllegalArgumentException("图片格式不受支持。");
    String header = dataUrl.substring(0, comma).toLowerCase(Locale.ROOT);
    String extension;
    String mime;
    if (header.equals("data:image/png;base64")) {
      extension = ".png";
      mime = "image/png";
    } else if (header.equals("data:image/jpeg;base64")) {
      extension = ".jpg";
      mime = "image/jpeg";
    } else if (header.equals("data:image/webp;base64")) {
      extension = ".webp";
      mime = "image/webp";
    } else {
      throw new IllegalArgumentException("仅支持PNG、JPEG或WebP图片。");
    }
    String body = dataUrl.substring(comma + 1);
    // The base64 text must have a length that is a multiple of 4 and at most two trailing '='; for
    // example, "iVBO" passes and "iVB" fails.
    if ((body.length() % 4) != 0 || !body.matches("[A-Za-z0-9+/]*={0,2}")) {
      throw new IllegalArgumentException("图片数据不完整。");
    }
    byte[] value = Base64.decode(body, Base64.NO_WRAP);
    if (value.length == 0 || value.length > MAX_BYTES) {
      throw new IllegalArgumentException("图片超过16MB或为空。");
    }
    // The leading bytes must match the declared format; the WebP check compares four bytes at the
    // start and four at offset 8, so it needs at least 12 bytes.
    if (!(mime.equals("image/png")
            ? starts(value, 137, 80, 78, 71, 13, 10, 26, 10)
            : mime.equals("image/jpeg")
                ? starts(value, 255, 216, 255)
                : value.length >= 12
                    && starts(value, 82, 73, 70, 70)
                    && value[8] == 87
                    && value[9] == 69
                    && value[10] == 66
                    && value[11] == 80)) {
      throw new IllegalArgumentException("图片内容与格式不符。");
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // A bounds-only decode reads width and height without allocating pixels; unreadable data
    // leaves them non-positive.
    BitmapFactory.decodeByteArray(value, 0, value.length, options);
    // The pixel limit can fail even when each side is allowed: 16,384 × 2,000 = 32,768,000 exceeds
    // 32,000,000.
    if (options.outWidth <= 0
        || options.outHeight <= 0
        || options.outWidth > 16_384
        || options.outHeight > 16_384
        || (long) options.outWidth * options.outHeight > 32_000_000L) {
      throw new IllegalArgumentException("图片尺寸无效或过大。");
    }
    String base = fileName == null ? "修行伴侣" : fileName.replace('\\', '/');
    // Backslashes count as separators, so "C:\pics\a?b.JPG" becomes "a_b.JPG".
    base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").trim();
    // Strips an existing image extension, ignoring case, so the detected one is not doubled; a
    // name ending in .png on JPEG data ends up with .jpg.
    base = base.replaceFirst("(?i)\\.(png|jpe?g|webp)$", "");
    if (base.length() > 72) base = base.substring(0, 72);
    if (base.isEmpty() || base.equals(".") || base.equals("..")) base = "修行伴侣";
    return new ImagePayload(value, mime, base + extension);
  }

  /**
   * Compares unsigned byte values (value[i] & 255) with expected values from 0 to 255.
   */
  private static boolean starts(byte[] value, int... expected) {
    if (value.length < expected.length) return false;
    for (int i = 0; i < expected.length; i++) {
      if ((value[i] & 255) != expected[i]) return false;
    }
    return true;
  }
}
