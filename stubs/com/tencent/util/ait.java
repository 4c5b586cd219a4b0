// Stand-in for the beauty SDK's feature switches: face detection is on.
package com.tencent.util;

public class ait {
    private static final ait INSTANCE = new ait();
    private final boolean faceDetect = true;

    public static ait a() {
        return INSTANCE;
    }

    public boolean c() {
        return faceDetect;
    }
}
