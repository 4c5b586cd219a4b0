// Stand-in for the TRTC SDK's TXCloudVideoView: the view a user's video is drawn in, here a
// plain FrameLayout that knows whose video it shows.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
  private String userId;

  public TXCloudVideoView(Context context) {
    super(context);
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
}
