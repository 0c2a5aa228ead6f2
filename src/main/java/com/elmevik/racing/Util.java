/*
 * Static helpers shared by the renderer: the local time of day in seconds, float pi constants, one
 * clock-seeded random generator and a fixed texture-environment setup.
 */
package com.elmevik.racing;

import android.text.format.Time;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Util {

    /**
     * Every getNowInSec call overwrites this one shared instance.
     */
    private static final Time time = new Time(Time.getCurrentTimezone());

    public static int getNowInSec(){
      time.setToNow();
      // Seconds since local midnight, e.g. 13:05:20 gives 46800 + 300 + 20 = 47120.
      return time.hour * 3600 + time.minute * 60 + time.second;
    }

    public static final float PI = 3.1415927f;
    /**
     * Half of pi, not two pi.
     */
    public static final float PI2 = PI/2;

    public static final Random rnd = new Random(System.currentTimeMillis());

    /**
     * Sets some defaults for texturing
     */
    public static void setDefaultGLValues(GL10 gl) {
        // The COMBINE_* and SRC/OPERAND values below are used by GL only while the mode is
        // GL_COMBINE; under MODULATE they stay stored.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
               GL10.GL_MODULATE);
        // RGB result is texture colour times the previous stage's colour; source 2 is set but
        // MODULATE reads only sources 0 and 1.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB, GL11.GL_CONSTANT);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB, GL10.GL_SRC_ALPHA);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL10.GL_TEXTURE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL11.GL_PREVIOUS);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC2_ALPHA, GL11.GL_CONSTANT);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND2_ALPHA, GL10.GL_SRC_ALPHA);
        
        // All-zero constant colour, read wherever GL_CONSTANT is chosen as a source.
        float texEnvColor[] = { 0.0f, 0.0f, 0.0f, 0.0f };
        gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR,
                texEnvColor, 0);    	
    }
    
}
