// Stand-in for the beauty SDK's filter helper: one sticker per material item; stand-in frames have no
// chain, so there is never a second-last frame.
package com.tencent.ttpic.util;

import com.tencent.filter.aht;
import com.tencent.ttpic.filter.VideoFilterList;
import com.tencent.ttpic.model.VideoMaterial;

public class VideoFilterUtil {
    public static boolean isValid(VideoFilterList list) {
        return list != null && list.isValid();
    }

    public static aht getSecondLastFrame(aht frame) {
        return null;
    }

    public static VideoFilterList createFilters(VideoMaterial material) {
        return material == null ? null : new VideoFilterList(material.itemIds);
    }
}
