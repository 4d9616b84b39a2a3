package mojo;

/**
 * Makes images out of other images.
 */
public final class Images {

  /**
   * A new image of the pixel rectangle (x, y, width, height) of source, on the same texture.
   */
  public static Image crop(Image source, int x, int y, int width, int height) {
    Image image = new Image();
    image.x = source.x + x;
    image.y = source.y + y;
    image.width = width;
    image.height = height;
    image.texture = source.texture;
    return image;
  }
}
