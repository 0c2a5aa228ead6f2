/*
 * Loads one bitmap resource into a single OpenGL ES texture and draws it as a textured rectangle
 * whose position and size come from renderer and preference values. init must run with a current
 * GL context before draw, because draw relies on the vertex buffers and texture name that init
 * fills in. Both methods share only static state, so there is one track texture for the whole
 * process.
 */
package com.elmevik.racing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Track {

    private static FloatBuffer vertexBuffer;
    private static FloatBuffer texBuffer;
    /**
     * Unit square in the xy-plane, with corners ordered (0,0), (1,0), (0,1), (1,1) so that four
     * vertices form two triangles as a strip.
     */
    private static float vertices[] = {
            0, 0, 0,
            1, 0, 0,
            0, 1, 0,
            1, 1, 0
  };

    /**
     * The v coordinate is flipped against y, so the bitmap's first row (v=0) lands on the quad's
     * top edge (y=1).
     */
    private static float tex[] = {
            0, 1,
            1, 1,
            0, 0,
            1, 0 };

    private static int textures[] = new int[1];

    /**
     * Set from the decoded bitmap in init; draw does not read them.
     */
    public static int imgSizeW;
    public static int imgSizeH;
    public static float yshift = 0;


    private Track() {
    }

    public static void init(GL10 gl, Context context) {


        // GL reads client arrays from native memory, so the buffer must be direct and in native
        // byte order; 4 bytes per float.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        // Rewind so GL starts reading at the first element.
        vertexBuffer.position(0);

        byteBuf = ByteBuffer.allocateDirect(tex.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texBuffer = byteBuf.asFloatBuffer();
        texBuffer.put(tex);
        texBuffer.position(0);

        Resources res = context.getResources();

        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.track);

        gl.glGenTextures(1, textures, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );

        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bmp, 0);

        imgSizeW = bmp.getWidth();
        imgSizeH = bmp.getHeight();

        // Size is read before recycling; GL keeps its own copy of the pixels after texImage2D.
        bmp.recycle();

    }

    public static void draw(GL10 gl) {
      gl.glPushMatrix();
      // Identity makes the following translate absolute, and the push/pop pair restores the
      // caller's matrix.
      gl.glLoadIdentity();

      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glEnable(GL10.GL_BLEND);
      // Source colour is added unscaled, which suits premultiplied alpha.
      gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glColor4f(1, 1, 1, 1);

      // Recomputed every frame from -1, e.g. bgScale 0.1 and track height 0.5 give -1 - 30*0.1*0.5
      // = -2.5.
      yshift = -1;

      yshift -= 30*LWPRenderer.bgScale*Preferences.mPrefTrackHeight;

      gl.glTranslatef(-LWPRenderer.mOffset*LWPRenderer.maxOffset, yshift, -5.0f);


      // The quad becomes bgSize wide and a quarter of that high.
      gl.glScalef(LWPRenderer.bgSize, LWPRenderer.bgSize/4, 1);

      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      // 12 floats / 3 gives 4 vertices.
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisable(GL10.GL_BLEND);
      // (ONE, ZERO) is GL's initial blend function, so later draws see default blending state.
      gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);

      gl.glPopMatrix();
    }

}
