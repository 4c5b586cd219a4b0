// Stand-in for the TRTC SDK's TRTCCloudListener: the room callbacks, empty until overridden.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Declares only some room callbacks; the TRTC SDK's listener has more, each likewise empty by
 * default.
 */
public abstract class TRTCCloudListener {
  public void onEnterRoom(long result) {}

  public void onExitRoom(int reason) {}

  public void onError(int errCode, String errMsg, Bundle extraInfo) {}

  public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {}

  public void onSwitchRole(int errCode, String errMsg) {}

  public void onConnectOtherRoom(String userId, int errCode, String errMsg) {}

  public void onDisConnectOtherRoom(int errCode, String errMsg) {}

  public void onUserVideoAvailable(String userId, boolean available) {}

  public void onUserAudioAvailable(String userId, boolean available) {}

  public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality,
      ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}

  public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}

  public void onFirstVideoFrame(String userId, int streamType, int width, int height) {}

  public void onRemoteUserLeaveRoom(String userId, int reason) {}
}
