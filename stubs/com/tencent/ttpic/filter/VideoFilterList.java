// Stand-in for the beauty SDK's sticker filter list: one sticker per material item, drawn (without GL)
// into a new texture.
package com.tencent.ttpic.filter;

import android.util.Log;

import com.tencent.filter.BaseFilter;
import com.tencent.filter.GLSLRender;
import com.tencent.filter.aht;

import java.util.ArrayList;
import java.util.List;

public class VideoFilterList {
    private static final String TAG = "VideoFilterList";
    private final List<String> stickers;
    private final BaseFilter filter = new BaseFilter(GLSLRender.a);
    private final aht output = new aht();

    public VideoFilterList(List<String> stickers) {
        Log.d(TAG, "VideoFilterList(" + stickers + ")");
        this.stickers = new ArrayList<>(stickers);
    }

    public boolean isValid() {
        return !stickers.isEmpty();
    }

    public void ApplyGLSLFilter() {
        Log.d(TAG, "ApplyGLSLFilter()");
        filter.ApplyGLSLFilter();
    }

    public void updateVideoSize(int width, int height, double scale) {
        Log.d(TAG, "updateVideoSize(" + width + ", " + height + ", " + scale + ")");
    }

    public void destroy() {
        Log.d(TAG, "destroy()");
        stickers.clear();
        filter.ClearGLSL();
        output.d();
    }

    public aht updateAndRenderAllStickers(int framebuffer, int textureId, int width, int height,
            double scale) {
        Log.d(TAG, "updateAndRenderAllStickers(" + framebuffer + ", " + textureId + ", " + width + ", "
                + height + ", " + scale + ") " + stickers);
        filter.RenderProcess(textureId, width, height, -1, scale, output);
        return output;
    }
}
