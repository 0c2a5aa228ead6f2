/*
 * Holds texture names and four-int crop entries, both arrays sized by the constructor.
 */
package com.elmevik.racing;

public class Textures {
	public int[] mTextureName;
	public int[][] mCrop;
	
	Textures(int size)
	{
		mCrop = new int[size][4];
		mTextureName = new int[size];
	}
}
