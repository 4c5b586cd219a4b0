// Stand-in for the beauty SDK's sticker material: its folder and the ids of its items.
package com.tencent.ttpic.model;

import java.util.List;

public class VideoMaterial {
    public final String dataPath;
    public final List<String> itemIds;

    public VideoMaterial(String dataPath, List<String> itemIds) {
        this.dataPath = dataPath;
        this.itemIds = itemIds;
    }
}
