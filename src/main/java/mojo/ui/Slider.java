package mojo.ui;

import mojo.Image;
import mojo.Matrix;

/**
 * A value from 0 to max set by where the finger is. The bar image is stretched over the box at
 * the given thickness and the knob image sits on the value. A new value is sent to the listener
 * as the event code.
 */
public final class Slider extends Widget {

  // Painting runs on the GL thread only.
  private static final Matrix matrix = new Matrix();

  private int max;
  private int value;
  private int thickness;
  private Image bar;
  private Image knob;

  public Slider() {
    setClickable(true);
  }

  public void setMax(int max) {
    this.max = max;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public void setThickness(int thickness) {
    this.thickness = thickness;
  }

  public void setImages(Image bar, Image knob) {
    this.bar = bar;
    this.knob = knob;
  }

  @Override
  int contentWidth() {
    return knob.getWidth();
  }

  @Override
  int contentHeight() {
    return Math.max(thickness, knob.getHeight());
  }

  @Override
  void press(int x, int y) {
    drag(x, y);
  }

  @Override
  void drag(int x, int y) {
    // The knob's centre runs from half a knob in from the left edge to half a knob in from the
    // right, so it never leaves the box.
    int track = bounds.width - knob.getWidth();
    int offset = x - bounds.x - knob.getWidth() / 2;
    int next = Math.max(0, Math.min(max, (offset * max + track / 2) / track));
    if(next != value) {
      value = next;
      fire(value);
    }
  }

  @Override
  public void paint() {
    int middle = bounds.y + bounds.height / 2;
    // The colour is global draw state and the stars leave it dimmed.
    bar.setColor(-1);
    matrix.setScale((bounds.width << 16) / bar.getWidth(), (thickness << 16) / bar.getHeight());
    matrix.setTranslation(bounds.x << 16, (middle - thickness / 2) << 16);
    bar.draw(matrix);
    int track = bounds.width - knob.getWidth();
    knob.draw(bounds.x + knob.getWidth() / 2 + track * value / max, middle, 48);
  }
}
