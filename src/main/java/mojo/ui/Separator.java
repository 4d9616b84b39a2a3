package mojo.ui;

import mojo.Renderer;

/**
 * A line one pixel high across the width it is given.
 */
public final class Separator extends Widget {

  private int color;

  public void setColor(int argb) {
    color = argb;
  }

  @Override
  int contentHeight() {
    return 1;
  }

  @Override
  public void paint() {
    Renderer renderer = Renderer.instance;
    renderer.setColor(color);
    renderer.fillRect(bounds.x, bounds.y, bounds.width, 1);
  }
}
