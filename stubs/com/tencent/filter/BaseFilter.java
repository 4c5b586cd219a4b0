// Stand-in for the beauty SDK's base filter: no shader runs; rendering gives the target
// frame a texture of the asked size (kept while the size stays the same).
package com.tencent.filter;

import android.util.Log;

public class BaseFilter {
    private static final String TAG = "BaseFilter";
    public BaseFilter(int shader) {
    }

    public void ApplyGLSLFilter() {
        Log.d(TAG, "ApplyGLSLFilter()");
    }

    public void ApplyGLSLFilter(boolean flip, int width, int height) {
        Log.d(TAG, "ApplyGLSLFilter(" + flip + ", " + width + ", " + height + ")");
    }

    public void nativeSetRotationAndFlip(int rotation, int flipX, int flipY) {
        Log.d(TAG, "nativeSetRotationAndFlip(" + rotation + ", " + flipX + ", " + flipY + ")");
    }

    public void setNextFilter(BaseFilter next, int[] params) {
        Log.d(TAG, "setNextFilter(" + next + ", " + params + ")");
    }

    public void ClearGLSL() {
        Log.d(TAG, "ClearGLSL()");
    }

    public void RenderProcess(int textureId, int width, int height, int target, double scale, aht frame) {
        frame.bind(width, height);
        Log.d(TAG, "RenderProcess(" + textureId + ", " + width + ", " + height + ", " + target + ", "
                + scale + ") -> " + frame.a());
    }
}
