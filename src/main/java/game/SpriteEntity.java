/*
 * Animated sprite drawn from a SpriteSheet through a Matrix. setCell chooses a frame range and a
 * tick limit. Each step advances the tick counter, holds it at the limit, maps it into the range
 * and refreshes the integer bounds inherited from Entity through updateCorners. onActivate then
 * draws the sheet animation lastCell at that frame.
 */
package game;

import mojo.FixedMath;
import mojo.Matrix;
import mojo.SpriteSheet;

public class SpriteEntity extends Entity {
  protected SpriteSheet sheet;
  protected int frame;
  private int currentFrame;
  private int baseFrame;
  private int maxTicks;
  private int frameCount;
  protected Matrix transform = new Matrix();
  protected int currentCell = -1;
  protected int lastCell = -1;

  /**
   * Starts the given animation of the sprite sheet; the next step shows its first frame.
   */
  public final void setCell(int cell) {
    int cellBegin = this.sheet.getFirstFrame(cell);
    int cellEnd = this.sheet.getLastFrame(cell);
    int cellRepeat = this.sheet.getRepeatCount(cell);
    int cellFrameCount = cellEnd - cellBegin + 1;
    int cellTotalTicks;
    if (cellRepeat > 0) {
      // Frames 4 to 7 repeated twice give 4 frames and a limit of 7, so the steps show 4, 5, 6, 7,
      // 4, 5, 6, 7 and then stay on 7; a repeat count of 0 or less never stops.
      cellTotalTicks = cellRepeat * cellFrameCount - 1;
    } else {
      cellTotalTicks = Integer.MAX_VALUE;
    }

    this.baseFrame = cellBegin;
    this.maxTicks = cellTotalTicks;
    this.frameCount = cellFrameCount;
    // -1 makes the first step land on tick 0.
    this.frame = -1;
    this.currentFrame = this.baseFrame;
    this.currentCell = cell;
  }

  @Override
  public void copyTo(Entity target) {
    super.copyTo(target);
    SpriteEntity object = (SpriteEntity) target;
    // The transform must be copied before setSheet, whose updateCorners uses it.
    object.transform.set(this.transform);

    object.lastCell = this.lastCell;

    object.setSheet(this.sheet);
  }

  public final void setSheet(SpriteSheet sheet) {
    this.sheet = sheet;
    updateCorners();
  }

  public final void updateBounds(int radius) {
    Matrix matrix = this.transform;
    int i = matrix.c >> 16;
    int j = matrix.f >> 16;
    this.left = (i - radius);
    this.top = (j - radius);
    this.right = (i + radius);
    this.bottom = (j + radius);
  }

  public final boolean isVisibleOnScreen() {
    return this.sheet.isVisible(this.transform, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  @Override
  public void onActivate() {
    this.sheet.setAnimation(this.lastCell);
    this.sheet.setFrame(this.currentFrame);
    this.sheet.draw(this.transform);
  }

  @Override
  public void step() {
    this.frame += 1;
    int currentTick = this.frame;
    int maxTick = this.maxTicks;
    // The raw counter keeps rising; only the shown frame is held, and hasFramesLeft turns false
    // once the limit is reached.
    currentTick = Math.min(currentTick, maxTick);
    int frameOffset = currentTick % this.frameCount;
    this.currentFrame = (this.baseFrame + frameOffset);
    updateCorners();
  }

  @Override
  public void onReset() {
    // Unlike setCell's -1, this makes the next step show the range's second frame when there is
    // more than one.
    this.frame = 0;
  }

  public void updateCorners() {
    Matrix matrix = this.transform;

    int cx = (this.sheet.left + this.sheet.right) / 2;
    int cy = (this.sheet.top + this.sheet.bottom) / 2;
    int halfWidth = (this.sheet.right - this.sheet.left) / 2;
    int halfHeight = (this.sheet.bottom - this.sheet.top) / 2;

    int i = FixedMath.mul(matrix.a, cx) + FixedMath.mul(matrix.b, cy) + matrix.c;
    int j = FixedMath.mul(matrix.d, cx) + FixedMath.mul(matrix.e, cy) + matrix.f;

    // Summing absolute products covers all four corners whatever the signs of the matrix entries;
    // shifting by 16 then gives whole units.
    int k = Math.abs(FixedMath.mul(matrix.a, halfWidth)) + Math.abs(FixedMath.mul(matrix.b, halfHeight));
    int m = Math.abs(FixedMath.mul(matrix.d, halfWidth)) + Math.abs(FixedMath.mul(matrix.e, halfHeight));
    this.left = (i - k >> 16);
    this.top = (j - m >> 16);
    this.right = (i + k >> 16);
    this.bottom = (j + m >> 16);
  }

  public final boolean hasFramesLeft() {
    return this.frame < this.maxTicks;
  }
}
