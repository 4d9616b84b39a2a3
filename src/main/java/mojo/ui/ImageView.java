package mojo.ui;

import mojo.Image;

/**
 * An image drawn in the middle of its box.
 */
public final class ImageView extends Widget {

  private Image image;

  public void setImage(Image image) {
    this.image = image;
  }

  @Override
  int contentWidth() {
    return image.getWidth();
  }

  @Override
  int contentHeight() {
    return image.getHeight();
  }

  @Override
  public void paint() {
    // The colour is global draw state and the stars leave it dimmed.
    image.setColor(-1);
    image.draw(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 48);
  }
}
