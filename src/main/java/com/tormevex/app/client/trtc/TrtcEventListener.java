/*
 * Relays each TRTCCloud callback to the TrtcRoomLayout given at construction and keeps no state of
 * its own, so every room event is handled in the layout. Most callbacks map one-to-one onto a
 * layout method with the same arguments; onFirstVideoFrame reorders them, and onEnterRoom also
 * asks for a retry when entry fails.
 */
package com.tormevex.app.client.trtc;

import android.os.Bundle;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;

/**
 * Hands the room callbacks on to the layout.
 */
public class TrtcEventListener extends TRTCCloudListener {
  private final TrtcRoomLayout layout;

  public TrtcEventListener(TrtcRoomLayout layout) {
    this.layout = layout;
  }

  @Override
  public void onEnterRoom(long result) {
    layout.onEnterRoom(result);
    // TRTC reports a successful entry as a non-negative elapsed time and a failure as a negative
    // error code; the layout hears both, but only failures ask for a retry.
    if (result < 0) {
      layout.reportErrorAndRetry((int) result);
    }
  }

  @Override
  public void onExitRoom(int reason) {
    layout.exitRoom(reason);
  }

  @Override
  public void onError(int errCode, String errMsg, Bundle extraInfo) {
    layout.onError();
  }

  @Override
  public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
    // Warnings go to the player-event handler, where repeated warning 2105 makes the layout fall
    // back to an anchor's small stream.
    layout.onPlayerEvent(warningCode, warningMsg, extraInfo);
  }

  @Override
  public void onSwitchRole(int errCode, String errMsg) {
    layout.onSwitchComplete(errCode, errMsg);
  }

  @Override
  public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
    layout.onConnectRoomResult(userId, errCode, errMsg);
  }

  @Override
  public void onDisConnectOtherRoom(int errCode, String errMsg) {
    layout.onDisconnected(errCode, errMsg);
  }

  @Override
  public void onUserVideoAvailable(String userId, boolean available) {
    layout.onUserVideoAvailable(userId, available);
  }

  @Override
  public void onUserAudioAvailable(String userId, boolean available) {
    layout.onUserAudioAvailable(userId, available);
  }

  @Override
  public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality,
      ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
    layout.reportNetworkQuality(localQuality, remoteQuality);
  }

  @Override
  public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    layout.onUserVoiceVolume(userVolumes, totalVolume);
  }

  @Override
  public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    // The stream type moves from the second argument to the last.
    layout.showVideoView(userId, width, height, streamType);
  }

  @Override
  public void onRemoteUserLeaveRoom(String userId, int reason) {
    layout.onMemberLeave(userId, reason);
  }
}
