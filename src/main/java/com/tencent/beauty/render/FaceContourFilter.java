/*
 * Wraps a natively loaded GL program as an aat filter for the akt interface. a() loads the program
 * into a; when the id is nonzero, b() binds it and looks up the contour, radius and ratio uniform
 * locations. a(width, height) then passes an aspect ratio through the stored location. The akt
 * methods taking an int or a path do nothing, and c() returns an empty array rather than null.
 */
package com.tencent.beauty.render;

import android.opengl.GLES20;

import com.tencent.liteav.basic.opengl.aat;
import com.tencent.liteav.beauty.VPNativeLoad;
import com.tencent.liteav.beauty.b.akt;

public class FaceContourFilter extends aat implements akt {
    final static String TAG = "abt";

    float leftThreshold = 0.3f;
    float rightThreshold = 0.45f;

    float leftOffset = 0.f;
    float rightOffset = 0.0f;

    float[] leftContourBuffer = new float[10];
    float[] rightContourBuffer = new float[10];

    int arraySizeLocation;
    int radiusLocation;
    int leftContourPointsLocation;
    int rightContourPointsLocation;
    int aspectRatioLocation;

    int scaleRatioLocation;
    int leftRatioLocation;
    int rightRatioLocation;

    public FaceContourFilter() {
        o = true;
    }

    @Override
    public void a(int width, int height) {
        // After super.a, passes f divided by e as a float. aspectRatioLocation is 0 until b() has
        // run, so b() must come before the first resize.
        super.a(width, height);
        setAspectRatio((float) f / e);
    }

    @Override
    public boolean b() {
        boolean ret = super.b();
        GLES20.glUseProgram(this.a);

        arraySizeLocation = GLES20.glGetUniformLocation(a, "arraySize");
        radiusLocation = GLES20.glGetUniformLocation(a, "radius");
        scaleRatioLocation = GLES20.glGetUniformLocation(a, "scaleRatio");
        leftContourPointsLocation = GLES20.glGetUniformLocation(a, "leftContourPoints");
        rightContourPointsLocation = GLES20.glGetUniformLocation(a, "rightContourPoints");

        aspectRatioLocation = GLES20.glGetUniformLocation(a, "aspectRatio");

        leftRatioLocation = GLES20.glGetUniformLocation(a, "leftRatio");
        rightRatioLocation = GLES20.glGetUniformLocation(a, "rightRatio");

        // Returns false when super.b() fails or glGetError reports an error after the lookups. A
        // name with no active uniform just yields -1.
        return ret && (GLES20.glGetError() == GLES20.GL_NO_ERROR);
    }

    public void setAspectRatio(float value) {
        a(aspectRatioLocation, value);
    }

    @Override
    public boolean a() {
        VPNativeLoad.a();
        // b() is skipped when the load returns 0; g holds the result and a_() runs either way.
        this.a = VPNativeLoad.nativeLoadGLProgram(4);
        if (this.a == 0 || !b())
            g = false;
        else {
            g = true;
        }

        a_();
        return g;
    }

    @Override
    public void a_(int progress) {

    }

    @Override
    public void c(int progress) {

    }

    @Override
    public void d(int progress) {

    }

    @Override
    public void e(int progress) {

    }

    @Override
    public void f(int progress) {

    }

    @Override
    public void g(int progress) {

    }

    @Override
    public void a(String path) {

    }

    @Override
    public float[] c() {
        return new float[0];
    }
}
