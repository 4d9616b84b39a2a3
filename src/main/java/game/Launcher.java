/*
 * Animates a sprite that rises spinning from below the screen, parks near the bottom while a menu
 * is shown, then flies off the top. launch sets up state 1. State 1 climbs, and once it is past
 * the threshold and turned upright it opens the menu and enters state 3. State 3 brakes and waits
 * for the menu to close, then aims upward and enters state 2. State 2 removes the sprite once it
 * is no longer visible.
 */
package game;

import mojo.DataReader;
import mojo.FixedMath;
import mojo.SpriteSheet;
import mojo.util.MathUtil;

public final class Launcher extends SpriteEntity
{
	private int range;
	private int face;
	private int originX;
	private int originY;
	private int velX;
	private int velY;
	private int stepX;
	private int state;
	private String[] labels;

	public Launcher()
	{
		super();
		this.range = 20;
	}

	private void aimAt(int targetX, int targetY)
	{
		int dx = targetX - this.originX;
		int dy = targetY - this.originY;
		int distance = FixedMath.length(dx, dy);
		// The direction is divided by its length and scaled by 4, so the speed does not depend on
		// how far away the target is.
		int vx = (FixedMath.div(dx, distance) * 4);
		int vy = (FixedMath.div(dy, distance) * 4);
		this.velY = vy;
		this.velX = vx;
	}

	private void advance()
	{
		this.originX += this.velX;
		this.originY += this.velY;
		this.face += this.stepX;
		this.transform.setRotation(this.face);
	}

	@Override
	public final void readState(DataReader reader)
	{
		SpriteSheet creature = SpriteSheet.get(reader.readInt());
		this.range = (reader.readInt());
		this.setSheet(creature);
	}

	public final void launch(String[] labels)
	{
		this.labels = labels;
		this.range = (this.sheet.width >> 16);
		int width = GameScreen.screenWidth << 16;
		int h = GameScreen.screenHeight << 16;
		this.originX = (width / 2);
		// The sprite starts centred, two ranges below the bottom edge, aiming at the bottom edge's
		// midpoint. Because both points share the same x, it rises straight up.
		this.originY = (((this.range * 2) << 16) + h);
		this.aimAt((width / 2), h);
		this.face = 0;
		this.stepX = 9150;
		this.state = 1;
	}

	@Override
	public final void step()
	{
		switch (this.state)
		{
			case 1:
				this.advance();
				// Shift binds more loosely than subtraction, so this is (screenHeight - range) <<
				// 16.
				int found = GameScreen.screenHeight - (1 * this.range) << 16;
				if (this.originY < found)
				{
					// stop once the rotation has come round to upright
					if (this.face % 411775 <= 9150)
					{
						this.state = 3;
						GameScreen.instance.showMenu(this, 0, -(this.range - 10), this.labels);
					}
				}
				break;
			case 2:
				this.advance();
				if (!this.isVisibleOnScreen())
				{
					this.state = 0;
					GameScreen.instance.removeSprite(this);
				}
				break;
			case 3:
				// Each axis slows by at most 16384 per step. For example, a velocity of -262144
				// reaches zero in 16 steps.
				this.velX += MathUtil.clamp(-this.velX, -16384, 16384);
				this.velY += MathUtil.clamp(-this.velY, -16384, 16384);
				this.originX += this.velX;
				this.originY += this.velY;
				if (!GameScreen.instance.isMenuActive())
				{
					// The exit target is centred two ranges above the top edge. The rotation step
					// is halved to 4575 on the way out.
					this.aimAt((GameScreen.screenWidth << 16) / 2, -(this.range * 2) << 16);
					this.face = 0;
					this.stepX = 4575;
					this.state = 2;
				}
				break;
		}
		this.transform.setTranslation(this.originX, this.originY);
		super.step();
	}

	@Override
	public final void onReset()
	{
		super.onReset();
		this.face = 0;
		this.setCell(0);
		this.transform.setTranslation(this.originX, this.originY);
		this.updateCorners();
	}
}
