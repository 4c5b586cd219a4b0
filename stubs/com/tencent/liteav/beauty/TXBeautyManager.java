// Stand-in for the TRTC SDK's TXBeautyManager: keeps and logs the beauty style and levels.
package com.tencent.liteav.beauty;

import android.util.Log;

public class TXBeautyManager {
  private static final String TAG = "TXBeautyManager";
  private int beautyStyle;
  private int beautyLevel;
  private int whitenessLevel;
  private int ruddyLevel;

  /**
   * Only stores and logs each value; the TRTC SDK applies these settings to the local camera
   * video.
   */
  public void setBeautyStyle(int beautyStyle) {
    this.beautyStyle = beautyStyle;
    Log.i(TAG, "setBeautyStyle " + beautyStyle);
  }

  public void setBeautyLevel(int beautyLevel) {
    this.beautyLevel = beautyLevel;
    Log.i(TAG, "setBeautyLevel " + beautyLevel);
  }

  public void setWhitenessLevel(int whitenessLevel) {
    this.whitenessLevel = whitenessLevel;
    Log.i(TAG, "setWhitenessLevel " + whitenessLevel);
  }

  public void setRuddyLevel(int ruddyLevel) {
    this.ruddyLevel = ruddyLevel;
    Log.i(TAG, "setRuddyLevel " + ruddyLevel);
  }
}
