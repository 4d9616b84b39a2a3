package mojo;

/**
 * Flat 2D fills in frame pixels over GlContext, drawn at once.
 */
public final class Renderer {

  public static Renderer instance;

  private final GlContext gl;
  private final int[] quad = new int[16];

  public Renderer(GlContext gl) {
    this.gl = gl;
    instance = this;
  }

  /**
   * Sets the colour of every later draw.
   */
  public void setColor(int argb) {
    gl.setColor(argb);
  }

  /**
   * White at alpha 0..255, premultiplied.
   */
  public void setAlpha(int alpha) {
    gl.setColor(alpha << 24 | alpha << 16 | alpha << 8 | alpha);
  }

  public void setBlendFunc(int source, int destination) {
    gl.setBlendFunc(source, destination);
  }

  public void fillRect(int x, int y, int width, int height) {
    Geometry.putQuad(quad, 0, 4, x, y, x + width, y + height);
    gl.begin();
    gl.drawQuads(null, quad, 1);
  }
}
