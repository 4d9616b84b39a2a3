package mojo.util;

public final class Strings {

  /**
   * Replaces every occurrence of target, taken literally and not as a pattern.
   */
  public static String replace(String text, String target, String replacement) {
    return text.replace(target, replacement);
  }

  /**
   * True for null, for the empty string and for a string of spaces and control chars only.
   */
  public static boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }
}
