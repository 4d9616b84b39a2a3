/*
 * A Ship variant that draws sheet frame 1, turned 285 further on every activation; reset zeroes
 * spin and collision bits.
 */
package game;

public final class BonusEffect extends Ship {
  private int bonus;

  @Override
  public final void onActivate() {
    super.onActivate();
    this.bonus += 285;
    this.sheet.setFrame(1);
    this.transform.setRotation(this.bonus);
    this.sheet.draw(this.transform);
  }

  @Override
  public final void onReset() {
    super.onReset();
    this.spin = 0;
    setCollision(0, 0);
  }
}
