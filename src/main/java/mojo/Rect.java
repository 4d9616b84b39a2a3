package mojo;

/**
 * A rectangle in screen pixels: the top-left corner and the size.
 */
public final class Rect {

  public int x;
  public int y;
  public int width;
  public int height;

  public Rect() {
  }

  public Rect(int x, int y, int width, int height) {
    set(x, y, width, height);
  }

  public void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public boolean contains(int pointX, int pointY) {
    return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
  }
}
