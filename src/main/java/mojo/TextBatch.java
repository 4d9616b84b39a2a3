package mojo;

/**
 * The quads of one text block: x, y, u, v per vertex in 16.16, four vertices per glyph in strip
 * order, positions relative to the block's top-left corner.
 */
final class TextBatch extends FontRenderer {

  // draw(x, y, anchor) places the block through this translation; drawing runs on the GL thread only.
  private static final Matrix position = new Matrix();

  private final BitmapFont font;
  // Set by BitmapFont for glyphs that show scaled. Pages are loaded with linear filtering, which
  // is what scaled glyphs need, and unscaled glyphs sit on whole pixels where it samples exactly.
  boolean scaled;
  private Image image;
  private int width, height;
  private int[] vertices;
  private int quadCount;
  private int color = 0xFFFFFFFF;

  TextBatch(BitmapFont font) {
    this.font = font;
  }

  /**
   * verts is the buffer all fonts share, so the quads are copied before the next setText reuses it.
   */
  void setGeometry(Image image, int width, int height, int[] verts, int quadCount) {
    final int count = quadCount * 16;
    if(vertices == null || vertices.length < count) vertices = new int[count];
    System.arraycopy(verts, 0, vertices, 0, count);
    this.image = image;
    this.width = width;
    this.height = height;
    this.quadCount = quadCount;
  }

  @Override
  public void setText(String text, int flags) {
    font.drawText(this, text.toCharArray(), 0, text.length(), flags);
  }

  @Override
  public void setText(TextBuffer text, int flags) {
    font.drawText(this, text.chars, 0, text.length, flags);
  }

  @Override
  public void setColor(int argb) {
    color = argb;
  }

  @Override
  public void draw(int x, int y, int anchor) {
    if((anchor & 2) != 0) x -= width;
    else if((anchor & 16) != 0) x -= width / 2;
    if((anchor & 8) != 0) y -= height;
    else if((anchor & 32) != 0) y -= height / 2;
    position.setTranslation(x << 16, y << 16);
    draw(position);
  }

  @Override
  public void draw(Matrix matrix) {
    final GlContext gl = GlContext.current;
    gl.setMatrix(matrix);
    gl.setColor(color);
    gl.drawQuads(image.texture, vertices, quadCount);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }
}
