// Stand-in for the TRTC SDK's TRTCCloud, whose engine is native and talks to Tencent's servers:
// it logs every call under the tag TRTCCloud and answers the room calls through the listener,
// posted to the main thread as the SDK does. What other users do in the room comes from the
// server, so a run or a test plays it by calling the listener itself.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TRTCCloud {
  public static final int ERR_ROOM_ID_INVALID = -3318;
  public static final int ERR_USER_ID_INVALID = -3319;
  private static final String TAG = "TRTCCloud";
  private static TRTCCloud instance;
  private final TXBeautyManager beautyManager = new TXBeautyManager();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private TRTCCloudListener listener = new TRTCCloudListener() {};

  /**
   * The context is ignored; the real SDK uses it to set up its engine the first time.
   */
  public static synchronized TRTCCloud sharedInstance(Context context) {
    if (instance == null) {
      instance = new TRTCCloud();
    }
    return instance;
  }

  private static void log(String call) {
    Log.i(TAG, call);
  }

  public void setListener(TRTCCloudListener listener) {
    log("setListener " + listener);
    this.listener = listener;
  }

  public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
    long start = SystemClock.elapsedRealtime();
    log("enterRoom " + params + " " + scene);
    // Only an empty user id or a zero room id fail here; the real SDK can also fail an entry on
    // the server, for example on a bad signature.
    int code = TextUtils.isEmpty(params.userId) ? ERR_USER_ID_INVALID
        : params.roomId == 0 ? ERR_ROOM_ID_INVALID : 0;
    mainHandler.post(() -> {
      if (code != 0) {
        listener.onEnterRoom(code);
        listener.onError(code, "enterRoom failed", null);
      } else {
        listener.onEnterRoom(SystemClock.elapsedRealtime() - start + 1);
      }
    });
  }

  public void exitRoom() {
    log("exitRoom");
    mainHandler.post(() -> listener.onExitRoom(0));
  }

  public void switchRole(int role) {
    log("switchRole " + role);
    // Always reports success without looking at the role, where the real SDK can report a failed
    // switch.
    mainHandler.post(() -> listener.onSwitchRole(0, ""));
  }

  public void DisconnectOtherRoom() {
    log("DisconnectOtherRoom");
    mainHandler.post(() -> listener.onDisConnectOtherRoom(0, ""));
  }

  public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
    log("setVideoEncoderParam " + param);
  }

  public void enableEncSmallVideoStream(boolean enable, TRTCCloudDef.TRTCVideoEncParam smallParam) {
    log("enableEncSmallVideoStream " + enable + " " + smallParam);
  }

  public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
    log("startLocalPreview " + frontCamera + " " + view.getUserId());
  }

  public void stopLocalPreview() {
    log("stopLocalPreview");
  }

  public void muteLocalVideo(boolean mute) {
    log("muteLocalVideo " + mute);
  }

  public void switchCamera() {
    log("switchCamera");
  }

  public void setLocalViewMirror(int mirrorType) {
    log("setLocalViewMirror " + mirrorType);
  }

  public void startLocalAudio() {
    log("startLocalAudio");
  }

  public void stopLocalAudio() {
    log("stopLocalAudio");
  }

  public void muteLocalAudio(boolean mute) {
    log("muteLocalAudio " + mute);
  }

  public void setAudioRoute(int route) {
    log("setAudioRoute " + route);
  }

  public void setVoiceChangerType(int type) {
    log("setVoiceChangerType " + type);
  }

  public void enableAudioVolumeEvaluation(int intervalMs) {
    log("enableAudioVolumeEvaluation " + intervalMs);
  }

  public void startRemoteView(String userId, TXCloudVideoView view) {
    log("startRemoteView " + userId + " " + view.getUserId());
  }

  public void stopRemoteView(String userId) {
    log("stopRemoteView " + userId);
  }

  public void setRemoteVideoStreamType(String userId, int streamType) {
    log("setRemoteVideoStreamType " + userId + " " + streamType);
  }

  public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
    log("setRemoteRenderParams " + userId + " " + streamType + " " + params);
  }

  public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
    // Only logs; the real SDK also reports the result through onSetMixTranscodingConfig.
    log("setMixTranscodingConfig " + config);
  }

  public TXBeautyManager getBeautyManager() {
    return beautyManager;
  }
}
