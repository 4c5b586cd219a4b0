// Stand-in for the beauty SDK's frame (texture + framebuffer): the ids come from a
// counter when a filter renders into it; a frame has no chain of earlier frames.
package com.tencent.filter;

import android.util.Log;

public class aht {
    private static int lastId;
    int texture;
    int framebuffer;
    int width;
    int height;
    private int lockCount;

    public aht() {
    }

    /** A frame over a texture that already exists (stand-in plumbing). */
    public aht(int texture, int framebuffer) {
        this.texture = texture;
        this.framebuffer = framebuffer;
    }

    void bind(int width, int height) {
        if (texture == 0 || width != this.width || height != this.height) {
            texture = ++lastId;
            framebuffer = ++lastId;
            this.width = width;
            this.height = height;
        }
    }

    public int a() {
        return texture;
    }

    public int c() {
        return framebuffer;
    }

    public void d() {
        Log.d("aht", "d()");
        texture = framebuffer = width = height = 0;
    }

    public void a(int lockCount) {
        Log.d("aht", "a(" + lockCount + ")");
        this.lockCount = lockCount;
    }
}
