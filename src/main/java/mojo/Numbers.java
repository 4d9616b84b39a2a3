package mojo;

public final class Numbers {

  /**
   * Appends value in decimal, with a leading '-' when it is negative.
   */
  public static void append(TextBuffer buffer, int value) {
    buffer.append(Integer.toString(value));
  }
}
