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
   * Only the collision bits carry over. Bounds, the active flag and the hit count start at zero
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

  public final void setCollision(int category, int mask) {
    // The category goes in the low 16 bits and the mask of categories this entity reacts to in the
    // high bits, e.g. (2, 12) packs to 0x000C0002. The category must stay within 0..65535.
    packedPos = mask << 16 | category;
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

  public final int getCategory() {
    return packedPos & 65535;
  }
}
