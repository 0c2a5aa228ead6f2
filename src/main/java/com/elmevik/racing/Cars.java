/*
 * Owns a fixed field of five cars and their textures. The constructor reserves three texture
 * groups (seven car models, three flares, one pace car) and builds the cars. init loads the
 * images, builds Car's buffers and places each car. compute advances every car, and drawInFront
 * draws them split by depth. The car list, pace flag and model choices are static, so Car reads
 * them directly.
 */
package com.elmevik.racing;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

public class Cars extends DrawableObject {

	public static final int texCount=7;
	private static final int texTypesCount=3;
	
	public static final int TEX_CAR=0;
	public static final int TEX_FLARE=1;
	public static final int TEX_PACE_CAR=2;

	public static final int flaresTexCount=3;
	public static final int paceCarTexCount=1;

	Cars(Context context)
	{
		super(context,texTypesCount);
		
		initTex(TEX_CAR,texCount);
		initTex(TEX_FLARE,flaresTexCount);
		initTex(TEX_PACE_CAR,paceCarTexCount);
		
		generate();
	}
	
	 /**
	  * mObjs is sized once from mCount, and Car sizes its static arrays from it too, so mCount
	  * must stay fixed after construction.
	  */
	 public static int mCount=5;
	 public static Car[] mObjs=new Car[mCount];

    public static boolean paceCar=false;

    /**
     * The first availCarsCount entries hold the car model indices that preferences allow.
     */
    public static int [] availCars=new int[texCount];
    public static int  availCarsCount;

    	
    public void generate()
    {
    	for (int i=0;i<mCount;i++)
    		mObjs[i]=new Car(this,i);
    }
    
    @Override
    public void init(GL10 gl) {
        // Model indices here must match the flare cases 0 to 6 in Car.setCarType.
        loadTex(gl, TEX_CAR, 0, R.drawable.car);
        loadTex(gl, TEX_CAR, 1, R.drawable.car1);
        loadTex(gl, TEX_CAR, 2, R.drawable.car2);
        loadTex(gl, TEX_CAR, 3, R.drawable.corvette);
       	loadTex(gl, TEX_CAR, 4, R.drawable.astonmartin);
        loadTex(gl, TEX_CAR, 5, R.drawable.fordgt40);
        loadTex(gl, TEX_CAR, 6, R.drawable.viper_acr);
        loadTex(gl, TEX_PACE_CAR, 0, R.drawable.pace_car);
	    loadTex(gl, TEX_FLARE, 0, R.drawable.flare0);
        loadTex(gl, TEX_FLARE, 1, R.drawable.flare1);
        loadTex(gl, TEX_FLARE, 2, R.drawable.flare2);

        Car.init(gl,mContext);
        
    	// Runs in startNO order because each follower's start angle is taken from the car before
    	// it.
    	for (int i=0;i<mCount;i++)
    		mObjs[i].initData();
    }

    @Override
    public void draw(GL10 gl, float fromX,long deltaT)
    {
    }
    
    /**
     * Rebuilds the allowed-model list from the per-model flags, falling back to all seven when
     * none is set, then re-picks a model for every car already built.
     */
    public static void updateCars()
	{
        availCarsCount=0;
        for (int i=0;i<texCount;i++)
       		if (Preferences.mPrefCar[i]) 
       			availCars[availCarsCount++]=i;
        if (availCarsCount==0)
        	for (int i=0;i<texCount;i++)
           		availCars[availCarsCount++]=i;
        for (int i=0;i<mCount;i++)
        	if (mObjs[i]!=null)
        		mObjs[i].setCarType();
	} 

    
    public void compute(long deltaT)
    {

 	    for (int i=0;i<mCount;i++)
    		mObjs[i].compute(deltaT);
    }

    public void drawInFront(GL10 gl, float fromX,long deltaT, float maxZ, boolean inTheFront)
    {
    	// Cars with z below maxZ are drawn in the back pass and the rest in the front pass; the
    	// reverse loop draws car 0 last.
    	for (int i=mCount-1;i>=0;i--)
    		if (!inTheFront) { if (mObjs[i].z<maxZ) mObjs[i].draw(gl); }
    		else if (mObjs[i].z>=maxZ) mObjs[i].draw(gl);
    }

	
}
