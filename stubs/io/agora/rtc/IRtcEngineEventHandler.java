// Stand-in for the RTC SDK's IRtcEngineEventHandler: the engine's callbacks, each empty here, so
// a handler overrides only those it needs.
package io.agora.rtc;

import android.graphics.Rect;

public abstract class IRtcEngineEventHandler {
  /**
   * Empty here, unlike the SDK's AudioVolumeInfo, which carries a uid and a volume for each
   * speaker.
   */
  public static class AudioVolumeInfo {
  }

  /**
   * Empty here, while the SDK's RtcStats carries the call's statistics, such as its duration and
   * byte counts.
   */
  public static class RtcStats {
  }

  public static class LocalVideoStats {
  }

  public static class RemoteVideoStats {
  }

  public void onActiveSpeaker(int uid) {
  }

  public void onApiCallExecuted(int err, String api, String result) {
  }

  public void onAudioEffectFinished(int soundId) {
  }

  public void onAudioMixingFinished() {
  }

  public void onAudioQuality(int uid, int quality, short delay, short lost) {
  }

  public void onAudioRouteChanged(int routing) {
  }

  public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
  }

  public void onCameraFocusAreaChanged(Rect rect) {
  }

  public void onCameraReady() {
  }

  public void onChannelMediaRelayEvent(int result) {
  }

  public void onChannelMediaRelayStateChanged(int state, int code) {
  }

  public void onClientRoleChanged(int oldRole, int newRole) {
  }

  public void onConnectionBanned() {
  }

  public void onConnectionInterrupted() {
  }

  public void onConnectionLost() {
  }

  public void onError(int err) {
  }

  public void onFirstLocalAudioFrame(int elapsed) {
  }

  public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
  }

  public void onFirstRemoteAudioFrame(int uid, int elapsed) {
  }

  public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
  }

  public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
  }

  public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
  }

  public void onLastmileQuality(int quality) {
  }

  public void onLeaveChannel(RtcStats stats) {
  }

  public void onLocalPublishFallbackToAudioOnly(boolean isFallbackOrRecover) {
  }

  public void onLocalVideoStats(LocalVideoStats stats) {
  }

  public void onMediaEngineLoadSuccess() {
  }

  public void onMediaEngineStartCallSuccess() {
  }

  public void onMicrophoneEnabled(boolean enabled) {
  }

  public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
  }

  public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
  }

  public void onRemoteAudioTransportStats(int uid, int delay, int lost, int rxKBitRate) {
  }

  public void onRemoteSubscribeFallbackToAudioOnly(int uid, boolean isFallbackOrRecover) {
  }

  public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
  }

  public void onRemoteVideoStats(RemoteVideoStats stats) {
  }

  public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {
  }

  public void onRequestToken() {
  }

  public void onRtcStats(RtcStats stats) {
  }

  public void onStreamInjectedStatus(String url, int uid, int status) {
  }

  public void onStreamMessage(int uid, int streamId, byte[] data) {
  }

  public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
  }

  public void onStreamPublished(String url, int error) {
  }

  public void onStreamUnpublished(String url) {
  }

  public void onTokenPrivilegeWillExpire(String token) {
  }

  public void onTranscodingUpdated() {
  }

  public void onUserEnableLocalVideo(int uid, boolean enabled) {
  }

  public void onUserEnableVideo(int uid, boolean enabled) {
  }

  public void onUserJoined(int uid, int elapsed) {
  }

  public void onUserMuteAudio(int uid, boolean muted) {
  }

  public void onUserMuteVideo(int uid, boolean muted) {
  }

  public void onUserOffline(int uid, int reason) {
  }

  public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
  }

  public void onVideoStopped() {
  }

  public void onWarning(int warn) {
  }
}
