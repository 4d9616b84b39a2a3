package mojo;

/**
 * Growable run of chars. Fonts read chars and length directly, so text can be measured and drawn
 * without making a String.
 */
public final class TextBuffer {

  char[] chars;
  int length;

  public TextBuffer() {
    this(16);
  }

  public TextBuffer(int capacity) {
    chars = new char[capacity];
  }

  private void ensureRoom(int count) {
    if(length + count > chars.length) {
      char[] larger = new char[Math.max(chars.length * 2, length + count)];
      Platform.copyChars(chars, 0, larger, 0, length);
      chars = larger;
    }
  }

  /**
   * Returns this buffer so appends can be chained.
   */
  public TextBuffer append(String text) {
    appendRange(text, 0, text.length());
    return this;
  }

  public void appendChar(char c) {
    ensureRoom(1);
    chars[length++] = c;
  }

  /**
   * Appends text's chars from start up to, not including, end.
   */
  public void appendRange(String text, int start, int end) {
    ensureRoom(end - start);
    text.getChars(start, end, chars, length);
    length += end - start;
  }

  /**
   * Appends value in decimal, with pad chars before it up to width chars: (42, '0', 6) gives
   * "000042".
   */
  public void appendPadded(int value, char pad, int width) {
    String digits = Integer.toString(value);
    for(int i = digits.length(); i < width; i++) appendChar(pad);
    append(digits);
  }

  public void clear() {
    length = 0;
  }

  @Override
  public String toString() {
    return new String(chars, 0, length);
  }
}
