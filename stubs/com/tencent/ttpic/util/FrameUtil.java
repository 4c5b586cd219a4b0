// Stand-in for the beauty SDK's frame helper: a stand-in frame has no chain, so it is its own last frame.
package com.tencent.ttpic.util;

import com.tencent.filter.aht;

public class FrameUtil {
    public static aht getLastRenderFrame(aht frame) {
        return frame;
    }
}
