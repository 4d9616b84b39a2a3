/*
 * Reports a fixed content size and paints nothing, so a layout reserves that much room for it.
 */
package mojo.ui;

/**
 * Empty space of a fixed size.
 */
public final class Gap extends Widget {

  private final int width;
  private final int height;

  public Gap(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  int contentWidth() {
    return width;
  }

  @Override
  int contentHeight() {
    return height;
  }
}
