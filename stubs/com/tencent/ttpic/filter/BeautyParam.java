// Stand-in for the beauty SDK's beauty groups: with defaults on, each type's distortion list is one unit
// strength, which BeautyRealUtil scales by the level; with defaults off it is empty.
package com.tencent.ttpic.filter;

import java.util.Collections;
import java.util.List;

public class BeautyParam {
    private final boolean defaults;

    public BeautyParam(boolean defaults) {
        this.defaults = defaults;
    }

    public List<Float> getDistortList(int type) {
        return defaults ? Collections.singletonList(1f) : Collections.<Float>emptyList();
    }
}
