// Stand-in for the beauty SDK's beauty config: the face shape types the renderer sets.
package com.tencent.ttpic.config;

public class BeautyRealConfig {
    public enum TYPE {
        EYE(1), FACE_THIN(2), FACE_V(3), FACE_SHORTEN(4), CHIN(5), NOSE(6);

        public final int value;

        TYPE(int value) {
            this.value = value;
        }
    }
}
