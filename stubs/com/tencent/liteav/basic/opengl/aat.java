// Stand-in for LiteAV's GL filter base: keeps program, size and state, and draws each frame into
// a texture handed out by the stand-in's counter instead of running a shader.
package com.tencent.liteav.basic.opengl;

import android.util.Log;

import com.tencent.filter.BaseFilter;
import com.tencent.filter.GLSLRender;
import com.tencent.filter.aht;

public class aat {
    private static final String TAG = "aat";
    protected int a;
    protected int e;
    protected int f;
    protected boolean g;
    protected boolean o;
    private final BaseFilter drawFilter = new BaseFilter(GLSLRender.a);
    private final aht output = new aht();

    public void a(int width, int height) {
        Log.d(TAG, "a(" + width + ", " + height + ")");
        e = width;
        f = height;
    }

    public boolean b() {
        Log.d(TAG, "b()");
        return true;
    }

    public void a_() {
        Log.d(TAG, "a_()");
    }

    public void a(int location, float value) {
        Log.d(TAG, "a(" + location + ", " + value + ")");
    }

    public int b(int textureId) {
        Log.d(TAG, "b(" + textureId + ")");
        drawFilter.RenderProcess(textureId, e, f, -1, 1.0, output);
        return output.a();
    }

    public void d() {
        Log.d(TAG, "d()");
        output.d();
        a = 0;
        g = false;
    }
}
