package com.elmevik.racing;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the scene objects that hold textures: one Textures per texture type.
 */
public abstract class DrawableObject {
	protected Context mContext;
	public Textures[] textures;

	DrawableObject(Context context, int texTypesCount)
	{
		mContext = context;
		textures = new Textures[texTypesCount];
	}

	/// makes room for count textures of type texType
	void initTex(int texType, int count)
	{
		textures[texType] = new Textures(count);
	}

	/// loads texture resource to position idx of type texType
	void loadTex(GL10 gl, int texType, int idx, int resource)
	{
		LWPRenderer.loadTexture(gl, mContext, textures, texType, idx, resource);
	}

	public abstract void init(GL10 gl);

	public abstract void draw(GL10 gl, float offset, long dT);
}
