/*
 * Wraps the shared TRTCCloud in a process-wide singleton that remembers room settings between
 * calls. init stores the user id, the app id and the encoder setting, setStringParam collects
 * roomId and userSig, and enterRoom assembles all of them into TRTCParams. Calls must follow that
 * order: init and the string params before enterRoom, and enterRoom before afterEnterRoom, which
 * reads the role enterRoom stored. Remote views are tracked by user id from startRemoteView until
 * stopRemoteView or leaveRoom. The other methods pass straight to the SDK, turning booleans into
 * its constants.
 */
package com.tormevex.app.client.trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One per process: keeps the room settings and makes the TRTC calls that the layout asks for.
 */
public class TrtcEngineWrapper {
  /**
   * Created lazily under the class lock, so concurrent first calls share one wrapper.
   */
  private static TrtcEngineWrapper instance;
  private final TRTCCloud trtcCloud;
  private final Map<String, String> stringParams = new HashMap<>();
  /**
   * Holds the last view per user; a second startRemoteView for the same user replaces the entry.
   */
  private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
  /**
   * Kept after init so that afterEnterRoom can copy its orientation and refreshConnectedRoom can
   * resend it.
   */
  private final TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
  private String userId;
  private int appId;
  private int role;

  private TrtcEngineWrapper(Context context) {
    trtcCloud = TRTCCloud.sharedInstance(context);
  }

  public static synchronized TrtcEngineWrapper getInstance(Context context) {
    if (instance == null) {
      // The application context is stored, so the static does not hold an Activity; contexts
      // passed on later calls are ignored.
      instance = new TrtcEngineWrapper(context.getApplicationContext());
    }
    return instance;
  }

  public TRTCCloud getTRTCCloud() {
    return trtcCloud;
  }

  public void setListener(TRTCCloudListener listener) {
    trtcCloud.setListener(listener);
  }

  /**
   * Quality 0 sends 360p, 1 sends 540p and higher values 720p.
   */
  public void init(int quality, String userId, Boolean isLandscape, int appId, int bizId) {
    this.userId = userId;
    this.appId = appId;
    // A quality of 0 or below gives 640x360, 1 gives 960x540, and 2 or above gives 1280x720.
    encParam.videoResolution = quality <= 0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360
        : quality == 1 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540
        : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
    // isLandscape is unboxed here, so it must not be null.
    encParam.videoResolutionMode = isLandscape ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE
        : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
    trtcCloud.setVideoEncoderParam(encParam);
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Keeps a room parameter ("roomId", "userSig") for the next enterRoom.
   */
  public void setStringParam(String key, String value) {
    stringParams.put(key, value);
  }

  public void enterRoom(int scene, int role, String privateMapKey) {
    // The role is stored before entering, so afterEnterRoom and getRole see it even if entry
    // fails.
    this.role = role;
    TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
    params.sdkAppId = appId;
    params.userId = userId;
    // A missing userSig is passed on as null.
    params.userSig = stringParams.get("userSig");
    String roomId = stringParams.get("roomId");
    // A missing or empty roomId becomes 0, "1234" becomes 1234, and a non-numeric id throws
    // NumberFormatException.
    params.roomId = roomId == null || roomId.isEmpty() ? 0 : Integer.parseInt(roomId);
    params.role = role;
    params.privateMapKey = privateMapKey;
    trtcCloud.enterRoom(params, scene);
  }

  /**
   * An anchor also sends a small stream, which the audience can fall back to.
   */
  public void afterEnterRoom() {
    // Only the anchor role sends the 320x180 small stream, and it keeps the main stream's
    // orientation.
    if (role == TRTCCloudDef.TRTCRoleAnchor) {
      TRTCCloudDef.TRTCVideoEncParam smallParam = new TRTCCloudDef.TRTCVideoEncParam();
      smallParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180;
      smallParam.videoResolutionMode = encParam.videoResolutionMode;
      trtcCloud.enableEncSmallVideoStream(true, smallParam);
    }
  }

  public void leaveRoom() {
    // The map is emptied without calling stopRemoteView for each user; exitRoom ends all views on
    // the SDK side.
    remoteViews.clear();
    trtcCloud.exitRoom();
  }

  public int getRole() {
    return role;
  }

  public void switchRole(int role) {
    // The stored role changes at once, before the SDK confirms the switch.
    this.role = role;
    trtcCloud.switchRole(role);
  }

  public void enableAudio(boolean enable) {
    if (enable) {
      trtcCloud.startLocalAudio();
    } else {
      trtcCloud.stopLocalAudio();
    }
  }

  public void setLocalAudio(boolean isOpen) {
    // The flag is inverted: open means unmuted.
    trtcCloud.muteLocalAudio(!isOpen);
  }

  public void setLocalVideoEnabled(boolean enable) {
    trtcCloud.muteLocalVideo(!enable);
  }

  public void startLocalPreview(TXCloudVideoView view) {
    // Always asks for the front camera.
    trtcCloud.startLocalPreview(true, view);
  }

  public void stopLocalPreview() {
    trtcCloud.stopLocalPreview();
  }

  public void startRemoteView(String userId, TXCloudVideoView view) {
    remoteViews.put(userId, view);
    trtcCloud.startRemoteView(userId, view);
  }

  public TXCloudVideoView getRemoteView(String userId) {
    return remoteViews.get(userId);
  }

  public void stopRemoteView(String userId) {
    remoteViews.remove(userId);
    trtcCloud.stopRemoteView(userId);
  }

  public void setRemoteVideoStreamType(String userId, int streamType) {
    trtcCloud.setRemoteVideoStreamType(userId, streamType);
  }

  public void switchCamera() {
    trtcCloud.switchCamera();
  }

  public void setMirror(boolean mirror) {
    // false disables mirroring outright rather than choosing the automatic mode.
    trtcCloud.setLocalViewMirror(mirror ? TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE
        : TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE);
  }

  public void setAudioRoute(boolean speaker) {
    // false routes audio to the earpiece.
    trtcCloud.setAudioRoute(speaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
        : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
  }

  public void setVoiceType(int type) {
    trtcCloud.setVoiceChangerType(type);
  }

  /**
   * Ends the link to the other room.
   */
  public void disconnect() {
    trtcCloud.DisconnectOtherRoom();
  }

  /**
   * Sends the local video again at the encoder setting init chose, for the linked room.
   */
  public void refreshConnectedRoom() {
    // Uses the setting from the last init; before any init, encParam holds its defaults.
    trtcCloud.setVideoEncoderParam(encParam);
  }
}
