/*
 * Draws a blended, scrolling texture over a trapezoid with OpenGL ES 1.0 fixed-function calls,
 * keeping all geometry, buffers and texture names in static fields. init must run first, with a
 * current GL context: it fills native-order direct buffers and uploads one bitmap into the first
 * generated texture. compute then advances a time-driven shift and rewrites the texture
 * coordinates, and draw renders the four-vertex strip positioned from LWPRenderer's offset and
 * size fields.
 */
package com.elmevik.racing;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Smoke {
	private static final float cR = 0.7f;
	private static final float cG = 0.7f;
	private static final float cB = 0.7f;
	private static final float cATOP = 0.9f;
	private static final float cABOT = 0.0f;
	
	private static FloatBuffer vertexBuffer;   // Buffer for vertex-array
	private static FloatBuffer colorBuffer;   // Buffer for vertex colors
	private static FloatBuffer texBuffer;
	
	static float w = 5;
	/**
	 * Bottom edge spans x 0..1 at y 0 and top edge x -2..3 at y 1; as a triangle strip these four
	 * points form one trapezoid.
	 */
	private static float[] vertices = {
		0.0f, 0.0f, 0.0f,  
		1.0f, 0.0f, 0.0f,
		-2.0f, 1.0f, 0.0f,
		-2.0f+w, 1.0f, 0.0f,
	};

	public static final int texCount = 5;
	
	// four texture components (s, t, r, q) per vertex
	private static float[] tex = {
	        0.0f, 1.0f,
	        0.0f, 1.0f,
	        1.0f, 1.0f,
	        0.0f, 1.0f,
	        
	        0.0f, 0.0f,
	        0.0f, w,
	        3.0f, 0.0f,
	        0.0f, w,
	    };
	
	private static float mColors1[] = 
	{
		cR, cG, cB, cABOT, 	
		cR, cG, cB, cABOT, 
		cR, cG, cB, cATOP,
		cR, cG, cB, cATOP,
	};
	
	private static int[] textures = new int[texCount];
	public static boolean initialized = false;
	
	private static float shiftRate = 0.00001f;
	private static float shift = 0;
	public static int imgSize;
	
	public static void init(GL10 gl, Context context)
	{
		initialized = true;
		
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		// GL reads this memory directly, so it must use the platform's byte order.
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(tex.length*4);
		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();
		texBuffer.put(tex);
		texBuffer.position(0);
	    int startIx = 0;
		int count = texCount;
		int texIx = 0;
		Bitmap bitmap;
		{
			gl.glGenTextures(count, textures, startIx);

			bitmap = LWPRenderer.loadBitmap(R.drawable.cloud512);
			
		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texIx++]);
		    
		    // No mipmaps are uploaded, so the minification filter must not be a mipmap mode.
		    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);	
		    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		    bitmap.recycle();
		}
	
		ByteBuffer cbb = ByteBuffer.allocateDirect(mColors1.length*4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(mColors1);
		colorBuffer.position(0);
		
		imgSize = bitmap.getWidth();
        assert ( imgSize == bitmap.getHeight());
        bitmap.recycle();
	}

	public static void compute(long dT)
	{
		// With dT of 16, shift grows by 0.00016 per call.
		shift += shiftRate*dT;
		// Wrapping at 2 moves s by two and t by one whole texture length, so with repeat wrapping
		// the jump does not show.
		if (shift >= 2)
			shift = shift % 2;
		// After dividing by q, s runs from shift to shift+1 and t is shift/2 on top, shift/2+1 on
		// the bottom; top vertices carry q = w, e.g. tex[12]/w = 1+shift, so the wide top edge
		// interpolates with perspective.
		tex[0] = shift;
		tex[1] = shift/2+1;
		tex[4] = shift+1;
		tex[5] = shift/2+1;
		tex[8] = shift*w;
		tex[9] = shift*w/2;
		tex[12] = w +shift*w;
		tex[13] = shift*w/2;

		// Rewind before and after the put so glTexCoordPointer reads from the first element.
		texBuffer.position(0);
		texBuffer.put(tex);
		texBuffer.position(0);	        	
	}
	
    public static void draw(GL10 gl, long dT) {
    	drawBG(gl);
	}
    
    
	private static void drawBG(GL10 gl)
    {
	    gl.glPushMatrix();
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Result is src*dst + dst, so the texture only brightens what is already drawn.
        gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE);
		// Moves the quad 10 units along -z and sideways by the scroll offset; the unit quad is
		// then scaled to background width and height.
		gl.glTranslatef(-LWPRenderer.mOffset*LWPRenderer.maxOffset, 0, -10.0f);
		gl.glScalef(LWPRenderer.bgSize, LWPRenderer.mHeight, 1.0f);
	    gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0]);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    // Four components per vertex, so the q values in tex take part.
	    gl.glTexCoordPointer(4, GL10.GL_FLOAT, 0, texBuffer);	    
	    gl.glFrontFace(GL10.GL_CCW);
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); // number of coordinate values per vertex (x,y,z) is 3
	
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        int count = vertices.length/3;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count); // draw the four points

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Restores the usual premultiplied-alpha blend function before blending is disabled.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable(GL10.GL_TEXTURE_2D); 
		gl.glDisable(GL10.GL_BLEND);	
		gl.glPopMatrix();
    }
	

}
