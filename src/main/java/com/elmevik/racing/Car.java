/*
 * Animates and draws one car of a looping race with OpenGL ES 1.x, along with its headlight flares
 * and the pace-car lights. Each car's progress is an angle kept in the shared static array ix.
 * compute advances that angle by speed and elapsed time, turns it into a screen translation, scale
 * and depth, and calls initData to respawn the car once the angle reaches PI. draw reads the
 * fields that compute leaves behind, so compute must run first. The static init must also have
 * built the buffers before any drawing. Car 0 picks the race speed and decides whether a pace car
 * runs; every other car is placed behind the one before it.
 */
package com.elmevik.racing;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Car {
	private DrawableObject	mDrawable;

	public static FloatBuffer		vertexBuffer;
	public static FloatBuffer		texBuffer;
	private static FloatBuffer		colorBuffer;
	private static FloatBuffer 		colorBuffer1;
	private static FloatBuffer 		colorBuffer2;
	public static FloatBuffer 		texBuffer2;
	public static FloatBuffer		vertex2Buffer;

	/**
	 * Upper bound for the lane value y: initData draws y from 0 to 699, and pace-car followers are
	 * clamped to that range.
	 */
	public static final float 	maxY=700;

	private int		carType;
	public float y;
	public float z;

	private static int		imgSizeW;
	private static int		imgSizeH;		
	private int				startNO;

	
	/**
	 * Leader speed is defSpeed plus up to defSpeedVar angle units per unit of deltaT, before the
	 * speed preference multiplies it.
	 */
	private static final float defSpeedVar=0.00010f;
	private static final float defSpeed=0.00070f;
	/**
	 * Speed picked by car 0 in its latest initData; each follower copies it, so the whole field
	 * moves at one speed.
	 */
	private static float leaderV;
	/**
	 * Progress angle per car, indexed by startNO and shared by all instances; the first
	 * constructor sizes it from Cars.mCount. draw skips negative values, and reaching PI triggers
	 * a respawn.
	 */
	public static float[] ix=null;
    /**
     * Set by a car's first compute after initData; compute reads the last car's flag to hold back
     * cars that have not started.
     */
    private static boolean[] started=null;

    private boolean visible;

	public static final Random rnd = new Random();

    /**
     * Unit quad with its origin at the lower-left corner, drawn as a triangle strip for the car
     * body.
     */
    private static float vertices[] = {
        0.0f, 0.0f, 0.0f,
        1.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 0.0f
    };
    
    /**
     * Unit quad centred on the origin, so each flare sits centred on its anchor point.
     */
    private static float vertices2[] = {
       -0.5f, -0.5f, 0.0f,
        0.5f, -0.5f, 0.0f,
       -0.5f,  0.5f, 0.0f,
        0.5f,  0.5f, 0.0f
    };
    
    /**
     * Samples the sub-rectangle s 0 to 0.7, t 0.3 to 1 of the car texture.
     */
    private static float tex[] = {
        0.0f, 1.0f,
        0.7f, 1.0f,
        0.0f, 0.3f,
        0.7f, 0.3f
    };

    private static float tex2[] = {
        0.0f, 1.0f, 
        1.0f, 1.0f, 
        0.0f, 0.0f,
        1.0f, 0.0f
    };
    
    private static final float R=1.0f;
    private static final float G=1.0f;
    private static final float B=1.0f;
    private static final float A1=0.06f;
    private static final float A2=0.12f;

    /**
     * White colour arrays with very low alpha for the translucent blur copies; draw's first blur
     * pass selects mColors2, alpha 0.12.
     */
    private static float mColors1[] = 
	{
    	R,G,B,A1,
    	R,G,B,A1,
    	R,G,B,A1,
    	R,G,B,A1 	
    };

    private static float mColors2[] = 
	{
    	R,G,B,A2,
    	R,G,B,A2,
    	R,G,B,A2,
    	R,G,B,A2 	
    };

    private static final int flaresCount=2;
    private static final int flaresPaceCount=4;

    /**
     * Angle window, 1.2 radians wide, in which headlight flares show; drawFlare's brightness is a
     * sine arch over this span.
     */
    static final float blindBegin=0.7f;
    static final float blindEnd=1.9f;
    
	/**
	 * Shared by all cars but animated and drawn only for car 0 during a pace lap; setCarType sets
	 * their positions.
	 */
	private static Flare [] 	mFlarePace;
    private Flare [] 	mFlare;
    private float 		xf,yf;
    float 				xshift,yshift;
    /**
     * Cosine of the progress angle from compute; it scales the blur offsets, so the copies spread
     * least near PI/2.
     */
    private float 		cosix;
    float 				imgShiftY,imgShiftX;

    public static final float PI2=(float)(Math.PI/2);
    private int mTexType=0;

    /**
     * Base screen offsets: initData adds y to X and y/maxY*46 to Y, so y=350 gives 400 and 122.
     */
    static float imgShiftXStart=50.0f;
    static float imgShiftYStart=99.0f;
    static float prefScale=1.0f;
    
    /**
     * While warmingUpTires is set, compute shifts the lane by warmUpTires*sin(ix*warmUpTires2).
     * The amplitude is 0 or 10 to 50, and the angle multiplier is 3 to 6.
     */
    boolean warmingUpTires=false;
    private float warmUpTires2;
    private float warmUpTires;
    
    /**
     * Creates this car's two headlight flares. The first car built also creates the static arrays
     * and the four shared pace-car flares. Those arrays are sized from Cars.mCount at that moment.
     */
    public Car(DrawableObject drawable, final int startNO)
    {
    	this.mDrawable=drawable;
    	this.startNO=startNO;    	    	
    	
    	if (ix==null) {
    		ix=new float[Cars.mCount];
    		started=new boolean[Cars.mCount];
    	}
    	
        mFlare=new Flare[flaresCount];
    	for (int i=0;i<mFlare.length;i++)
    		mFlare[i]=new Flare(true,false);

    	mFlare[0].type=0;
    	mFlare[0].s=2.00f;

    	mFlare[1].type=0;
    	mFlare[1].s=2.00f;
    	
		if (mFlarePace==null)
		{
			mFlarePace=new Flare[flaresPaceCount];
			for (int i=0;i<mFlarePace.length;i++)
				mFlarePace[i]=new Flare(false,true);
			
			mFlarePace[0].type=1;
			mFlarePace[0].s=0.15f;

			mFlarePace[0].initBlink(0, 0);
			
			mFlarePace[1].type=1;
			mFlarePace[1].s=0.15f;
			mFlarePace[1].initBlink(1, 0);
			
			mFlarePace[2].type=2;
			mFlarePace[2].s=0.15f;
			mFlarePace[2].initBlink(2, 0);
			
			mFlarePace[3].type=2;
			mFlarePace[3].s=0.15f;
			mFlarePace[3].initBlink(2, 0);
			
		}
    };
    
    /**
     * Copies the geometry, texture and colour arrays into direct native-order float buffers, as
     * the GL10 pointer calls need. Each buffer is rewound to position 0 so GL reads from its
     * start. Must run before any draw.
     */
    public static void init(GL10 gl, Context context)
    {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4); 
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        byteBuf = ByteBuffer.allocateDirect(vertices2.length * 4); 
        byteBuf.order(ByteOrder.nativeOrder());
        vertex2Buffer = byteBuf.asFloatBuffer();
        vertex2Buffer.put(vertices2);
        ((Buffer) vertex2Buffer).position(0);

        
        byteBuf = ByteBuffer.allocateDirect(tex.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texBuffer = byteBuf.asFloatBuffer();
        texBuffer.put(tex);
        ((Buffer) texBuffer).position(0);

        byteBuf = ByteBuffer.allocateDirect(tex2.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texBuffer2 = byteBuf.asFloatBuffer();
        texBuffer2.put(tex2);
        ((Buffer) texBuffer2).position(0);
        
        byteBuf = ByteBuffer.allocateDirect(mColors1.length * 4); 
        byteBuf.order(ByteOrder.nativeOrder());
        colorBuffer1 = byteBuf.asFloatBuffer();
        colorBuffer1.put(mColors1);
        ((Buffer) colorBuffer1).position(0);      

        byteBuf = ByteBuffer.allocateDirect(mColors2.length * 4); 
        byteBuf.order(ByteOrder.nativeOrder());
        colorBuffer2 = byteBuf.asFloatBuffer();
        colorBuffer2.put(mColors2);
        ((Buffer) colorBuffer2).position(0);      

        imgSizeW=512;
        imgSizeH=512;
    };
        
    /**
     * Car 0 becomes the pace car (texture group 2, entry 0) while Cars.paceCar is set. Otherwise
     * the car picks a random entry of Cars.availCars and places its flares at per-model points in
     * 512-pixel texture space. A type outside 0 to 6 keeps its previous flare points.
     * availCarsCount must be above zero, since Random.nextInt throws for zero.
     */
    public  void setCarType()
    {
    	if (Cars.paceCar && startNO==0)
    	{
			carType=0;
			mTexType=2;
    		mFlare[0].x=48;mFlare[0].y=102;
    		mFlare[1].x=310;mFlare[1].y=118;
	        mFlarePace[0].x=105;
	        mFlarePace[0].y=54;
    		mFlarePace[1].x=258;
    		mFlarePace[1].y=62;
    		mFlarePace[2].x=116;
    		mFlarePace[2].y=227;
    		mFlarePace[3].x=213;
    		mFlarePace[3].y=231;
    	} else {
    		carType=Cars.availCars[rnd.nextInt(Cars.availCarsCount)];
    		mTexType=0;
    		switch (carType) {
    		case 0:	mFlare[0].x=52;mFlare[0].y=110;
    				mFlare[1].x=282;mFlare[1].y=120;
    				break; 
    		case 1:	mFlare[0].x=65;mFlare[0].y=98;
    				mFlare[1].x=275;mFlare[1].y=108;
    				break; 
    		case 2:	mFlare[0].x=41;mFlare[0].y=119;
    				mFlare[1].x=300;mFlare[1].y=132;
    				break; 
    		case 3:	mFlare[0].x=52;mFlare[0].y=100;
    				mFlare[1].x=294;mFlare[1].y=110;
    				break;
    		case 4:	mFlare[0].x=52;mFlare[0].y=100;
    				mFlare[1].x=277;mFlare[1].y=110;
    				break;
    		case 5:	mFlare[0].x=52;mFlare[0].y=95;
    				mFlare[1].x=277;mFlare[1].y=102;
					break; 
    		case 6:	mFlare[0].x=52;mFlare[0].y=110;
    				mFlare[1].x=287;mFlare[1].y=125;
    				break; 
    		default:
    			break;
    		}
    	} 
    }

	/**
	 * Maps size preference 1, 2 and 3 to scales 0.75, 0.5 and 0.25; any other value gives full
	 * size.
	 */
	public static void updateSize() {
		switch(Preferences.mPrefCarSize)
		{
		case 1: prefScale=0.75f;break;
		case 2: prefScale=0.5f; break;
		case 3: prefScale=0.25f; break;
		default :
			prefScale=1.0f;
			break;
		}
	}
    
    /**
     * Respawns the car by picking zoom, pace state, model, lane and start angle. Followers read ix
     * of the car before them, so the first calls must go in startNO order.
     */
    public void initData()
    {
    	z=-8.0f;
    	// Every respawn of any car rolls the zoom again, with probability mPrefZoomInFreq.
    	if (Preferences.mPrefZoomIn && Preferences.mPrefZoomInFreq > rnd.nextFloat())
			LWPRenderer.startZoomIn();
    	else
    		LWPRenderer.stopZoomIn();
		// Only the leader toggles the pace car. A running pace car always ends at the leader's
		// respawn, so two pace laps never follow each other; otherwise one starts with probability
		// mPrefPaceCarFreq.
		if (startNO==0)
		{
			if (Cars.paceCar)
				Cars.paceCar=false;
			else if (Preferences.mPrefPaceCar && Preferences.mPrefPaceCarFreq > rnd.nextFloat())
				Cars.paceCar=true;
		}
		// Called after the pace decision so car 0 picks the pace texture when it applies.
		setCarType();
    	y=rnd.nextInt((int)maxY);
	    if (startNO==0) {
    		// Leader starts between -PI and 0, so up to half a lap passes before it becomes
    		// drawable at 0.
    		ix[startNO]=-(float)(rnd.nextFloat()*Math.PI);
    		speed=defSpeed+rnd.nextFloat()*defSpeedVar;
    		// Pace laps halve the speed; for example, 0.00075 becomes 0.000375.
    		if (Cars.paceCar)
    			speed*=0.5f;
    		leaderV=speed;
    		visible=true;
    		warmingUpTires=false;
    	}
	    else
	    {
	    	if (!Cars.paceCar)
	    	{
	    		// The last car trails the one before by only 0.01; the others trail by 0.2 to 1.2.
	    		if (startNO==Cars.mCount-1)
	    			ix[startNO]=ix[startNO-1]-0.01f;
	    		else
	    			ix[startNO]=ix[startNO-1]-rnd.nextFloat()-0.2f;
	    		warmingUpTires=false;
	    	}
	    	else
	    	{
	    		// Behind a pace car the gap is 0.3 to 0.5, and the lane lies within 100 of the
	    		// leader's, clamped to 0 to 699, so the field bunches up.
	    		ix[startNO]=ix[startNO-1]-rnd.nextFloat()*0.2f-0.3f;
	    		y=Cars.mObjs[0].y+rnd.nextInt(200)-100;
	    		warmingUpTires=true;
	    		warmUpTires=rnd.nextFloat()*50;
	    		if (warmUpTires < 10) warmUpTires=0;
	    		warmUpTires2=rnd.nextInt(4)+3;
	    		
	    		if (y<0) y=0;
	    		else if (y>=maxY) y=maxY-1;
	    	}
	    	speed=leaderV;
	    	// Without a pace car, the last car is never drawn and the rest show with even odds;
	    	// during a pace lap every car shows.
	    	if (!Cars.paceCar)
	    	{
	    		if (startNO==Cars.mCount-1)
	    			visible=false;
	    		else
	    			visible=(rnd.nextFloat()<0.5f);
	    	}
	    	else
	    		visible=true;
	    }
	    // Lane offsets for compute; during warm-up, compute recomputes them every frame.
	    imgShiftY=imgShiftYStart+y/maxY*46;
	    imgShiftX=imgShiftXStart+y;
	    started[startNO]=false;
    };
    
    private float speed;
    
    /**
     * Advances the angle and derives the transform draw needs: xshift and yshift, the xf and yf
     * scale, z and cosix.
     */
    public void compute(long deltaT)
    {
    	// A car that has not started since its respawn stays frozen while the last car's started
    	// flag is set; the last car, and a lone car, are never held.
    	if (Cars.mCount>1 && startNO!=Cars.mCount-1 && !started[startNO] && started[Cars.mCount-1])
    			return;

    	if (!started[startNO]) 
    		started[startNO]=true;

		// For example, speed 0.00075 with deltaT 40 and speed preference 1 adds 0.03.
		ix[startNO]+=speed*deltaT*Preferences.mPrefSpeed;

		// At PI the lap is over, and initData places the car again, leaving this frame's transform
		// unchanged.
		if (ix[startNO]>=Math.PI) {
        	initData();
		} else {
			float sinix,k_xy,k;
			float shiftxBack,shiftxFront,shiftyBack,shiftyFront;
			float pos;
			
			// pos is 0.5 at angle 0, 1 at PI/2 and 1.5 at PI.
			pos=(float)(ix[startNO]/Math.PI+0.5);
	
			// In the second half of the lap the car is near (z -2) and grows as 0.6*pos²+0.4, from
			// 1 at PI/2 to 1.75 at PI. In the first half it is far (z -7) with k=pos, 0.5 to 1, so
			// the scale is continuous at PI/2.
			if (ix[startNO]>=PI2)
			{
				k=pos*pos*0.6f+0.4f;
				z=-2.0f;
				shiftxFront=200;shiftxBack=200;
				shiftyBack=400;shiftyFront=400;
			} else {
	    		k=pos;
	    		z=-7.0f;
	    		shiftxFront=400;shiftxBack=400;
	    		shiftyBack=150;shiftyFront=150;
	    	}

			// Lane factor shrinks the horizontal offsets as y grows: 1.1 at y 0, 0.85 at y 350,
			// about 0.7 at y 699.
			k_xy=(maxY-(y/2))/maxY;
			k_xy=k_xy+0.1f;

	    	shiftxFront*=k_xy;shiftxBack*=k_xy;
			
	    	sinix=(float) Math.sin(ix[startNO]);
		    cosix=(float) Math.cos(ix[startNO]);
	
		    // Half the 512-pixel texture size, times background scale and size preference; k is
		    // applied after the shifts.
		    xf=LWPRenderer.bgScale*imgSizeW*0.5f*prefScale;
		    yf=LWPRenderer.bgScale*imgSizeH*0.5f*prefScale;
		    
		    if (warmingUpTires)
		    {
		    	float newy=(float) (y + warmUpTires*Math.sin(ix[startNO]*warmUpTires2));
		    	imgShiftY=imgShiftYStart+newy/maxY*46;
			    imgShiftX=imgShiftXStart+newy;
		    }
		    
		    
		    // x moves against sin(angle) and y with it. At angle 0 the sine terms vanish, leaving
		    // (imgShiftX+shiftxFront) and (imgShiftY-shiftyFront), each then halved and scaled.
		    xshift=-sinix*shiftxBack+  imgShiftX+shiftxFront;
			yshift=sinix*shiftyBack+imgShiftY-shiftyFront;
	
			xshift*=LWPRenderer.bgScale*0.5f;
			yshift*=LWPRenderer.bgScale*0.5f;
	
			xf*=k;
		    yf*=k;
		    
		    // The shared pace flares are advanced from the leader only, once per frame.
		    if (Cars.paceCar && startNO==0)
		    {
		    	mFlarePace[0].computeBlink(deltaT);
		    	mFlarePace[1].computeBlink(deltaT);
		    	mFlarePace[2].computeBlink(deltaT);
		    	mFlarePace[3].computeBlink(deltaT);
		    }
		}
    }

    public void draw(GL10 gl)
    {
    	// Cars still before angle 0, or hidden for this lap, are not drawn.
    	if (ix[startNO]<0) return;

    	if (!visible) return;

		// mTexType selects the group (0 for cars, 2 for the pace car), and carType selects the
		// entry within it.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mDrawable.textures[mTexType].mTextureName[carType]);

		// Blur draws eight faint copies before the solid car: four diagonal at ±b and four on the
		// axes at 1.4b, with b=5 times background scale. All offsets are scaled by cosix, so the
		// spread vanishes at PI/2 and mirrors past it.
		if (Preferences.mPrefBlur)
		{
	    	int patterns=8;
	    	int maxDraw=1;
			
	    	for (int k=0;k<maxDraw;k++) {
	    		float b=0;
	    		switch (k)
	    		{
	    		case 0: 
	    			b=5.0f;
	    			colorBuffer=colorBuffer2;
	    			break;
	    		case 1: 
	    			b=18.0f;
	    			colorBuffer=colorBuffer1;
	    			break;
	    		}
	    		float b2;
	    		b=b*LWPRenderer.bgScale;
	    		b2=b*1.4f;
	    		
	    		((Buffer) colorBuffer).position(0);
	    		// While the colour array is on, its alpha of 0.12 replaces the opaque glColor4f in
	    		// drawCar, making the copies faint.
	    		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	        	gl.glColorPointer(4,GL10.GL_FLOAT,0,colorBuffer);
	    		
	    		for (int i=0;i<patterns;i++) {
	    			float bx,by;
	    			bx=0f;by=0f;
	        		switch (i)
	        		{
	        		case 0: bx=-b;by=-b;break;
	        		case 1: bx=-b;by=b;break;
	        		case 2: bx=b;by=-b;break;
	        		case 3: bx=b;by=b;break;
	        		case 4: bx=b2;by=0;break;
	        		case 5: bx=-b2;by=0;break;
	        		case 6: bx=0;by=b2;break;
	        		case 7: bx=0;by=-b2;break;
	        		}
	    			
	        		bx*=cosix;by*=cosix;
	        		
	    			drawCar(gl,bx,by);
	    		}
	    		
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    	}

		}
    	
    	// The solid car is drawn after its blur copies.
    	drawCar(gl,0,0);
        
		// Headlight flares appear only inside the blindBegin to blindEnd window; pace lights
		// appear on every frame of a pace lap.
		if (Preferences.mPrefFlare && ix[startNO]>blindBegin && ix[startNO]<blindEnd) drawFlare(gl,mFlare);
		if (Cars.paceCar && startNO==0) drawFlare(gl,mFlarePace);
    }    
    
    /**
     * Draws the body quad with alpha blending at the compute transform plus (bx, by). The scroll
     * mOffset*maxOffset is subtracted from x, and Track.yshift is added to y. The matrix is reset
     * to identity inside push/pop, and texturing and blending are switched off afterwards.
     */
    private void drawCar (GL10 gl, float bx, float by)
    {
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        ((Buffer) vertexBuffer).position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    ((Buffer) texBuffer).position(0);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);

        gl.glTranslatef(xshift+bx-LWPRenderer.mOffset*LWPRenderer.maxOffset,yshift+by+Track.yshift,z);
        gl.glScalef(xf*0.7f, yf*0.7f, 1.0f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);

		gl.glPopMatrix();
    }
    
    /**
     * Draws each switched-on flare additively as a centred quad. Its position is the car position
     * plus the flare point scaled by xf/512 and yf/512; a point x of 48 with xf 256 lands 24 units
     * right of xshift.
     */
    private void drawFlare(GL10 gl, Flare[] flare)
    {
        gl.glPushMatrix();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        
        // Brightness arches over the window: 0 at 0.7, 1 at 1.3, 0 at 1.9.
        float br = (float)Math.sin((float)((ix[startNO]-blindBegin)/1.2f*Math.PI));
        
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer2);

    	for (int i=0;i<flare.length;i++)
    	{
    		if (flare[i].ON) {
    	
		        gl.glLoadIdentity();
		        
		        gl.glBindTexture(GL10.GL_TEXTURE_2D, mDrawable.textures[Cars.TEX_FLARE].mTextureName[flare[i].type]);
		        
		        // Flares with always set ignore the arch and use full white.
		        if (flare[i].always)
		        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		        else
		        	gl.glColor4f(br, br, br, 1.0f);
		        
		        float x=xshift-LWPRenderer.mOffset*LWPRenderer.maxOffset+flare[i].x*(xf/512.0f);
		        float y=yshift+Track.yshift+flare[i].y*(yf/512.0f);
				
		        gl.glTranslatef(x,y,z);
		        
		        // Rotating flares turn from -90 degrees at screen x 0 to -180 degrees at x equal
		        // to mWidth.
		        if (flare[i].rotate)
					gl.glRotatef(-90-90*(x/LWPRenderer.mWidth),0,0,1);
		        
		        gl.glScalef(xf*flare[i].s, yf*flare[i].s, 1.0f);
		
		        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex2Buffer);
		        
		        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices2.length / 3);

    		}
        
    	}
    	
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Points the vertex array back at the car quad, and resets colour to white and blending to
        // ONE/ZERO.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
        
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        
        gl.glPopMatrix();
    }
    
    /**
     * Logs every car's angle on one line under the tag LWP.
     */
    public static void print()
    {
    	String str="";
    	for (int i=0;i<Cars.mCount;i++)
    		str+="ix["+i+"] "+ix[i]+" ";
    	Log.d("LWP",str);
    }
    
}
