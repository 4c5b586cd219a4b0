// Stand-in for LiteAV's native shader loader: no native library; programs 3 (eye enlarge) and
// 4 (face contour) get a new non-zero handle from a counter, any other id gets 0.
package com.tencent.liteav.beauty;

import android.util.Log;

public class VPNativeLoad {
    private static int lastProgram;

    public static void a() {
    }

    public static int nativeLoadGLProgram(int id) {
        Log.d("VPNativeLoad", "nativeLoadGLProgram(" + id + ")");
        return id == 3 || id == 4 ? ++lastProgram : 0;
    }
}
