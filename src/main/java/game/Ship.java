/*
 * Moves a sprite in 16.16 fixed point with spin and removes it once it has spent long enough off
 * screen. On think it replaces itself with an effect particle, a fan of child ships and sometimes
 * a bonus ship. readState configures templates, resolve returns pool.exchange(this), copyTo copies
 * the configured fields, and spawn then sets position, velocity, spin and a start delay. timer
 * ties these calls together: spawn sets it to minus the delay, step counts it up while the sprite
 * is off screen and holds it at 100 while it overlaps the screen, and onActivate and onFinish act
 * only at 100.
 */
package game;

import mojo.DataReader;
import mojo.FixedMath;
import mojo.SpriteSheet;
import mojo.util.MathUtil;

public class Ship extends SpriteEntity {

   /**
    * Indexed by kind in getRadius, so kind must be 0 to 5.
    */
   private static int[] radii = {10, 5, 0, 0, 25, 0};
   public static final int[] speedFactors = {65536, 21846, 131072, 0, 0, 131072};
   /**
    * Shared by every Ship; resolve and think draw instances from it.
    */
   private static Recycler pool = new Recycler();
   private int velX;
   private int velY;
   private int angle;
   private int timer;
   int kind;
   /**
    * radius comes from the data and drives the bounds, the push force and the spawn test; posX and
    * posY are in 16.16 pixels.
    */
   int radius;
   int posX;
   int posY;
   protected int spin;
   private int power;
   private int chance;
   private Entity effect;
   /**
    * Templates for the ships spawned by think; null when the data lists none.
    */
   private Ship[] children;
   /**
    * The emitter given in spawn; think checks its liveCount and step writes its originTick.
    */
   private ParticleEmitter stage;

   // Inside the screen, or off it on a line of travel that crosses the screen rectangle.
   private static boolean canSpawnAt(int x, int y, int dirX, int dirY, int radius) {
      // The first test asks whether the radius-padded point lies inside the screen, in 16.16.
      // Otherwise (dirY, -dirX) is the normal of the line of travel, and that line meets the
      // rectangle when the centre's distance from it is at most the rectangle's half extent along
      // the normal. For direction (65536, 0) the test reduces to |y - centre| <= half height, so
      // the point must share rows with the screen.
      int width = GameScreen.screenWidth << 16;
      int height = GameScreen.screenHeight << 16;
      boolean onScreen = x + radius < 0 ? false : (width < x - radius ? false : (y + radius < 0 ? false : (height < y - radius ? false : true)));
      if(!onScreen) {
         int centerX = width / 2;
         int centerY = height / 2;
         int halfWidth = width / 2;
         int halfHeight = height / 2;
         int normalY = -dirX;
         int normalX = dirY;
         int offsetX = x - centerX;
         int offsetY = y - centerY;
         onScreen = Math.abs(FixedMath.mul(normalX, offsetX) + FixedMath.mul(normalY, offsetY)) <= FixedMath.mul(halfWidth, Math.abs(normalX)) + FixedMath.mul(halfHeight, Math.abs(normalY));
      }

      return onScreen;
   }

   final void steerToward(int x, int y) {
      // force is 524288 divided by radius, so radius 10 gives 52428; it is doubled for kind 2 in
      // game mode 0.
      int force = '\u8000' * 16 / this.radius;
      if(this.kind == 2 && GameScreen.instance.gameMode == 0) {
         force *= 2;
      }

      // Drops to whole pixels.
      int dx = this.posX - x >> 16;
      int dy = this.posY - y >> 16;
      // Shifted back to 16.16 so the length comes out in 16.16 pixels; it squares in a long, so
      // points far apart do not overflow.
      int distance = FixedMath.length(dx << 16, dy << 16);
      // Adds the unit vector from (x, y) toward the ship, scaled by force, to the velocity, so the
      // ship is pushed away from the point.
      int pushX = FixedMath.mul(force, FixedMath.div(dx << 16, distance));
      int pushY = FixedMath.mul(force, FixedMath.div(dy << 16, distance));
      this.velX += pushX;
      this.velY += pushY;
   }

   @Override
   public final void copyTo(Entity other) {
      // Copies only the configured fields; position, velocity, timer and stage are set later by
      // spawn.
      super.copyTo(other);
      Ship copy = (Ship)other;
      copy.kind = this.kind;
      copy.power = this.power;
      copy.radius = this.radius;
      copy.effect = this.effect;
      copy.chance = this.chance;
      copy.children = this.children;
   }

   public final void spawn(ParticleEmitter emitter, int x, int y, int speedX, int speedY, int delay) {
      this.stage = emitter;
      this.posX = x;
      this.posY = y;
      // power is a percentage applied to the given speed and to a random spin of up to 2287 either
      // way, so power 50 halves both. timer starts at minus the delay, which adds that many frames
      // to the off-screen allowance in step.
      this.velX = this.power * speedX / 100;
      this.velY = this.power * speedY / 100;
      this.timer = 0 - delay;
      this.angle = 0;
      this.spin = this.power * MathUtil.random(-2287, 2287) / 100;
   }

   @Override
   public final void readState(DataReader r) {
      // Fields are read in a fixed order: kind, sheet, power, radius, effect, chance, then a
      // counted list of child ids.
      this.kind = r.readInt();
      SpriteSheet sht = SpriteSheet.get(r.readIndex());

      this.power = r.readIndex();
      this.radius = r.readIndex();
      this.effect = EntityRegistry.getEntity(r.readIndex());
      this.chance = r.readInt();
      int count = r.readIndex();
      if(count > 0) {
         this.children = new Ship[count];

         for(int index = 0; index < count; ++index) {
            this.children[index] = (Ship)EntityRegistry.getEntity(r.readIndex());
         }
      }

      this.setSheet(sht);
   }

   final void think(boolean spawnChildren, boolean spawnBonus) {
      if(this.effect != null) {
         // A configured effect particle is placed at the ship with no motion.
         Particle particle = (Particle)this.effect.resolve();
         particle.setMotion(this.posX, this.posY, 0, 0, 0, 0);
         GameScreen.instance.registerSprite(particle);
      }

      if(this.children != null && spawnChildren) {
         // Picks between min(2, length) and length children, capped so the emitter holds at most
         // 20; with 20 or more live the count is zero or less and none spawn. Templates are taken
         // in order from the first.
         int count = Math.min(MathUtil.random(Math.min(2, this.children.length), this.children.length), 20 - this.stage.liveCount);
         int moveX = this.velX;
         int moveY = this.velY;
         // Children move at half the ship's speed, but never below 65536.
         int speed = Math.max(65536, FixedMath.length(moveX, moveY) / 2);
         // Children fan out around the current heading.
         int heading = FixedMath.atan2(moveY, moveX) - (count - 1) * 68629 / 2;

         // The start heading is pulled back by half the total spread, so count 3 starts at heading
         // - 68629 and steps by 68629. heading advances only when a child is placed, so the next
         // child retries a rejected direction.
         for(int index = 0; index < count; ++index) {
            Ship template = this.children[index];
            Ship child = (Ship)pool.exchange(template);
            int cos = FixedMath.cos(heading);
            int sin = FixedMath.sin(heading);
            if(canSpawnAt(this.posX, this.posY, cos, sin, child.radius << 16)) {
               int childVelX = FixedMath.mul(speed, cos);
               int childVelY = FixedMath.mul(speed, sin);
               child.spawn(this.stage, this.posX, this.posY, childVelX, childVelY, 0);
               GameScreen.instance.registerSprite(child);
               heading += 68629;
               this.stage.spawnInto(child);
            }
         }
      }

      if(spawnBonus && MathUtil.chance(this.chance)) {
         // The bonus uses entity 82's ship, a speed of 524288 divided by this ship's radius, and a
         // random heading from 0 to 411774; its collision is set to 4 before it joins the emitter.
         Ship bonus = (Ship)EntityRegistry.getEntity(82).resolve();
         int speed = 524288 / this.radius;
         int heading = MathUtil.random(0, 411774);
         int cos = FixedMath.cos(heading);
         int sin = FixedMath.sin(heading);
         if(canSpawnAt(this.posX, this.posY, cos, sin, bonus.radius << 16)) {
            int bonusVelX = FixedMath.mul(speed, cos);
            int bonusVelY = FixedMath.mul(speed, sin);
            bonus.spawn(this.stage, this.posX, this.posY, bonusVelX, bonusVelY, 0);
            GameScreen.instance.registerSprite(bonus);
            bonus.setCollision(4, 0);
            this.stage.spawnInto(bonus);
         }
      }

      // The ship removes itself whether or not anything spawned.
      GameScreen.instance.removeSprite(this);
   }

   @Override
   public void onActivate() {
      if(this.timer == 100) {
         super.onActivate();
      }

   }

   @Override
   public final void step() {
      this.posX += this.velX;
      this.posY += this.velY;
      this.angle += this.spin;
      this.transform.setRotation(this.angle);
      this.transform.moveTo(this.posX, this.posY);
      // Off screen, timer counts up. A sprite that was visible has timer 100, so it is removed on
      // its first frame outside, while a new one gets 100 plus its delay frames to arrive.
      if(!this.sheet.overlaps(this.transform, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
         ++this.timer;
         if(this.timer >= 100) {
            // Kinds 2 and 5 score 20 and 30 when they leave this way.
            if(this.kind == 2) {
               GameScreen.instance.addScore(20, 0, 0, 0);
            } else if(this.kind == 5) {
               GameScreen.instance.addScore(30, 0, 0, 0);
            }

            GameScreen.instance.removeSprite(this);
            return;
         }
      } else {
         // While the sprite is visible, the emitter's originTick is set to the current frame.
         this.stage.originTick = GameScreen.instance.frameCounter;
         this.timer = 100;
      }

      // Kind 2 in game mode 0 drops a silent particle from entity 145 every 16 frames.
      if(this.kind == 2 && GameScreen.instance.gameMode == 0 && (this.frame & 15) == 0) {
         Particle particle = (Particle)EntityRegistry.getEntity(145).resolve();
         particle.sound = null;
         particle.setMotion(this.posX, this.posY, 0, 0, 0, 0);
         GameScreen.instance.registerSprite(particle);
      }

      super.step();
   }

   @Override
   public void onReset() {
      super.onReset();
      // Reset restores collision 8 and cell 0, since aimAtPlayer switches to cell 1 and bonus
      // ships use collision 4.
      this.setCollision(8, 0);
      this.setCell(0);
      this.transform.moveTo(this.posX, this.posY);
      this.updateCorners();
   }

   @Override
   public final void updateCorners() {
      super.updateBounds(this.radius);
   }

   @Override
   public final Entity newInstance() {
      return new Ship();
   }

   @Override
   public final Entity resolve() {
      return pool.exchange(this);
   }

   public final void stopMoving() {
      this.velX = this.velY = 0;
   }

   final int getRadius() {
      // Looks up radii by kind, which is separate from the radius field read from data.
      return radii[this.kind];
   }

   final boolean aimAtPlayer() {
      boolean aimed = false;
      // Does nothing in game mode 1. The target is the scene's position with up to 20 pixels of
      // random x jitter, and the unit direction times 3 gives a speed of 3 pixels per step in
      // 16.16.
      if(GameScreen.instance.gameMode != 1) {
         Blob target = GameScreen.instance.scene;
         int targetX = target.posX + (MathUtil.random(-20, 20) << 16);
         int targetY = target.posY;
         int dx = targetX - this.posX;
         int dy = targetY - this.posY;
         int distance = FixedMath.length(dx, dy);
         this.velX = FixedMath.div(dx, distance) * 3;
         this.velY = FixedMath.div(dy, distance) * 3;
         this.setCell(1);
         aimed = true;
      }

      return aimed;
   }

   @Override
   public final void onFinish() {
      if(this.timer == 100) {
         // Draws at the whole-pixel position only while timer is 100, the value step holds while
         // the sprite overlaps the screen.
         GameScreen.drawQuad(this.posX >> 16, this.posY >> 16, this.radius);
      }

   }
}
