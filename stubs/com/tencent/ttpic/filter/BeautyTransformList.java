// Stand-in for the beauty SDK's face reshaping pass: keeps each type's distortion; a frame with a face and
// a non-zero distortion is drawn into a new texture, any other frame is passed through.
package com.tencent.ttpic.filter;

import android.graphics.PointF;
import android.util.Log;

import com.tencent.filter.BaseFilter;
import com.tencent.filter.GLSLRender;
import com.tencent.filter.aht;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyTransformList {
    private static final String TAG = "BeautyTransformList";
    private final Map<Integer, List<Float>> distortions = new HashMap<>();
    private final BaseFilter filter = new BaseFilter(GLSLRender.a);
    private final aht output = new aht();

    public void initial() {
        Log.d(TAG, "initial()");
        filter.ApplyGLSLFilter();
    }

    public void clear() {
        Log.d(TAG, "clear()");
        distortions.clear();
        filter.ClearGLSL();
        output.d();
    }

    public void updateVideoSize(int width, int height, double scale) {
        Log.d(TAG, "updateVideoSize(" + width + ", " + height + ", " + scale + ")");
    }

    public void setBeautyParam(int type, List<Float> distortion) {
        Log.d(TAG, "setBeautyParam(" + type + ", " + distortion + ")");
        distortions.put(type, distortion);
    }

    public aht updateAndRender(int framebuffer, int textureId, float time, int width, int height,
            List<List<PointF>> faces, List<float[]> angles, int actionCounter) {
        Log.d(TAG, "updateAndRender(" + framebuffer + ", " + textureId + ", " + time + ", " + width
                + ", " + height + ", " + faces.size() + " faces)");
        boolean distorts = false;
        for (List<Float> list : distortions.values()) {
            for (float value : list) {
                distorts |= value != 0;
            }
        }
        if (!distorts || faces.isEmpty()) {
            return new aht(textureId, framebuffer);
        }
        filter.RenderProcess(textureId, width, height, -1, 1.0, output);
        return output;
    }
}
