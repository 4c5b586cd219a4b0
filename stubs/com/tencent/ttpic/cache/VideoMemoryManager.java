// Stand-in for the beauty SDK's material image cache: keeps which materials' images were loaded.
package com.tencent.ttpic.cache;

import android.util.Log;

import com.tencent.ttpic.model.VideoMaterial;

import java.util.ArrayList;
import java.util.List;

public class VideoMemoryManager {
    private static final VideoMemoryManager INSTANCE = new VideoMemoryManager();
    private final List<String> loaded = new ArrayList<>();

    public static VideoMemoryManager getInstance() {
        return INSTANCE;
    }

    public void loadAllImages(VideoMaterial material) {
        if (material == null) {
            return;
        }
        Log.d("VideoMemoryManager", "loadAllImages(" + material.dataPath + ")");
        loaded.add(material.dataPath);
    }
}
