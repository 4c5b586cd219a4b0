// Stand-in for the RTC SDK's RtcEngine, the client of a voice/video server: it keeps the channel,
// uid, role and a mixing play clock, answers from that state, calls the handler back at once on the calling thread, and logs
// each call that changes something under the tag RtcEngine.
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
  private static final String TAG = "RtcEngine";
  private static final int ERR_JOIN_CHANNEL_REJECTED = 17;
  private static final int ERR_LEAVE_CHANNEL_REJECTED = 18;
  private static final int ERR_NOT_MIXING = -3;

  private final IRtcEngineEventHandler handler;
  private int role = Constants.CLIENT_ROLE_AUDIENCE;
  private String channel;
  private int uid;

  private String mixingFile;
  // Position reached before the last start, seek or pause; plus the time since playingSince
  // while playing (playingSince is -1 while paused).
  private long mixingBase, playingSince;

  private RtcEngine(IRtcEngineEventHandler handler) {
    this.handler = handler;
  }

  /**
   * Ignores the context, checks no app id and declares no exception, unlike the SDK's create,
   * which declares throws Exception.
   */
  public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
    log("create", appId);
    return new RtcEngine(handler);
  }

  /**
   * A fixed value here, where the SDK reports the version of its own build.
   */
  public static String getSdkVersion() {
    return "3.0.0";
  }

  private static void log(String method, Object... args) {
    StringBuilder message = new StringBuilder(method);
    for (Object arg : args) {
      message.append(' ').append(arg);
    }
    Log.i(TAG, message.toString());
  }

  public int setLogFile(String path) {
    log("setLogFile", path);
    return 0;
  }

  /**
   * Accepts any token and keeps a uid of 0 as 0, unlike the SDK, which checks the token and picks
   * a uid itself when 0 is passed.
   */
  public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
    log("joinChannel", token, channelName, optionalInfo, optionalUid);
    if (channel != null) {
      handler.onError(ERR_JOIN_CHANNEL_REJECTED);
      return -ERR_JOIN_CHANNEL_REJECTED;
    }
    channel = channelName;
    uid = optionalUid;
    handler.onJoinChannelSuccess(channel, uid, 0);
    return 0;
  }

  /**
   * Leaving also stops audio mixing.
   */
  public int leaveChannel() {
    log("leaveChannel");
    if (channel == null) {
      handler.onError(ERR_LEAVE_CHANNEL_REJECTED);
      return -ERR_LEAVE_CHANNEL_REJECTED;
    }
    channel = null;
    mixingFile = null;
    handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
    return 0;
  }

  public int setClientRole(int role) {
    log("setClientRole", role);
    int old = this.role;
    this.role = role;
    if (channel != null && old != role) {
      handler.onClientRoleChanged(old, role);
    }
    return 0;
  }

  public int setChannelProfile(int profile) {
    log("setChannelProfile", profile);
    return 0;
  }

  /**
   * Reports success with error 0 at once and pushes nothing, where the SDK reports the outcome of
   * a real push.
   */
  public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
    log("addPublishStreamUrl", url, transcodingEnabled);
    handler.onStreamPublished(url, 0);
    return 0;
  }

  public int removePublishStreamUrl(String url) {
    log("removePublishStreamUrl", url);
    handler.onStreamUnpublished(url);
    return 0;
  }

  public int setLiveTranscoding(LiveTranscoding transcoding) {
    log("setLiveTranscoding", transcoding);
    handler.onTranscodingUpdated();
    return 0;
  }

  public int enableAudio() {
    log("enableAudio");
    return 0;
  }

  public int disableAudio() {
    log("disableAudio");
    return 0;
  }

  public int enableVideo() {
    log("enableVideo");
    return 0;
  }

  public int disableVideo() {
    log("disableVideo");
    return 0;
  }

  public int enableDualStreamMode(boolean enabled) {
    log("enableDualStreamMode", enabled);
    return 0;
  }

  public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
    log("setVideoEncoderConfiguration", config);
    return 0;
  }

  public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
    log("enableAudioVolumeIndication", interval, smooth, reportVad);
    return 0;
  }

  public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
    log("setDefaultAudioRoutetoSpeakerphone", defaultToSpeaker);
    return 0;
  }

  public int enableWebSdkInteroperability(boolean enabled) {
    log("enableWebSdkInteroperability", enabled);
    return 0;
  }

  public int setParameters(String parameters) {
    log("setParameters", parameters);
    return 0;
  }

  public int setAudioProfile(int profile, int scenario) {
    log("setAudioProfile", profile, scenario);
    return 0;
  }

  public int adjustRecordingSignalVolume(int volume) {
    log("adjustRecordingSignalVolume", volume);
    return 0;
  }

  public int setLocalVoicePitch(double pitch) {
    log("setLocalVoicePitch", pitch);
    return 0;
  }

  public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
    log("setLocalVoiceEqualization", bandFrequency, bandGain);
    return 0;
  }

  public int setLocalVoiceReverb(int reverbKey, int value) {
    log("setLocalVoiceReverb", reverbKey, value);
    return 0;
  }

  public int muteLocalAudioStream(boolean muted) {
    log("muteLocalAudioStream", muted);
    return 0;
  }

  public int muteAllRemoteAudioStreams(boolean muted) {
    log("muteAllRemoteAudioStreams", muted);
    return 0;
  }

  public int muteRemoteAudioStream(int uid, boolean muted) {
    log("muteRemoteAudioStream", uid, muted);
    return 0;
  }

  /**
   * Reads no file and ignores loopback, replace and cycle, so play never ends,
   * onAudioMixingFinished is never called and the position grows without limit, unlike the SDK,
   * which stops at the file's end.
   */
  public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
    log("startAudioMixing", filePath, loopback, replace, cycle);
    mixingFile = filePath;
    mixingBase = 0;
    playingSince = SystemClock.uptimeMillis();
    return 0;
  }

  public int pauseAudioMixing() {
    log("pauseAudioMixing");
    if (mixingFile == null) {
      return ERR_NOT_MIXING;
    }
    mixingBase = getAudioMixingCurrentPosition();
    playingSince = -1;
    return 0;
  }

  public int resumeAudioMixing() {
    log("resumeAudioMixing");
    if (mixingFile == null) {
      return ERR_NOT_MIXING;
    }
    if (playingSince < 0) {
      playingSince = SystemClock.uptimeMillis();
    }
    return 0;
  }

  public int stopAudioMixing() {
    log("stopAudioMixing");
    if (mixingFile == null) {
      return ERR_NOT_MIXING;
    }
    mixingFile = null;
    return 0;
  }

  /**
   * Milliseconds played, pauses excluded.
   */
  public int getAudioMixingCurrentPosition() {
    if (mixingFile == null) {
      return ERR_NOT_MIXING;
    }
    return (int) (playingSince < 0 ? mixingBase : mixingBase + SystemClock.uptimeMillis() - playingSince);
  }

  public int setAudioMixingPosition(int pos) {
    log("setAudioMixingPosition", pos);
    if (mixingFile == null) {
      return ERR_NOT_MIXING;
    }
    mixingBase = pos;
    if (playingSince >= 0) {
      playingSince = SystemClock.uptimeMillis();
    }
    return 0;
  }
}
