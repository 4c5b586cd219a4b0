/*
 * Wraps a natively loaded GL program as an aat filter that also meets the akt interface. a() loads
 * the program into a; when the id is nonzero, b() binds it and fills the uniform location fields.
 * a(width, height) then passes an aspect ratio and a magic factor of 8 through those locations,
 * while the akt methods taking an int or a path do nothing here.
 */
package com.tencent.beauty.render;

import android.opengl.GLES20;

import com.tencent.liteav.basic.opengl.aat;
import com.tencent.liteav.beauty.VPNativeLoad;
import com.tencent.liteav.beauty.b.akt;

public class EyeEnlargeFilter extends aat implements akt {

    /**
     * Each location stays 0 until b() fills it. A value of -1 means the program has no active
     * uniform of that name, which glGetUniformLocation reports without raising a GL error.
     */
    int scaleRatioLocation;
    int leftEyeCenterPositionLocation;
    int rightEyeCenterPositionLocation;
    int aspectRatioLocation;
    int sinOffsetLocation;
    int cosOffsetLocation;
    int longAxisLeftLocation;
    int shortAxisLeftLocation;
    int shortAxisOriginLeftLocation;
    int longAxisRightLocation;
    int shortAxisRightLocation;
    int shortAxisOriginRightLocation;
    int magicFactorLocation;

    float offsetX = 0.0f;
    float offsetY = 0.0f;
    float step = 0.05f;

    public EyeEnlargeFilter() {
        o = true;
    }

    @Override
    public void a(int width, int height) {
        // After super.a, setAspectRatio gets f divided by e as a float, e.g. 1280 and 720 give
        // about 1.778. Both setters pass locations found in b(), so b() must run before the first
        // resize.
        super.a(width, height);
        setAspectRatio((float) f / e);
        setMagicFactor(8.f);
    }

    public void setMagicFactor(float factor) {
        a(magicFactorLocation, factor);
    }


    @Override
    public float[] c() {
        // Returns null, while FaceContourFilter returns an empty array, so callers of c() meet
        // both.
        return null;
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
    public boolean b() {
        boolean ret = super.b();
        // The program is bound before the lookups. The final glGetError check makes b() return
        // false on a reported GL error even when super.b() succeeded.
        GLES20.glUseProgram(this.a);
        scaleRatioLocation= GLES20.glGetUniformLocation(a,"scaleRatio");
        leftEyeCenterPositionLocation= GLES20.glGetUniformLocation(a,"leftEyeCenterPosition");
        rightEyeCenterPositionLocation=GLES20.glGetUniformLocation(a,"rightEyeCenterPosition");
        aspectRatioLocation=GLES20.glGetUniformLocation(a,"aspectRatio");
        sinOffsetLocation= GLES20.glGetUniformLocation(a,"sinOffset");
        cosOffsetLocation= GLES20.glGetUniformLocation(a,"cosOffset");
        longAxisLeftLocation=GLES20.glGetUniformLocation(a,"longAxisLeft");
        shortAxisLeftLocation= GLES20.glGetUniformLocation(a,"shortAxisLeft");
        shortAxisOriginLeftLocation=GLES20.glGetUniformLocation(a,"shortAxisOriginLeft");
        longAxisRightLocation=GLES20.glGetUniformLocation(a,"longAxisRight");
        shortAxisRightLocation= GLES20.glGetUniformLocation(a,"shortAxisRight");
        shortAxisOriginRightLocation=GLES20.glGetUniformLocation(a,"shortAxisOriginRight");
        magicFactorLocation=GLES20.glGetUniformLocation(a,"magicFactor");

        return ret  && (GLES20.glGetError() == GLES20.GL_NO_ERROR);
    }

    public void setAspectRatio(float value) {
        a(aspectRatioLocation, value);
    }

    @Override
    public boolean a() {
        VPNativeLoad.a();
        // The || short-circuits, so b() is skipped when the load returns 0; g records the outcome
        // and a_() runs in both cases.
        this.a = VPNativeLoad.nativeLoadGLProgram(3);
        if (this.a == 0 || !b())
            g = false;
        else {
            g = true;
        }
        a_();
        return g;
    }
}
