package com.elmevik.racing;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * One helicopter crossing the sky. Its place x is a fraction of the background's width: a flight
 * starts off one side and ends once the helicopter is off the other, and a new flight begins.
 */
public class Helicopter {
	private DrawableObject mDrawable;

	/// fractions of the background's width per ms
	private static final float defSpeed = 0.00006f;
	private static final float defSpeedVar = 0.00002f;
	/// fractions of the screen's height
	private static final float minHeight = 0.55f;
	private static final float maxHeight = 0.8f;
	private static final long rotorFrame = 60;
	private static final long lightPeriod = 1200;
	private static final long lightOn = 150;
	private static final float lightSize = 0.1f;
	private static final float lightX = -0.42f;
	private static final float lightY = 0.1f;

	/// 1 flies to the right, -1 to the left
	private int side;
	float x;
	float y;
	private float speed;
	private float heightPart;
	private long rotorTime;
	private long lightTime;
	private int frame;
	private boolean lightON;

	public Helicopter(Helicopters helicopters, int index)
	{
		mDrawable = helicopters;
	}

	/**
	 * The helicopter is drawn on Car's centred quad, which Cars.init builds before Helicopters.init
	 * runs, so a negative x scale mirrors it in place.
	 */
	public static void init(GL10 gl, Context context)
	{
	}

	/// a new flight: its side, height and speed
	public void initData()
	{
		side = Util.rnd.nextBoolean() ? 1 : -1;
		heightPart = minHeight + Util.rnd.nextFloat() * (maxHeight - minHeight);
		speed = defSpeed + Util.rnd.nextFloat() * defSpeedVar;
		float margin = width() / LWPRenderer.bgSize;
		x = side > 0 ? -margin : 1 + margin;
		adjustHeight();
	}

	/// fits the flight's height to the screen's
	public void adjustHeight()
	{
		y = heightPart * LWPRenderer.mHeight;
	}

	public void compute(long dT)
	{
		x += side * speed * dT * Preferences.mPrefHeliSpeed;

		// The rotor takes turns with the heli and heli_a textures.
		rotorTime += dT;
		frame = (int) (rotorTime / rotorFrame % 2);

		lightTime += dT;
		lightON = lightTime % lightPeriod < lightOn;

		float margin = width() / LWPRenderer.bgSize;
		if (x > 1 + margin || x < -margin)
			initData();
	}

	private float width()
	{
		return mDrawable.textures[0].mCrop[0][2] * 0.5f * LWPRenderer.bgScale * Preferences.mPrefHeliSize;
	}

	public void draw(GL10 gl)
	{
		float w = width();
		// mCrop holds a negative height, see LWPRenderer.loadTexture.
		float h = -mDrawable.textures[0].mCrop[0][3] * 0.5f * LWPRenderer.bgScale * Preferences.mPrefHeliSize;

		gl.glPushMatrix();
		gl.glLoadIdentity();

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Car.vertex2Buffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Car.texBuffer2);

		// Panned with the wallpaper offset as the cars are, and mirrored when flying left.
		gl.glTranslatef(x * LWPRenderer.bgSize - LWPRenderer.mOffset * LWPRenderer.maxOffset, y, -9.0f);
		gl.glScalef(side * w, h, 1.0f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mDrawable.textures[0].mTextureName[frame]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		if (lightON) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			gl.glTranslatef(lightX, lightY, 0.0f);
			gl.glScalef(lightSize * h / w, lightSize, 1.0f);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mDrawable.textures[1].mTextureName[0]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);

		gl.glPopMatrix();
	}
}
