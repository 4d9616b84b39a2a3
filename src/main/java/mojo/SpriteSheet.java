package mojo;

/**
 * Frames cut from the atlas pages, with bounds and animations. A sheet is shared, so the frame
 * and tint are set right before each draw.
 */
public final class SpriteSheet {

  // By id; TextureAtlas.load fills it.
  static SpriteSheet[] sheets;

  private final String name;
  // Per frame: its page; x, y, width, height in the page (px); offset of its top-left from the origin (px).
  private final short[] pages;
  private final short[] metrics;
  private final short[] origins;
  // Per animation: first frame, last frame, repeat count (0 or less loops forever).
  private short[] animations;
  private int frame;

  // Bounds around the origin in 16.16; zero for sheets the "sprites" asset leaves out.
  public int left, top, right, bottom, width;

  SpriteSheet(DataReader reader) {
    name = reader.readString();
    int frameCount = reader.readInt();
    pages = new short[frameCount];
    metrics = new short[frameCount * 4];
    origins = new short[frameCount * 2];
    for(int i = 0; i < frameCount; i++) {
      pages[i] = reader.readShort();
      reader.readShorts(metrics, i * 4, 4);
      reader.readShorts(origins, i * 2, 2);
    }
  }

  public static SpriteSheet get(int id) {
    return sheets[id];
  }

  public static SpriteSheet get(String name) {
    for(SpriteSheet sheet : sheets) {
      if(name.equals(sheet.name)) return sheet;
    }
    return null;
  }

  /**
   * Adds bounds and animations to the sheets TextureAtlas defined.
   */
  public static void loadAll(String asset) {
    DataReader reader = Platform.readAsset(asset);
    int count = reader.readInt();
    for(int i = 0; i < count; i++) {
      SpriteSheet sheet = sheets[reader.readInt()];
      sheet.left = reader.readShort() << 16;
      sheet.top = reader.readShort() << 16;
      sheet.right = reader.readShort() << 16;
      sheet.bottom = reader.readShort() << 16;
      sheet.width = sheet.right - sheet.left;
      sheet.animations = new short[reader.readInt() * 3];
      reader.readShorts(sheet.animations, 0, sheet.animations.length);
    }
    reader.close();
  }

  /**
   * The page the frame lies on.
   */
  public Image getRegion(int frame) {
    return TextureAtlas.getPage(pages[frame]);
  }

  /**
   * x, y, width, height of each frame, px in its page.
   */
  public short[] getMetrics() {
    return metrics;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  /**
   * Despite its name this sets the tint, the colour of every later draw: callers pass colours.
   */
  public void setAnimation(int argb) {
    GlContext.current.setColor(argb);
  }

  public void draw(Matrix m) {
    int index = frame * 4;
    getRegion(frame).drawPart(m, origins[frame * 2], origins[frame * 2 + 1],
        metrics[index], metrics[index + 1], metrics[index + 2], metrics[index + 3]);
  }

  public int getFirstFrame(int animation) {
    return animations[animation * 3];
  }

  public int getLastFrame(int animation) {
    return animations[animation * 3 + 1];
  }

  public int getRepeatCount(int animation) {
    return animations[animation * 3 + 2];
  }

  /**
   * Whether the bounds, turned into an axis-aligned box through m, meet the px rectangle.
   */
  public boolean overlaps(Matrix m, int areaX, int areaY, int areaWidth, int areaHeight) {
    int centerX = (left + right) / 2;
    int centerY = (top + bottom) / 2;
    int halfWidth = (right - left) / 2;
    int halfHeight = (bottom - top) / 2;
    int x = FixedMath.mul(m.a, centerX) + FixedMath.mul(m.b, centerY) + m.c;
    int y = FixedMath.mul(m.d, centerX) + FixedMath.mul(m.e, centerY) + m.f;
    int extentX = Math.abs(FixedMath.mul(m.a, halfWidth)) + Math.abs(FixedMath.mul(m.b, halfHeight));
    int extentY = Math.abs(FixedMath.mul(m.d, halfWidth)) + Math.abs(FixedMath.mul(m.e, halfHeight));
    return x + extentX > areaX << 16 && x - extentX < areaX + areaWidth << 16
        && y + extentY > areaY << 16 && y - extentY < areaY + areaHeight << 16;
  }

  public boolean isVisible(Matrix m, int areaX, int areaY, int areaWidth, int areaHeight) {
    return overlaps(m, areaX, areaY, areaWidth, areaHeight);
  }
}
