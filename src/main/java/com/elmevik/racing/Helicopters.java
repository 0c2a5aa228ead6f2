/*
 * Keeps a static, fixed-size array of Helicopter objects and forwards each step to every one of
 * them: the constructor builds them, init loads textures and per-object data on the GL thread,
 * then compute and draw run each frame.
 */
package com.elmevik.racing;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

public class Helicopters extends DrawableObject {
	public static int mCount = 1; 
	/**
	 * Sized from mCount once when the class loads, so the loops below stay in bounds only while
	 * mCount is not raised afterwards.
	 */
	public static Helicopter[] mObjs = new Helicopter[mCount];
	public static final int texCount = 2;
	public static final int flaresTexCount = 1;

	Helicopters(Context context) {
		super(context, texCount);
		initTex(0, 2);
		initTex(1, flaresTexCount);
		generate();
	}

	public void generate() {
		for (int i = 0; i < mCount; i++) {
			mObjs[i] = new Helicopter(this, i);
		}
	}
	
	public void adjustHeight(){
		for (int i = 0; i < mCount; i++) {
			mObjs[i].adjustHeight();
		}
	}

	@Override
	public void init(GL10 gl) {
		/// texture load
		LWPRenderer.loadTexture(gl, mContext, textures[0].mTextureName, textures[0].mCrop, 0, R.drawable.heli);
		LWPRenderer.loadTexture(gl, mContext, textures[0].mTextureName, textures[0].mCrop, 1, R.drawable.heli_a);
		LWPRenderer.loadTexture(gl, mContext, textures[1].mTextureName, textures[1].mCrop, 0, R.drawable.heli_light_red);
		
		/// init helicopters
		Helicopter.init(gl, mContext);
		for (int i = 0; i < mCount; i++) {
			mObjs[i].initData();
		}
	}

	public void compute(long dT) {
		for (int i = 0; i < mCount; i++) {
			mObjs[i].compute(dT);
		}
	}
	
	@Override
	public void draw(GL10 gl, float mOffset, long dT) {
		// Runs from the last index down, so index 0 is drawn last.
		for (int i = mCount - 1; i >= 0; i--) {
			mObjs[i].draw(gl);
		}
	}
}
