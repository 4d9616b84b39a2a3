/*
 * Drives an entity that spins and grows while idle, then bursts once started and acts on ships
 * around it. onReset puts it in idle state 0, where step raises level by one per frame up to 30.
 * start moves it to state 2 and chooses the burst behaviour by whether level has reached 8.
 * handleMessage applies contact only on the frame right after start. Once the sprite runs out of
 * frames, step pays the score and removes the entity. readState and copyTo both carry the size
 * field and the same five asset references.
 */
package game;

import mojo.DataReader;
import mojo.SpriteSheet;
import mojo.util.MathUtil;

public final class Hunter extends SpriteEntity
{
	private static Recycler copier;
	private SpriteSheet normalSprite;
	private SpriteSheet alertSprite;
	private SoundEffect normalSeq;
	private SpriteSheet attackSprite;
	private SoundEffect attackSeq;
	private int size;
	private int angle;
	private int level;
	private int spawnTick;
	private int posX;
	private int posY;
	private int velX;
	private int velY;
	private int range;
	private int state;
	private int kills;
	private int score;

	public final void moveTo(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	public final void start(int x, int y, int vx, int vy)
	{
		this.posX = x;
		this.posY = y;
		this.velX = vx;
		this.velY = vy;
		this.lastCell = -1;
		this.state = 2;
		// Below level 8 the burst only pulls ships toward it. It uses a fixed range of 60 and a
		// scale of 98304, which is 1.5 times the 65536 used on reset.
		if (this.level < 8)
		{
			this.setSheet(this.alertSprite);
			this.transform.setScale(98304);
			this.normalSeq.playIfDue();
			this.setCollision(2, 12);
			this.range = 60;
		}
		else
		{
			this.setSheet(this.attackSprite);
			// From level 8 on, scale grows with level toward 131072 at level 30, and range follows
			// it. For example, scale 65536 with size 20 gives 65536*20/65536 = 20.
			int scale = MathUtil.lerp(16384, 131072, this.level, 30);
			this.transform.setScale(scale);
			this.attackSeq.playIfDue();
			GameScreen.instance.shotsFired += 1;
			this.setCollision(2, 8);
			this.range = scale * this.size / 65536;
		}
		this.setCell(0);
		this.updateCorners();
		this.kills = 0;
		// Contact is handled only while frameCounter equals this tick, so the sweep covers just
		// the frame after start.
		this.spawnTick = GameScreen.instance.frameCounter + 1;
	}

	@Override
	public final void handleMessage(int what, Object data)
	{
		if (what == 3)
		{
			Entity other = (Entity) data;
			if ((other.getCategory() & 12) != 0)
			{
				Ship ship = (Ship) other;
				if ((GameScreen.instance.frameCounter == this.spawnTick) && (ship.kind != 5))
				{
					int x = this.transform.c;
					int y = this.transform.f;
					// Positions are 16.16 values. Shifting them down first means whole units are
					// compared, and the squares stay small.
					int dx = (x - ship.posX) >> 16;
					int dy = (y - ship.posY) >> 16;
					int r2 = (this.range + ship.radius);
					if ((dy * dy) + (dx * dx) <= r2 * r2)
					{
						// A low-level burst only steers the ship. A full burst counts a hit, adds
						// the ship's radius to score and counts a kill for kind 0 ships.
						boolean scared = this.level < 8;
						if (scared)
						{
							ship.steerToward(x, y);
						}
						else
						{
							GameScreen.instance.hits += 1;
							if (ship.kind == 0)
							{
								this.kills += 1;
								GameScreen.instance.baddiesKilled += 1;
							}
							this.score += ship.getRadius();
							if (ship.kind == 2)
							{
								ship.aimAtPlayer();
							}
							else
							{
								ship.think(true, true);
							}
						}
					}
				}
			}
		}
		super.handleMessage(what, data);
	}

	@Override
	public final void copyTo(Entity target)
	{
		super.copyTo(target);
		Hunter hunter = (Hunter) target;
		hunter.size = this.size;
		hunter.normalSprite = this.normalSprite;
		hunter.alertSprite = this.alertSprite;
		hunter.normalSeq = this.normalSeq;
		hunter.attackSprite = this.attackSprite;
		hunter.attackSeq = this.attackSeq;
	}

	@Override
	public final void readState(DataReader reader)
	{
		this.size = reader.readInt();
		this.normalSprite = SpriteSheet.get(reader.readInt());
		this.alertSprite = SpriteSheet.get(reader.readInt());
		this.normalSeq = (SoundEffect) EntityRegistry.getEntity(reader.readInt());
		this.attackSprite = SpriteSheet.get(reader.readInt());
		this.attackSeq = (SoundEffect) EntityRegistry.getEntity(reader.readInt());
	}

	@Override
	public final void step()
	{
		switch (this.state)
		{
			case 0:
				this.angle += 6862;
				// The level*2 argument reaches 30 at level 15, and higher levels would pass beyond
				// it, so min caps the scale at 196608.
				int scale = MathUtil.lerp(65536, 196608, (this.level * 2), 30);
				scale = Math.min(scale, 196608);
				this.transform.setRotationScale(this.angle, scale);
				// level only rises and stops at 30, so the check against 8 matches once per reset.
				this.level = Math.min(1 + this.level, 30);
				if (this.level == 8)
				{
					this.lastCell = 0xFFFFFF66;
				}
				break;
			case 2:
				// Collision is switched off once the single contact frame has passed.
				if (GameScreen.instance.frameCounter > this.spawnTick)
				{
					this.setCollision(0, 0);
				}
				if (!this.hasFramesLeft())
				{
					// This is the combo bonus. For example, 3 kills give (3-1)*5*3 = 30, while 0
					// or 1 kill give 0, so the sound below plays only from 2 kills up.
					int n = (this.kills - 1) * 5 * this.kills;
					GameScreen.instance.addScore(this.score, n, (this.posX >> 16), (this.posY >> 16));
					GameScreen.instance.removeSprite(this);
					if (n > 0)
					{
						((SoundEffect) EntityRegistry.getEntity(27)).playIfDue();
					}
				}
				break;
		}
		// Velocity is applied in every state, including idle, after the state-specific work.
		this.posX += this.velX;
		this.posY += this.velY;
		this.transform.setTranslation(this.posX, this.posY);
		super.step();
	}

	@Override
	public final void onReset()
	{
		super.onReset();
		this.state = 0;
		this.lastCell = 0xFFC0C0FF;
		this.setSheet(this.normalSprite);
		this.setCell(0);
		this.level = 0;
		this.transform.setScale(65536);
		this.transform.setTranslation(this.posX, this.posY);
		this.updateCorners();
		// Setting MAX_VALUE keeps the contact check in handleMessage from matching until start
		// sets a real tick.
		this.spawnTick = Integer.MAX_VALUE;
		this.setCollision(0, 0);
	}

	@Override
	public final void updateCorners()
	{
		super.updateBounds(this.size * 2);
	}

	@Override
	public final Entity newInstance()
	{
		return new Hunter();
	}

	@Override
	public final Entity resolve()
	{
		return Hunter.copier.exchange(this);
	}

	static
	{
		Hunter.copier = new Recycler();
	}
}
