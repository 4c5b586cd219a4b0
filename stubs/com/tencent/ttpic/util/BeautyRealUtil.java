// Stand-in for the beauty SDK's beauty helper: a type's distortion list scaled by the level.
package com.tencent.ttpic.util;

import java.util.ArrayList;
import java.util.List;

public class BeautyRealUtil {
    public static List<Float> getDistortParam(List<Float> distortList, int level, int type) {
        List<Float> scaled = new ArrayList<>();
        for (float value : distortList) {
            scaled.add(value * level);
        }
        return scaled;
    }
}
