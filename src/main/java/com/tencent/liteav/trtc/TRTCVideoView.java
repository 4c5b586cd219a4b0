/*
 * A TXCloudVideoView subclass that the slot layout creates, one per slot.
 */
package com.tencent.liteav.trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TRTCVideoView extends TXCloudVideoView {
  public TRTCVideoView(Context context) {
    super(context);
  }
}
