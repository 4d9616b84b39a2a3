/*
 * Fades a full-screen colour over another listener. start records the target and the range of
 * values, and each step moves the value along. onActivate draws the target first, then covers the
 * whole frame with the value placed in the colour's top byte.
 */
package game;

import mojo.Platform;
import mojo.Renderer;
import mojo.util.MathUtil;

public final class Fader extends Listener
{
	private int from;
	private int to;
	private int elapsed;
	private int duration;
	private int value;
	Listener target;
	boolean paused;

	public final void start(Listener fader, int from, int to, int time)
	{
		this.target = fader;
		this.from = from;
		this.to = to;
		this.elapsed = 0;
		this.duration = 13;
		this.value = this.from;
	}

	@Override
	public final void onActivate()
	{
		this.target.onActivate();
		int w = Platform.getFrameWidth();
		int h = Platform.getFrameHeight();
		Renderer gfx = Platform.getRenderer();
		gfx.setColor(this.value << 24);
		gfx.fillRect(0, 0, w, h);
	}

	@Override
	public final void step()
	{
		// Steps run with elapsed going from 0 to 13, which gives 14 interpolated values. The call
		// after that clears duration and sends message 4 with the target as its data.
		if (this.elapsed > this.duration)
		{
			this.duration = 0;
			this.handleMessage(4, this.target);
		}
		else
		{
			if (this.paused)
				this.target.step();
			this.value = MathUtil.lerp(this.from, this.to, this.elapsed, this.duration);
			this.elapsed += 1;
		}
	}
}
