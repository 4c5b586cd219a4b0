// Stand-in for the beauty SDK's device helper: the JVM's free heap, in bytes shifted by 10 x unit (1 = KB).
package com.tencent.ttpic.util;

public class VideoDeviceUtil {
    public static long getRuntimeRemainSize(int unit) {
        Runtime runtime = Runtime.getRuntime();
        long remain = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return remain >> (10 * unit);
    }
}
