/*
 * Short-lived sprite effect. A template loaded from data holds scale, tint, sheet and sound, and
 * resolve hands out a copy through a shared Recycler. Callers set the copy's motion and register
 * it, and each step moves it by its velocity until its sheet runs out of frames.
 */
package game;

import mojo.DataReader;
import mojo.SpriteSheet;

public final class Particle extends SpriteEntity
{
    /**
     * Shared by every Particle template.
     */
    private static Recycler pool = new Recycler();
    SoundEffect sound;
    private int scale;
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;

    /**
     * Position and velocity are in 16.16; acceleration is zeroed, so the particle moves in a
     * straight line.
     */
    public final void setMotion(int x, int y, int vx, int vy, int unusedA, int unusedB)
    {
        this.posX = x;
        this.posY = y;
        this.velX = vx;
        this.velY = vy;
        this.accelX = 0;
        this.accelY = 0;
    }

    @Override
    public final void copyTo(Entity dest)
    {
        // Only the loaded template values are copied; the caller sets motion after resolve.
        super.copyTo(dest);
        Particle p = (Particle) dest;
        p.scale = this.scale;
        p.sound = this.sound;
    }

    /**
     * Reads, in order, a scale percent (150 gives 98304), a colour, a sheet index and a sound
     * entity index.
     */
    @Override
    public final void load(DataReader reader)
    {
        // scale is given in percent
        this.scale = 65536 * reader.readInt() / 100;
        // The colour is forced to full alpha.
        this.lastCell = 0xff000000 | reader.readColor();
        SpriteSheet anim = SpriteSheet.get(reader.readInt());
        this.sound = (SoundEffect) EntityRegistry.getEntity(reader.readInt());
        this.setSheet(anim);
    }

    @Override
    public final void step()
    {
        // Removal is requested once the frames run out, but this step still moves and advances the
        // sprite.
        if (!this.hasFramesLeft())
        {
            GameScreen.instance.removeSprite(this);
        }

        this.posX += this.velX;
        this.posY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;

        this.transform.moveTo(this.posX, this.posY);
        super.step();
    }

    @Override
    public final void onReset()
    {
        super.onReset();
        this.transform.setScale(this.scale);
        this.setCell(0);
        this.updateCorners();
        // The spawn sound plays on each reset when the template has one.
        if (this.sound != null)
        {
            this.sound.playIfDue();
        }
    }

    @Override
    public final Entity newInstance()
    {
        return new Particle();
    }

    @Override
    public final Entity resolve()
    {
        // Returns the pooled or a new instance, filled from this template.
        return pool.exchange(this);
    }
}
