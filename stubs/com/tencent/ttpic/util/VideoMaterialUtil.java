// Stand-in for the beauty SDK's material helper: the face detect scale, and a material's image size as
// the bytes of the files in its items' folders.
package com.tencent.ttpic.util;

import com.tencent.ttpic.model.VideoMaterial;

import java.io.File;

public class VideoMaterialUtil {
    public static final double SCALE_FACE_DETECT = 0.25;

    public static long getAllImageSize(VideoMaterial material) {
        long size = 0;
        if (material != null) {
            for (String id : material.itemIds) {
                File[] files = new File(material.dataPath, id).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    size += file.length();
                }
            }
        }
        return size;
    }
}
