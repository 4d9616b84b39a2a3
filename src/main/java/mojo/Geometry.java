package mojo;

/**
 * Writes quads into int[] vertex arrays. The four corners go in triangle-strip order: (x0,y0),
 * (x1,y0), (x0,y1), (x1,y1), each at offset + i * stride.
 */
public final class Geometry {

  /**
   * Writes the values as given: 16.16 positions or texture coordinates.
   */
  public static void writeQuad(int[] buffer, int offset, int stride, int x0, int y0, int x1, int y1) {
    buffer[offset] = x0;
    buffer[offset + 1] = y0;
    offset += stride;
    buffer[offset] = x1;
    buffer[offset + 1] = y0;
    offset += stride;
    buffer[offset] = x0;
    buffer[offset + 1] = y1;
    offset += stride;
    buffer[offset] = x1;
    buffer[offset + 1] = y1;
  }

  /**
   * Takes whole pixels.
   */
  public static void putQuad(int[] buffer, int offset, int stride, int x0, int y0, int x1, int y1) {
    writeQuad(buffer, offset, stride, x0 << 16, y0 << 16, x1 << 16, y1 << 16);
  }

  /**
   * Texture coordinates of the pixel rectangle (x, y, width, height) inside the image.
   */
  public static void putTexCoords(int[] buffer, int offset, int stride, Image image, int x, int y, int width, int height) {
    int textureWidth = image.texture.getWidth();
    int textureHeight = image.texture.getHeight();
    x += image.x;
    y += image.y;
    writeQuad(buffer, offset, stride, (x << 16) / textureWidth, (y << 16) / textureHeight,
        (x + width << 16) / textureWidth, (y + height << 16) / textureHeight);
  }
}
