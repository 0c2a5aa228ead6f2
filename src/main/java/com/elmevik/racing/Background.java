package com.elmevik.racing;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the sky: one of six backgrounds as a square of the screen's longer side, panned with the
 * wallpaper offset. Manually the available backgrounds take turns with a short cross-fade; with
 * day simulation the current one is lit by the time of day. All state is static, so init must run
 * before draw. The quad is Car's unit square, which Cars.init builds before the first frame.
 */
public class Background {

    public static final int bgCount = 6;
    /// one background for each of the preferences bg0 to bg5
    private static final int resources[] = {
            R.drawable.background_small,
            R.drawable.background2_small,
            R.drawable.background5_small,
            R.drawable.background6_small,
            R.drawable.background7_small,
            R.drawable.background_blue };

    private static Textures textures = new Textures(bgCount);
    public static boolean initialized = false;
    public static int imgSize;

    private static int availBg[] = new int[bgCount];
    public static int availBgCount;
    static int current = 0;
    /// the background fading out, or -1
    private static int previous = -1;
    private static float fade = 1;
    private static final float fadeTime = 1000;

    /// the light left at night, when dayLight is lowest
    private static final float nightLight = 0.15f;
    static float dayLight = 1;

    private Background() {
    }

    public static void init(GL10 gl, Context context) {
        for (int i = 0; i < bgCount; i++)
            LWPRenderer.loadTexture(gl, context, textures.mTextureName, textures.mCrop, i, resources[i]);
        // The bitmap's width, which loadTexture keeps in the crop.
        imgSize = textures.mCrop[0][2];
        initialized = true;
    }

    /**
     * The selected backgrounds are available, all of them when none is selected. The current one
     * stays while it is still available.
     */
    public static void updateBg() {
        availBgCount = 0;
        for (int i = 0; i < bgCount; i++)
            if (Preferences.mPrefBg[i])
                availBg[availBgCount++] = i;
        if (availBgCount == 0)
            for (int i = 0; i < bgCount; i++)
                availBg[availBgCount++] = i;
        for (int i = 0; i < availBgCount; i++)
            if (availBg[i] == current)
                return;
        current = availBg[0];
        previous = -1;
    }

    /// the next available background, fading in
    public static void change() {
        int next = availBg[0];
        for (int i = 0; i < availBgCount; i++)
            if (availBg[i] > current) {
                next = availBg[i];
                break;
            }
        previous = current;
        current = next;
        fade = 0;
    }

    public static void draw(GL10 gl, long dT) {
        if (previous >= 0) {
            fade += dT / fadeTime;
            if (fade >= 1)
                previous = -1;
        }
        if (previous >= 0)
            drawBg(gl, previous, 1, 1);
        drawBg(gl, current, 1, previous >= 0 ? fade : 1);
    }

    /**
     * The light for that second of the day: full by day, nightLight by night, with a ramp of
     * mPrefSunriseSunsetDuration minutes centred on the sunrise and sunset hours.
     */
    public static void animateDay(int sec) {
        float sunrise = Preferences.mPrefSunriseTime * 3600;
        float sunset = Preferences.mPrefSunsetTime * 3600;
        float half = Preferences.mPrefSunriseSunsetDuration * 60 / 2f;
        float light;
        if (sec < sunrise - half || sec > sunset + half)
            light = 0;
        else if (sec < sunrise + half)
            light = (sec - (sunrise - half)) / (2 * half);
        else if (sec > sunset - half)
            light = (sunset + half - sec) / (2 * half);
        else
            light = 1;
        dayLight = nightLight + (1 - nightLight) * light;
    }

    public static void drawDay(GL10 gl) {
        drawBg(gl, current, dayLight, 1);
    }

    private static void drawBg(GL10 gl, int bg, float light, float alpha) {
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // The texture is modulated by this colour: light darkens it, alpha fades it in.
        gl.glColor4f(light, light, light, alpha);

        gl.glTranslatef(-LWPRenderer.mOffset * LWPRenderer.maxOffset, 0, -20.0f);
        gl.glScalef(LWPRenderer.bgSize, LWPRenderer.bgSize, 1);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.mTextureName[bg]);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Car.texBuffer2);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Car.vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glColor4f(1, 1, 1, 1);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        gl.glPopMatrix();
    }
}
