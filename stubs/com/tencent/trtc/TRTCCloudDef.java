// Stand-in for the TRTC SDK's TRTCCloudDef: the constants and data classes the room code uses.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCCloudDef {
  public static final int TRTCRoleAnchor = 20;
  public static final int TRTC_VIDEO_RESOLUTION_320_180 = 104;
  public static final int TRTC_VIDEO_RESOLUTION_640_360 = 108;
  public static final int TRTC_VIDEO_RESOLUTION_960_540 = 110;
  public static final int TRTC_VIDEO_RESOLUTION_1280_720 = 112;
  public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 0;
  public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
  public static final int TRTC_VIDEO_MIRROR_TYPE_ENABLE = 1;
  public static final int TRTC_VIDEO_MIRROR_TYPE_DISABLE = 2;
  public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
  public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

  /**
   * Holds only these fields, unlike the SDK's TRTCParams, which also has others such as strRoomId,
   * streamId and businessInfo.
   */
  public static class TRTCParams {
    public int sdkAppId;
    public String userId;
    public String userSig;
    public int roomId;
    public int role;
    public String privateMapKey;

    @Override
    public String toString() {
      return "{sdkAppId=" + sdkAppId + ", userId=" + userId + ", userSig=" + userSig + ", roomId="
          + roomId + ", role=" + role + ", privateMapKey=" + privateMapKey + "}";
    }
  }

  public static class TRTCVideoEncParam {
    public int videoResolution;
    public int videoResolutionMode;

    @Override
    public String toString() {
      return "{videoResolution=" + videoResolution + ", videoResolutionMode=" + videoResolutionMode + "}";
    }
  }

  public static class TRTCRenderParams {
    public int rotation;
    public int fillMode;

    @Override
    public String toString() {
      return "{rotation=" + rotation + ", fillMode=" + fillMode + "}";
    }
  }

  public static class TRTCMixUser {
    public String userId;
    public int streamType;
    public int zOrder;
    public int x;
    public int y;
    public int width;
    public int height;

    @Override
    public String toString() {
      return "{userId=" + userId + ", streamType=" + streamType + ", zOrder=" + zOrder + ", x=" + x
          + ", y=" + y + ", width=" + width + ", height=" + height + "}";
    }
  }

  public static class TRTCTranscodingConfig {
    public int appId;
    public int bizId;
    public int videoWidth;
    public int videoHeight;
    public int videoGOP;
    public int videoFramerate;
    public int videoBitrate;
    public int audioSampleRate;
    public int audioBitrate;
    public int audioChannels;
    public ArrayList<TRTCMixUser> mixUsers;

    @Override
    public String toString() {
      return "{appId=" + appId + ", bizId=" + bizId + ", video=" + videoWidth + "x" + videoHeight
          + ", mixUsers=" + mixUsers + "}";
    }
  }

  public static class TRTCQuality {
    public String userId;
    public int quality;
  }

  public static class TRTCVolumeInfo {
    public String userId;
    public int volume;
  }
}
