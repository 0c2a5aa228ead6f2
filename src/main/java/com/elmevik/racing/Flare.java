package com.elmevik.racing;

/**
 * One light of a car, at x, y in the car's 512-pixel texture space and s times the car's size.
 * A blinking flare switches ON by its pattern; one that never blinks stays ON.
 */
public class Flare {
	public int type;
	public float s;
	public float x, y;
	public boolean ON = true;
	public boolean always;
	public boolean rotate;

	private static final int NO_BLINK = -1;
	/// patterns 0 and 1 take turns, each lit for half of this period
	private static final long BLINK_PERIOD = 600;
	/// pattern 2 flashes twice at the start of each of its own periods
	private static final long STROBE_PERIOD = 1000;
	private static final long STROBE_FLASH = 80;

	private int pattern = NO_BLINK;
	private long time;

	public Flare(boolean rotate, boolean always)
	{
		this.rotate = rotate;
		this.always = always;
	}

	/// starts blinking by pattern, startTime ms into it
	public void initBlink(int pattern, long startTime)
	{
		this.pattern = pattern;
		time = startTime;
		computeBlink(0);
	}

	public void computeBlink(long dT)
	{
		if (pattern == NO_BLINK)
			return;
		time += dT;
		switch (pattern) {
		case 0: ON = time % BLINK_PERIOD < BLINK_PERIOD / 2; break;
		case 1: ON = time % BLINK_PERIOD >= BLINK_PERIOD / 2; break;
		default:
			long t = time % STROBE_PERIOD;
			ON = t < STROBE_FLASH || (t >= 2 * STROBE_FLASH && t < 3 * STROBE_FLASH);
			break;
		}
	}
}
