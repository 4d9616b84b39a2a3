/*
 * Runs the tint described below. start sets the range and resets elapsed, step advances the value
 * once per call, and onActivate blends a full-frame fill whose top colour byte is the current
 * value.
 */
package game;

import mojo.GlContext;
import mojo.Platform;
import mojo.Renderer;
import mojo.util.MathUtil;

/**
 * Full-screen tint that moves from `from` to `to` over `duration` steps. A nonzero duration also
 * marks it running.
 */
public final class Pulse extends Entity
{
	private int duration;
	private int from;
	private int value;
	private int elapsed;
	private int to;

	public final void start(int from, int to, int duration)
	{
		this.from = from;
		this.to = to;
		this.duration = duration;
		this.value = this.from;
		this.elapsed = 0;
	}

	@Override
	public final void onActivate()
	{
		if (this.duration != 0)
		{
			int w = Platform.getFrameWidth();
			int h = Platform.getFrameHeight();
			GlContext.current.setBlendFunc(1, 0x303);
			Renderer gfx = Platform.getRenderer();
			gfx.setColor(this.value << 24);
			gfx.fillRect(0, 0, w, h);
		}
	}

	@Override
	public final void step()
	{
		if (this.duration != 0)
		{
			this.value = MathUtil.lerp(this.from, this.to, this.elapsed, this.duration);
			// The tint ends when the interpolated value equals to. Clearing duration stops the
			// drawing and makes isDone return true. Calling start with a duration of 0 finishes
			// immediately.
			if (this.value != this.to)
				this.elapsed += 1;
			else
				this.duration = 0;
		}
	}

	public final boolean isDone()
	{
		return this.duration == 0;
	}
}
