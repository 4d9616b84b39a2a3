package game;

import mojo.Resource;

public class Entity extends Resource {
  int left;
  int top;
  int right;
  int bottom;
  int packedPos;
  int active;
  int hitFlags;
  int hitCount;
  int hitTicks;

  /**
   * Only the packed position carries over. Bounds, the active flag and the hit count start at zero
   * on the copy, and SpriteEntity.copyTo's setSheet then recomputes the bounds.
   */
  protected void copyTo(Entity other) {
    other.packedPos = packedPos;
    other.left = 0;
    other.top = 0;
    other.right = 0;
    other.bottom = 0;
    other.active = 0;
    other.hitCount = 0;
  }

  public void onActivate() {

  }

  public void step() {

  }

  public void onReset() {

  }

  public final void setPosition(int newX, int newY) {
    // X goes in the low 16 bits and Y in the high bits, e.g. (3, 2) packs to 0x00020003. X must
    // stay within 0..65535 to keep to its half.
    packedPos = newY << 16 | newX;
  }

  protected Entity newInstance() {
    return null;
  }

  public Entity resolve() {
    return null;
  }

  public void onFinish() {

  }

  public final boolean isActive() {
    return active != 0;
  }

  public final int getX() {
    return packedPos & 65535;
  }
}
