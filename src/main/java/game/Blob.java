/*
 * Runs the touch-controlled blob, a body whose 16.16 fixed-point position is driven each frame by
 * an integer state: 2 is normal play, where touch, drag, tilt and nudge input move it; 6 glides to
 * a launch target; 4 and 5 fly in and out spinning; 7 shrinks away; 3 spins off after a knockout;
 * and 8 only coasts. The input handlers and public setters only change fields. step applies those
 * fields once per frame, pushes the position to the transform and advances the face animation.
 * handleMessage reacts to ships that overlap the blob. One ship category is eaten for score.
 * Another crashes into the blob, pushes it and raises a combo meter shown through setCell, and a
 * full meter knocks the blob out.
 */
package game;

import mojo.FixedMath;
import mojo.Platform;
import mojo.SpriteSheet;
import mojo.util.MathUtil;

public final class Blob extends SpriteEntity
{
    /**
     * Second sheet drawn over the body in onActivate, using animFrame as its frame.
     */
    private SpriteSheet animator;
    private int animFrame;
    /**
     * Frames left before step moves animFrame on; Integer.MAX_VALUE holds the current frame
     * indefinitely.
     */
    private int animTimer;
    /**
     * Launch target in 16.16, which step moves toward while state is 6.
     */
    private int targetX;
    private int targetY;
    private int targetSpeed;
    /**
     * frameCounter value taken by fallOut; step times the 40-frame shrink from it.
     */
    private int launchTick;
    /**
     * Trail entity that follows a drag; non-null only between a press away from the blob and its
     * release or clearTrail.
     */
    private Hunter dragTrail;
    private int dragStartX;
    private int dragStartY;
    /**
     * Movement between the last two drag events in pixels, not the total drag; onRelease turns it
     * into the flick.
     */
    private int dragDeltaX;
    private int dragDeltaY;
    /**
     * Touch point in pixels that the blob steers toward while holdingTap is true.
     */
    private int touchX;
    private int touchY;
    private int lastTapTick;
    private boolean holdingTap;
    // positions, velocities and angles are 16.16 fixed point
    int posX, posY;
    /**
     * Behaviour selector read by step: 0 idle, 1 set by bounceBack (no case in step), 2 play, 3
     * knocked out, 4 dropping in, 5 dropping out, 6 gliding to a target, 7 shrinking, 8 coasting.
     */
    private int state;
    private int velX, velY;
    private int spinSpeed;
    private int angle;
    private int maxX;
    private int maxY;
    /**
     * Combo meter in 16.16; its whole part, capped at 5, is the sprite cell, and reaching 5 knocks
     * the blob out.
     */
    private int combo;
    /**
     * Collision radius in pixels, also used for placement and the overlap tests.
     */
    private int radius;

    /**
     * Sets the velocity to speed along the line to the target, all in 16.16; the target must
     * differ from the position because the direction is divided by the distance.
     */
    private void aimVelocity(int targetX, int targetY, int speed)
    {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int distance = FixedMath.length(dx, dy);
        int vx = FixedMath.mul(speed, FixedMath.div(dx, distance));
        int vy = FixedMath.mul(speed, FixedMath.div(dy, distance));
        this.velX = vx;
        this.velY = vy;
    }

    /**
     * ANDed with a ship's speed factor when a crash adds to combo; -1 keeps every bit of the
     * factor.
     */
    private int hitMask = -1;

    /**
     * Only in play: each impulse is clamped to 1.0 pixel per frame and the resulting velocity to
     * 3.0, so repeated nudges cannot build speed past that.
     */
    private void nudgeVelocity(int dx, int dy)
    {
        if (this.state == 2)
        {
            this.velX = MathUtil.clamp(MathUtil.clamp(dx, -65536, 65536) + this.velX, -196608, 196608);
            this.velY = MathUtil.clamp(MathUtil.clamp(dy, -65536, 65536) + this.velY, -196608, 196608);
        }
    }

    /**
     * Copies angle and position to the transform; needed after methods that move the blob outside
     * step.
     */
    private void syncView()
    {
        transform.setRotation(this.angle);
        transform.moveTo(this.posX, this.posY);
    }

    /**
     * Free flight used by states 3, 4 and 5, with no friction and no screen clamping; spin is
     * added to the angle each frame.
     */
    private void integrate()
    {
        this.posX += this.velX;
        this.posY += this.velY;
        this.angle += this.spinSpeed;
        transform.setRotation(this.angle);
    }

    public final void onPress(int x, int y)
    {
        if (this.state == 2)
        {
            this.holdingTap = false;

            boolean nearTouch;
            if (this.isActive())
            {
                // Pixel distance from the blob centre; 1600 is 40 squared, so a press within 40
                // pixels counts as on the blob.
                int ex = x - (this.posX >> 16);
                int ey = y - (this.posY >> 16);
                nearTouch = ex * ex + ey * ey < 1600;
            }
            else
            {
                nearTouch = false;
            }

            if (nearTouch)
            {
                // a second tap on the blob within 10 frames
                int elapsed = GameScreen.instance.frameCounter - this.lastTapTick;
                if (elapsed < 10)
                {
                    GameScreen.instance.quitToMenu();
                }
                else
                {
                    // A single tap starts steering: step pulls the blob toward touchX/touchY while
                    // holdingTap stays true.
                    this.touchX = x;
                    this.touchY = y;
                    this.holdingTap = true;
                    this.lastTapTick = GameScreen.instance.frameCounter;
                }
            }
            else
            {
                // A press away from the blob spawns a trail from registry slot 12 at the touch
                // point (converted to 16.16), which onDrag moves and onRelease flings.
                this.dragTrail = (Hunter) EntityRegistry.getEntity(12).resolve();
                this.dragStartX = x;
                this.dragStartY = y;
                this.dragTrail.moveTo(x << 16, y << 16);
                GameScreen.instance.registerSprite(this.dragTrail);
            }
        }
    }

    /**
     * velX is set to 1, the smallest nonzero value, so isMoving reports true during the glide;
     * step zeroes it on arrival.
     */
    public final void launch(int targetX, int targetY, int speed)
    {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetSpeed = speed;
        this.angle = 0;
        this.velX = 1;
        this.state = 6;
    }

    @Override
    public final void handleMessage(int message, Object data)
    {
        // Message 3 carries the entity being tested against the blob; a knocked-out blob returns
        // early, skipping super.handleMessage too.
        if (message == 3)
        {
            if (this.state == 3)
            {
                return;
            }

            Entity sender = (Entity) data;
            int senderFlags = sender.getCategory();
            // Category bit 4 marks a ship the blob eats: on overlap the blob shows frame 2 for 40
            // frames and scores.
            if ((senderFlags & 4) != 0)
            {
                Ship ship = (Ship) sender;
                // Subtraction binds tighter than >>, so this is the centre offset in whole pixels;
                // overlap is tested on squared distances, with no square root.
                int dx = this.posX - ship.posX >> 16;
                int dy = this.posY - ship.posY >> 16;
                int reach = this.radius + ship.radius;
                if (dx * dx + dy * dy <= reach * reach)
                {
                    this.animFrame = 2;
                    this.animTimer = 40;

                    // An eaten ship scores 50, or 25 while the combo meter is above zero.
                    int scoreValue = 50;
                    if (this.combo > 0)
                    {
                        scoreValue = 25;
                        // Removes one whole unit and drops the fraction, floored at 0: 2.5
                        // (163840) becomes 1.0 (65536), and 0.5 becomes 0.
                        this.combo = Math.max(0, this.combo - 65536 & -65536);
                        this.setCell(this.combo >> 16);
                    }

                    GameScreen.instance.happiness++;
                    GameScreen.instance.addScore(scoreValue, 0, ship.posX >> 16, ship.posY >> 16);
                    ship.think(false, false);
                }
            }
            else if ((senderFlags & 8) != 0)
            {
                // Category bit 8 is a crash; the knockback and combo below apply only while
                // playing.
                Ship ship = (Ship) sender;
                int dx = this.posX - ship.posX >> 16;
                int dy = this.posY - ship.posY >> 16;
                int dist2 = dx * dx + dy * dy;
                int reach = this.radius + ship.radius;
                if (dist2 <= reach * reach)
                {
                    ship.think(false, false);
                    if (this.state == 2)
                    {
                        int kx;
                        int ky;
                        // Centres one pixel or less apart give no usable direction, so a fixed
                        // push of 2.0 on both axes is used.
                        if (dist2 <= 1)
                        {
                            kx = 131072;
                            ky = 131072;
                        }
                        else
                        {
                            // dist2 << 16 is the squared pixel distance in 16.16, so scale is the
                            // distance and kx, ky push away from the ship at about 2 pixels per
                            // frame; dx 30, dy 40 gives scale 50 and a push of (1.2, 1.6).
                            int scale = FixedMath.sqrt(dist2 << 16);
                            kx = 2 * FixedMath.div(dx << 16, scale);
                            ky = 2 * FixedMath.div(dy << 16, scale);
                        }

                        this.velX += kx;
                        this.velY += ky;

                        // Contact point where the spark appears, the fraction radius/reach of the
                        // way from the blob centre to the ship centre.
                        int sx = MathUtil.lerp(this.posX, ship.posX, this.radius, reach);
                        int sy = MathUtil.lerp(this.posY, ship.posY, this.radius, reach);

                        Particle particle = (Particle) EntityRegistry.getEntity(1).resolve();
                        particle.setMotion(sx, sy, kx, ky, 0, 0);
                        GameScreen.instance.registerSprite(particle);

                        // Only below a full meter of 5.0 does a crash add combo, count a crash and
                        // play effects.
                        if (this.combo < 327680)
                        {
                            // The bonus depends on the ship's kind; combo 4.5 plus a factor of 1.0
                            // gives cell 5, which triggers the knockout below.
                            int bonus = Ship.speedFactors[ship.kind] & this.hitMask;
                            this.combo += bonus;
                            int cell = Math.min(5, this.combo >> 16);
                            this.setCell(cell);

                            this.animFrame = 1;
                            this.animTimer = 40;

                            ++GameScreen.instance.crashes;
                            if (cell == 5)
                            {
                                // Knockout: steering and any trail are dropped, the blob spins
                                // away along the last push in state 3, and frame 1 is held by the
                                // frozen timer.
                                this.clearTrail();
                                this.state = 3;
                                this.velX = kx;
                                this.velY = ky;
                                this.spinSpeed = 2287;
                                this.animTimer = Integer.MAX_VALUE;
                            }

                            ((SoundEffect) EntityRegistry.getEntity(22)).playIfDue();
                            // The vibration is longer on a knockout than on an ordinary crash.
                            Platform.vibrate(this.state == 3 ? 500 : 100);
                        }
                    }
                }
            }
        }

        super.handleMessage(message, data);
    }

    public final void onDrag(int x, int y)
    {
        if (this.state == 2)
        {
            // While steering, only the touch target moves.
            if (this.holdingTap)
            {
                this.touchX = x;
                this.touchY = y;
            }
            else if (this.dragTrail != null)
            {
                // The delta is taken per event, not since the press, so the flick reflects only
                // the last movement.
                this.dragDeltaX = x - this.dragStartX;
                this.dragDeltaY = y - this.dragStartY;
                this.dragStartX = x;
                this.dragStartY = y;
                this.dragTrail.moveTo(x << 16, y << 16);
            }
        }
    }

    public final void onRelease(int x, int y)
    {
        if (this.state == 2)
        {
            if (this.holdingTap)
            {
                this.holdingTap = false;
            }
            else if (this.dragTrail != null)
            {
                // The last drag delta in 16.16; a release with no recent movement starts the trail
                // at rest.
                int scaleX = this.dragDeltaX << 16;
                int scaleY = this.dragDeltaY << 16;

                if ((scaleX | scaleY) == 0)
                {
                    this.dragTrail.start(x << 16, y << 16, 0, 0);
                }
                else
                {
                    // The speed is the delta length capped at 10 pixels and mapped to a whole
                    // number from 0 to 4, then applied along the drag direction: a 5-pixel last
                    // move gives 327680 * 4 / 655360 = 2, and any move under 2.5 pixels gives 0.
                    int mag = FixedMath.length(scaleX, scaleY);
                    int capped = Math.min(mag, 655360);
                    int burst = capped * 4 / 655360;
                    int bvx = FixedMath.div(scaleX, mag) * burst;
                    int bvy = FixedMath.div(scaleY, mag) * burst;
                    this.dragTrail.start(x << 16, y << 16, bvx, bvy);
                }

                // The trail now moves on its own; clearing the reference lets the next press
                // create a new one.
                this.dragTrail = null;
            }
        }
    }

    @Override
    public final void onActivate()
    {
        super.onActivate();
        // Draws the face sheet at the blob's transform after the body.
        this.animator.setFrame(this.animFrame);
        this.animator.draw(this.transform);
    }

    public final void nudge(int dx, int dy)
    {
        if (this.state == 2)
        {
            // Input is scaled by 4 before the per-call and total clamps in nudgeVelocity.
            this.nudgeVelocity(FixedMath.mul(262144, dx), FixedMath.mul(262144, dy));
        }
    }

    @Override
    public final void step()
    {
        int nextDx;
        int nextDy;
        int dist;
        int cell;

        switch (this.state)
        {
            case 2:
                // Steering speed grows with the pixel distance to the touch point, 0 to 5.0 over
                // 64 pixels and capped at 5.0: 32 pixels away gives 2.5 (163840). The velocity is
                // overwritten, not added to.
                if (this.holdingTap)
                {
                    nextDx = this.touchX - (this.posX >> 16);
                    nextDy = this.touchY - (this.posY >> 16);
                    cell = Math.min(MathUtil.lerp(0, 327680, FixedMath.isqrt(nextDx * nextDx + nextDy * nextDy), 64), 327680);
                    this.aimVelocity(this.touchX << 16, this.touchY << 16, cell);
                }

                // Friction moves each axis toward zero by at most 2048 (1/32 pixel) per frame, so
                // 3.0 takes 96 frames to stop; position is then clamped to the screen without
                // zeroing velocity.
                this.velX += MathUtil.clamp(-this.velX, -2048, 2048);
                this.velY += MathUtil.clamp(-this.velY, -2048, 2048);
                this.posX = MathUtil.clamp(this.posX + this.velX, 0, this.maxX);
                this.posY = MathUtil.clamp(this.posY + this.velY, 0, this.maxY);
                break;
            case 3:
                // Knockout flight lasts until the blob leaves the screen; it then removes itself
                // and skips the transform and animation update.
                this.integrate();
                if (!this.isVisibleOnScreen())
                {
                    GameScreen.instance.removeSprite(this);
                    return;
                }
                break;
            case 4:
                this.integrate();
                // Lands once above the bottom edge when the angle remainder modulo 411775 is at
                // most 6862, the per-frame spin dropIn sets, so the window is one frame wide; the
                // rotation then resets and state 8 only coasts.
                if (this.posY < this.maxY && this.angle % 411775 <= 6862)
                {
                    this.state = 8;
                    this.transform.setRotation(0);
                }
                break;
            case 5:
                this.integrate();
                if (!this.isVisibleOnScreen())
                {
                    // Returns to idle off screen; unlike state 3, the sprite stays registered.
                    this.state = 0;
                }
                break;
            case 6:
                int targetX = this.targetX;
                int targetY = this.targetY;
                int speed = this.targetSpeed;
                nextDx = targetX - this.posX;
                nextDy = targetY - this.posY;
                int absDx = Math.abs(nextDx);
                int absDy = Math.abs(nextDy);
                boolean arrived;
                // Within one pixel on both axes, it snaps to the target instead of taking
                // sub-pixel steps.
                if (absDx < 65536 && absDy < 65536)
                {
                    this.posX = targetX;
                    this.posY = targetY;
                    arrived = true;
                }
                else
                {
                    dist = FixedMath.length(nextDx, nextDy);
                    int dvx = FixedMath.mul(speed, FixedMath.div(nextDx, dist));
                    int dvy = FixedMath.mul(speed, FixedMath.div(nextDy, dist));
                    // Each axis step is clamped to the remaining distance, so the glide never
                    // overshoots.
                    int capX = MathUtil.clamp(dvx, -absDx, absDx);
                    int capY = MathUtil.clamp(dvy, -absDy, absDy);
                    this.posX += capX;
                    this.posY += capY;
                    arrived = false;
                }
                if (arrived)
                {
                    this.state = 0;
                    this.velY = 0;
                    this.velX = 0;
                }
                break;
            case 7:
                // Here cell holds the number of frames since fallOut.
                cell = GameScreen.instance.frameCounter - this.launchTick;
                if (cell > 40)
                {
                    // After 40 frames a particle from slot 4 replaces the blob, which removes
                    // itself.
                    Particle particle = (Particle) EntityRegistry.getEntity(4).resolve();
                    particle.setMotion(this.posX, this.posY, 0, 0, 0, 0);
                    GameScreen.instance.registerSprite(particle);
                    this.state = 0;
                    GameScreen.instance.removeSprite(this);
                    return;
                }
                // shrink over 40 frames
                dist = MathUtil.lerp(65536, 8192, cell, 40);
                // Scale runs from 1.0 to 8192, one eighth; frame 20 gives 36864.
                this.transform.setScale(dist);
                break;
            case 8:
                // Same friction and screen clamp as play, with no input.
                this.velX += MathUtil.clamp(-this.velX, -2048, 2048);
                this.velY += MathUtil.clamp(-this.velY, -2048, 2048);
                this.posX = MathUtil.clamp(this.posX + this.velX, 0, this.maxX);
                this.posY = MathUtil.clamp(this.posY + this.velY, 0, this.maxY);
                break;
        }
        // Every state that gets this far pushes its position to the transform.
        this.transform.moveTo(this.posX, this.posY);
        // Post-decrement fires when the timer was already 0, so a timer of n lasts n+1 frames.
        // Frames 5 and 6 alternate every 5–10 frames, frame 0 blinks to 4 for 5 frames, and any
        // other frame returns to 0 for 50–200 frames.
        if (this.animTimer-- <= 0)
        {
            if (this.animFrame == 5)
            {
                this.animFrame = 6;
                this.animTimer = MathUtil.random(5, 10);
            }
            else if (this.animFrame == 6)
            {
                this.animFrame = 5;
                this.animTimer = MathUtil.random(5, 10);
            }
            else if (this.animFrame == 0)
            {
                this.animFrame = 4;
                this.animTimer = 5;
            }
            else
            {
                // Leaving frames 1 and 2 plays a sound picked by a random offset from slots 19 and
                // 25.
                if (this.animFrame == 1)
                {
                    ((SoundEffect) EntityRegistry.getEntity(19 + MathUtil.random(2))).playIfDue();
                }
                else if (this.animFrame == 2)
                {
                    ((SoundEffect) EntityRegistry.getEntity(25 + MathUtil.random(2))).playIfDue();
                }
                this.animFrame = 0;
                this.animTimer = MathUtil.random(50, 200);
                // With the combo meter at 5 or more, frame 3 is held indefinitely instead.
                if (this.combo >> 16 >= 5)
                {
                    this.animFrame = 3;
                    this.animTimer = Integer.MAX_VALUE;
                }
            }
        }
        super.step();
    }

    @Override
    public final void onReset()
    {
        super.onReset();
        // Body sheet from slot 22, stored in the inherited sheet field.
        this.sheet = SpriteSheet.get(22);
        this.setSheet(this.sheet);

        this.combo = 0;
        // Radius 48 pixels; the start spot is centred horizontally, radius plus 20 pixels above
        // the bottom, the same home spot bounceBack glides back to.
        this.radius = 48;
        this.setCell(0);
        this.setCollision(1, 12);

        this.angle = 0;
        // Screen size in 16.16, used as the clamp bounds in play and coasting.
        this.maxX = GameScreen.screenWidth << 16;
        this.maxY = GameScreen.screenHeight << 16;
        this.posX = this.maxX / 2;
        this.posY = this.maxY - (this.radius + 20 << 16);
        this.syncView();

        // Bounds follow the radius set above, so this must come after it.
        this.updateCorners();
        this.state = 0;
        this.velX = 0;
        this.velY = 0;
        this.spinSpeed = 0;
        this.animFrame = 0;
        this.animTimer = MathUtil.random(50, 200);
        this.animator = SpriteSheet.get(15);
        this.animator.setFrame(this.animFrame);
        this.lastTapTick = 0;
        this.holdingTap = false;
    }

    public final void tilt(int x, int y)
    {
        if (this.state == 2)
        {
            // Axes are swapped, negated and scaled by 2: tilt y drives horizontal velocity and
            // tilt x drives vertical.
            this.nudgeVelocity(-FixedMath.mul(131072, y), -FixedMath.mul(131072, x));
        }
    }

    @Override
    public final void updateCorners()
    {
        super.updateBounds(this.radius);
    }

    public final boolean isPlaying()
    {
        return this.state == 2;
    }

    public final boolean isFlying()
    {
        return this.state == 4 || this.state == 5;
    }

    public final boolean isMoving()
    {
        // Any nonzero bit in either velocity counts, so launch's velX of 1 reports moving.
        return (this.velX | this.velY) != 0;
    }

    /**
     * Starts centred two radii below the screen and heads for the bottom centre at 2.0 while
     * spinning; step's state 4 decides when it has landed. The combo meter starts empty.
     */
    public final void dropIn()
    {
        this.combo = 0;
        this.setCell(0);
        this.angle = 0;
        this.posX = this.maxX / 2;
        this.posY = this.maxY + (this.radius * 2 << 16);
        this.spinSpeed = 6862;
        this.aimVelocity(this.maxX / 2, this.maxY, 131072);
        this.state = 4;
        this.syncView();
    }

    /**
     * Heads for two radii above the top at 4.0 while spinning; step returns it to idle once off
     * screen.
     */
    public final void dropOut()
    {
        this.angle = 0;
        this.spinSpeed = 6862;
        this.aimVelocity(this.maxX / 2, -(this.radius * 2) << 16, 262144);
        this.state = 5;
        this.syncView();
    }

    public final void idle()
    {
        this.state = 0;
    }

    public final void activate()
    {
        this.state = 2;
    }

    public final void fallOut()
    {
        this.state = 7;
        // step measures the 40-frame shrink from this tick.
        this.launchTick = GameScreen.instance.frameCounter;
    }

    /**
     * State 1 has no case in step, so the blob stays put showing frames 5 and 6. If it is within
     * two radii of a side or four radii of the top, launch instead glides it home at 4.0 and
     * switches it to state 6.
     */
    public final void bounceBack()
    {
        this.state = 1;
        this.animFrame = 5;
        this.animTimer = 2;
        int px = this.posX >> 16;
        int py = this.posY >> 16;
        if (Math.min(px, GameScreen.screenWidth - px) < this.radius * 2 || py < this.radius * 4)
        {
            this.launch(this.maxX / 2, this.maxY - (this.radius + 20 << 16), 262144);
        }
    }

    /**
     * Back to play with a fresh blink delay.
     */
    public final void resume()
    {
        this.state = 2;
        this.animFrame = 0;
        this.animTimer = MathUtil.random(50, 200);
    }

    /**
     * Ends any press in progress: steering stops and a trail not yet released is taken off the
     * screen.
     */
    public final void clearTrail()
    {
        this.holdingTap = false;
        if (this.dragTrail != null)
        {
            GameScreen.instance.removeSprite(this.dragTrail);
            this.dragTrail = null;
        }
    }

    @Override
    public final void onFinish()
    {
        // Draws a quad at the centre in pixels, sized by the radius.
        GameScreen.drawQuad(this.posX >> 16, this.posY >> 16, this.radius);
    }
}
