package mojo;

/**
 * A pixel rectangle of a texture: what the game draws as a picture.
 */
public final class Image {

  // One quad of x, y, u, v and the placement of anchored draws; drawing runs on the GL thread only.
  private static final int[] quad = new int[16];
  private static final Matrix placement = new Matrix();

  public int x, y, width, height;
  public Texture texture;

  public Texture getTexture() {
    return texture;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Sets the colour of every later draw.
   */
  public void setColor(int argb) {
    GlContext.current.setColor(argb);
  }

  /**
   * The image covers (0, 0)-(width, height) in m's space.
   */
  public void draw(Matrix m) {
    drawPart(m, 0, 0, 0, 0, width, height);
  }

  public void draw(int x, int y, int anchor) {
    placement.identity();
    draw(x, y, anchor, placement);
  }

  /**
   * The anchor point goes to the origin, through m, then to (x, y). Anchor bits: 2 right, 16
   * horizontal centre, 8 bottom, 32 vertical centre; left and top otherwise.
   */
  public void draw(int x, int y, int anchor, Matrix m) {
    int left = (anchor & 2) != 0 ? -width : (anchor & 16) != 0 ? -width / 2 : 0;
    int top = (anchor & 8) != 0 ? -height : (anchor & 32) != 0 ? -height / 2 : 0;
    placement.set(m);
    placement.translate(x << 16, y << 16);
    drawPart(placement, left, top, 0, 0, width, height);
  }

  public void release() {
    texture.release();
  }

  public void dispose() {
    release();
  }

  public boolean isReleased() {
    return texture.id[0] == 0;
  }

  /**
   * Draws the pixel rectangle (partX, partY, partWidth, partHeight) of this image with its
   * top-left corner at (left, top) in m's space.
   */
  void drawPart(Matrix m, int left, int top, int partX, int partY, int partWidth, int partHeight) {
    Geometry.putQuad(quad, 0, 4, left, top, left + partWidth, top + partHeight);
    Geometry.putTexCoords(quad, 2, 4, this, partX, partY, partWidth, partHeight);
    GlContext gl = GlContext.current;
    gl.setMatrix(m);
    gl.drawQuads(texture, quad, 1);
  }
}
