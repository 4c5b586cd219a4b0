// Stand-in for LiteAV's GL readback helper: no pixels exist, so the frame read back is the
// texture id's low byte in every byte.
package com.tencent.c;

import android.util.Log;

import java.util.Arrays;

public class adt {
    public static void a(int textureId, int width, int height, byte[] out, int framebuffer) {
        Log.d("adt", "a(" + textureId + ", " + width + ", " + height + ", " + out.length + " bytes, "
                + framebuffer + ")");
        Arrays.fill(out, (byte) textureId);
    }
}
