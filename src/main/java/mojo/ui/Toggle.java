package mojo.ui;

import mojo.Image;

/**
 * An on/off switch drawn as one of two images. A press flips it and sends 1 (on) or 0 (off).
 */
public final class Toggle extends Widget {

  private boolean checked;
  private Image off;
  private Image on;

  public Toggle() {
    setClickable(true);
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public void setImages(Image off, Image on) {
    this.off = off;
    this.on = on;
  }

  @Override
  int contentWidth() {
    return off.getWidth();
  }

  @Override
  int contentHeight() {
    return off.getHeight();
  }

  @Override
  void press(int x, int y) {
    checked = !checked;
    fire(checked ? 1 : 0);
  }

  @Override
  public void paint() {
    Image image = checked ? on : off;
    image.setColor(-1);
    // At the left edge, centred vertically.
    image.draw(bounds.x, bounds.y + bounds.height / 2, 33);
  }
}
