package mojo.util;

import android.util.Base64;

/**
 * Bytes kept as text in the preferences are Base64.
 */
public final class StringCodec {

  public static byte[] decode(String text) {
    return Base64.decode(text, Base64.DEFAULT);
  }
}
