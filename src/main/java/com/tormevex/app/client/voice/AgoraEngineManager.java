/*
 * Wraps one Agora RtcEngine for the app: it creates the engine, joins and leaves channels, applies
 * audio scenarios and voice effects, mixes audio files and pushes a transcoded live stream. The
 * class is also the engine's event handler. Each callback is forwarded to the listeners registered
 * with addListener. The join, leave and error callbacks also update channelName and uid and
 * release the two semaphores that joinChannel, leaveChannel and switchScenario wait on. Mute
 * flags, mixing settings and the scenario are cached so that pauseAudio/resumeAudio (driven by
 * audio focus and phone state) and switchScenario can restore them. initialize must run first;
 * until then most public methods return early or return an error code.
 */
package com.tormevex.app.client.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.UiThreadUtil;
import com.tormevex.app.client.resources.AppResources;
import com.tormevex.app.client.utils.AudioDeviceUtils;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.Logging;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A single shared instance, reached through getInstance, that is passed to RtcEngine.create as its
 * event handler.
 */
public class AgoraEngineManager extends IRtcEngineEventHandler {
  private final static String TAG = "a";
  private Context context;
  private AudioManager audioManager;

  /**
   * Created lazily by getInstance. The engine below is static as well, so both persist for the
   * life of the process.
   */
  private static AgoraEngineManager instance;
  /**
   * Stays null until initialize creates it, and stays null if creation fails. Most public methods
   * check it first.
   */
  private static RtcEngine rtcEngine;
  /**
   * Set only by onJoinChannelSuccess and cleared by onLeaveChannel when no switch is running. A
   * null value means not in a channel, and uid is -1 in that state.
   */
  private String channelName = null;
  private int uid = -1;
  /**
   * Saved by joinChannel so that switchScenario can rejoin with the same token.
   */
  private String token = null;
  /**
   * Used as a concurrent set; the value is always 0. Adding the same listener twice leaves one
   * entry.
   */
  private final ConcurrentHashMap<IRtcEngineEventHandler, Integer> listeners = new ConcurrentHashMap<>();
  /**
   * Updated only after the engine accepts a role in setClientRole, and read by isBroadcaster.
   */
  private int clientRole;

  /**
   * Created on the first publish by getOrCreateTranscoding and reused afterwards.
   */
  private LiveTranscoding transcoding;
  /**
   * Keyed by uid and kept up to date even when not publishing, so users who joined earlier are in
   * the layout once publishing starts. It is cleared on leave.
   */
  private Map<Integer, LiveTranscoding.TranscodingUser> transcodingUsers = new HashMap<>();
  private String publishUrl = null;
  /**
   * Set by publishIfReady and cleared by stopPublishing or onLeaveChannel; it stops the stream URL
   * from being added twice.
   */
  private Boolean publishing = false;
  /**
   * Fair semaphores with one permit each. A caller takes the permit before asking the engine to
   * join or leave, and onJoinChannelSuccess, onLeaveChannel or onError gives it back. A second
   * tryAcquire therefore waits until that callback arrives or 5 seconds pass. The boolean result
   * is ignored, so the code carries on either way.
   */
  private Semaphore joinLock = new Semaphore(1, true);
  private Semaphore leaveLock = new Semaphore(1, true);

  /**
   * Non-null exactly while the receiver is registered and audio focus is held; it serves as the
   * registered flag.
   */
  private PhoneStateReceiver phoneStateReceiver = null;
  private AudioFocusListener audioFocusListener = new AudioFocusListener();

  /**
   * Recorded by startMixing and cleared by stopMixing or a successful leaveChannel. A null
   * mixingFile means there is no track to restart.
   */
  private int mixingCycle;
  private boolean mixingPaused, mixingReplace, mixingLoopback;
  private String mixingFile;
  /**
   * Mirror the last successful mute calls so that resumeAudio and switchScenario can reapply them.
   */
  private boolean localAudioMuted = false, remoteAudioMuted = false;
  /**
   * False after pauseAudio has disabled engine audio. pauseAudio and resumeAudio both check it, so
   * repeated calls do nothing.
   */
  private boolean audioActive = true;

  /**
   * Playback position saved before audio is disabled or the channel is left, and restored after
   * mixing restarts.
   */
  private int mixingPosition;
  /**
   * Volatile so that engine callbacks on other threads see the value switchScenario sets.
   */
  private volatile boolean switching = false;
  /**
   * The larger of the local send and receive quality from the latest onNetworkQuality report for
   * uid 0; it is 0 until the first report.
   */
  private int networkQuality = 0;
  /**
   * -1 means no scenario has been applied. leaveChannel resets it so the next setScenario
   * reapplies even an unchanged value.
   */
  private int scenario = -1;

  /**
   * Private; instances come only from getInstance.
   */
  private AgoraEngineManager() {
  }

  /**
   * Handles only two focus events. On a gain it resumes audio after 1 second. On a transient loss
   * it pauses audio. Other focus changes are ignored.
   */
  class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public void onAudioFocusChange(int focusChange) {
      Log.d(TAG, "focusChange:" + focusChange);
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        // new Handler() binds to the looper of the thread that delivers the focus callback. The
        // 1000 ms delay runs resumeAudio later, and any exception it throws is logged.
        new Handler()
            .postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  resumeAudio();
                } catch (Exception e) {
                  Logging.e("RtcEngine", "fail to resume ", e);
                }
              }
            }, 1000);
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        pauseAudio();
      }
    }
  }

  /**
   * Registered for outgoing-call and phone-state broadcasts. Outgoing-call intents are skipped.
   * For the rest, ringing pauses audio and idle resumes it after 1 second. Off-hook does nothing,
   * so audio paused while ringing stays paused through the call.
   */
  class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
        String action = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(action)) {
          pauseAudio();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(action)) {
          new Handler()
              .postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    resumeAudio();
                  } catch (Exception e) {
                    Logging.e("RtcEngine", "fail to resume ", e);
                  }
                }
              }, 1000);
        }
      }
    }
  }

  /**
   * Lazily creates the single instance on the first call.
   */
  public static AgoraEngineManager getInstance() {
    if (instance == null) {
      instance = new AgoraEngineManager();
    }
    return instance;
  }

  /**
   * Fills the size, bitrate and channel values only on creation. Later calls return the same
   * object, so users set on it are kept.
   */
  private LiveTranscoding getOrCreateTranscoding() {
    if (transcoding == null) {
      transcoding = new LiveTranscoding();
      this.transcoding.width = 0;
      this.transcoding.height = 0;
      this.transcoding.videoBitrate = 1;
      this.transcoding.audioChannels = 1;
    }
    return this.transcoding;
  }


  /**
   * Switches to the live broadcasting profile and turns on video and dual-stream mode, which
   * initialize left disabled.
   */
  public void setupVideoChannel() {
    if (rtcEngine == null) {
      return;
    }
    rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
    rtcEngine.enableVideo();
    rtcEngine.enableDualStreamMode(true);
  }

  /**
   * The early return makes a repeated value a no-op until leaveChannel resets the field. For
   * example, setScenario(3) applies the voice profile, and a second setScenario(3) returns at
   * once. Values with no case, such as 2 or 4, are only recorded.
   */
  public void setScenario(int scenario) {
    if (this.scenario == scenario) {
      return;
    }
    this.scenario = scenario;
    Log.d(TAG, "scenario:" + scenario);
    switch (scenario) {
      case 0:
        // With a headset, automatic gain control is also turned off; without one, the lighter
        // profile leaves it as it is.
        if (AudioDeviceUtils.hasHeadset(context)) {
          applyMusicAudioProfile();
        } else {
          applyMusicProfileLite();
        }
        break;
      case 1:
      case 3:
        applyVoiceProfile();
        break;
      case 5:
        applyRecordingVolumeProfile();
        break;
    }
  }

  /**
   * Sends each setting as its own JSON parameter string. It differs from the lite variant only in
   * also disabling AGC.
   */
  private void applyMusicAudioProfile() {
    rtcEngine.setAudioProfile(5, 3);
    // 限制3A
    rtcEngine.setParameters("{\"che.audio.enable.aec\":false}");
    rtcEngine.setParameters("{\"che.audio.enable.ns\":false}");
    rtcEngine.setParameters("{\"che.audio.enable.agc\":false}");

    // 高音质
    rtcEngine.setParameters("{\"che.audio.specify.codec\":\"HEAAC_2ch\"}");
    rtcEngine.setParameters("{\"che.audio.codec.bitrate\":64000}");
  }

  /**
   * The same as applyMusicAudioProfile, except that the AGC parameter is not touched.
   */
  private void applyMusicProfileLite() {
    rtcEngine.setAudioProfile(5, 3);
    rtcEngine.setParameters("{\"che.audio.enable.aec\":false}");
    rtcEngine.setParameters("{\"che.audio.enable.ns\":false}");
    // 高音质
    rtcEngine.setParameters("{\"che.audio.specify.codec\":\"HEAAC_2ch\"}");
    rtcEngine.setParameters("{\"che.audio.codec.bitrate\":64000}");
  }


  /**
   * Raises the recording volume to 200, then applies the same profile, codec and bitrate as the
   * music profiles without changing the processing switches.
   */
  private void applyVoiceProfile() {
    rtcEngine.adjustRecordingSignalVolume(200);
    rtcEngine.setAudioProfile(5, 3);
    rtcEngine.setParameters("{\"che.audio.specify.codec\":\"HEAAC_2ch\"}");
    rtcEngine.setParameters("{\"che.audio.codec.bitrate\":64000}");
  }

  /**
   * Sets the recording volume and a different audio profile, and sends no codec parameters.
   */
  private void applyRecordingVolumeProfile() {
    rtcEngine.adjustRecordingSignalVolume(200);
    rtcEngine.setAudioProfile(4, 5);
  }

  /**
   * Runs only when all four conditions hold. It is called from setClientRole, startPublishing and
   * onJoinChannelSuccess, so whichever of these arrives last starts the stream. publishing is set
   * before addTranscodingUser so that this call pushes the full user map, including remote users
   * added earlier, through setLiveTranscoding.
   */
  private void publishIfReady() {
    if (isBroadcaster() && channelName != null && publishUrl != null && !publishing) {
      getOrCreateTranscoding();
      publishing = true;
      addTranscodingUser(uid);
      rtcEngine.addPublishStreamUrl(publishUrl, true);
    }
  }

  /**
   * Registers at most once while phoneStateReceiver is non-null, and requests transient focus on
   * the music stream. Any exception is swallowed.
   */
  private void registerPhoneListeners() {
    try {
      if (phoneStateReceiver == null) {
        phoneStateReceiver = new PhoneStateReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(phoneStateReceiver, intentFilter);
        this.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Clearing the field lets the next successful join register again. Exceptions are swallowed.
   */
  private void unregisterPhoneListeners() {
    try {
      if (phoneStateReceiver != null) {
        context.unregisterReceiver(phoneStateReceiver);
        audioManager.abandonAudioFocus(audioFocusListener);
        phoneStateReceiver = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Always updates the map, but pushes the layout to the engine only while publishing.
   * publishIfReady creates transcoding before publishing becomes true.
   */
  private void removeTranscodingUser(int uid) {
    transcodingUsers.remove(uid);
    if (!publishing) {
      return;
    }
    transcoding.setUsers(transcodingUsers);
    rtcEngine.setLiveTranscoding(transcoding);
  }

  /**
   * Each user gets the same position, size and z-order. put replaces an existing entry for the
   * same uid, so a repeated join does not add duplicates.
   */
  private void addTranscodingUser(int uid) {
    LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
    transcodingUser.uid = uid;
    transcodingUser.audioChannel = 0;
    transcodingUser.zOrder = 0;
    transcodingUser.x = 0;
    transcodingUser.y = 0;
    transcodingUser.width = 16;
    transcodingUser.height = 16;
    transcodingUsers.put(uid, transcodingUser);
    if (!publishing) {
      return;
    }
    transcoding.setUsers(transcodingUsers);
    rtcEngine.setLiveTranscoding(transcoding);
  }

  /**
   * If the engine already exists, it only leaves the current channel and returns, keeping the
   * earlier context. An empty app id or a creation exception leaves rtcEngine null, which makes
   * later calls return early. The manager passes itself as the event handler, and the engine
   * starts with video disabled.
   */
  public void initialize(Context context) {
    if (rtcEngine != null) {
      rtcEngine.leaveChannel();
      return;
    }

    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    String appID = this.context.getString(AppResources.StringResources.agora_app_id);

    if (TextUtils.isEmpty(appID)) {
      Log.i(TAG, "isEmptyAppId");
      return;
    }

    try {
      rtcEngine = RtcEngine.create(this.context, appID, this);
      rtcEngine.setLogFile("/sdcard/agora-sdk.log");
      rtcEngine.disableVideo();
      Log.i(TAG, "当前SDK版本：" + RtcEngine.getSdkVersion());
    } catch (Exception e) {
      Log.i(TAG, "Exception" + Log.getStackTraceString(e));
    }

  }

  /**
   * The role argument goes to setChannelProfile, not to setClientRole. Volume indications are then
   * requested every 500 ms, and audio is routed to the speakerphone by default.
   */
  public void configureAudioChannel(int role) {
    if (rtcEngine == null) {
      return;
    }
    rtcEngine.setChannelProfile(role);
    rtcEngine.enableAudioVolumeIndication(500, 3, true);
    rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
    rtcEngine.setParameters("{\"che.audio.stereo\":true}");
    rtcEngine.enableWebSdkInteroperability(true);
  }

  /**
   * Each known type maps to a fixed set of pitch, equalizer and reverb values. An unknown type
   * changes nothing.
   */
  public void applyVoicePreset(int type) {
    switch (type) {
      case 4:
        applyVoiceParams(100, -8, -8, 5, 13, 2, 12, -3, 7, -2, -10, 72, 9, 69, -17, -13);
        break;
      case 6:
        applyVoiceParams(145, 10, 6, 1, 1, -6, 13, 7, -14, 13, -13, 0, 31, 44, -11, -7);
        break;
      case 5:
        applyVoiceParams(50, -15, 3, -9, -8, -6, -4, -3, -2, -1, 1, 76, 124, 78, 10, -9);
        break;
      case 1:
        applyVoiceParams(80, -15, 0, 6, 1, -4, 1, -10, -5, 3, 3, 0, 90, 43, -12, -12);
        break;
      case 2:
        applyVoiceParams(123, 15, 11, -3, -5, -7, -7, -9, -15, -15, -15, 0, 91, 44, 4, 2);
        break;
      case 3:
        applyVoiceParams(60, 12, -9, -9, 3, -3, 11, 1, -8, -8, -9, 34, 0, 39, -14, -8);
        break;
    }
  }

  /**
   * Pitch is given in hundredths: 100 becomes 1.0 and 145 becomes 1.45. eq0 to eq9 go to bands 0
   * to 9 in order. The reverb arguments go to reverb types 2, 3, 4, 0 and 1, so reverb3 sets type
   * 0, not type 3.
   */
  public void applyVoiceParams(int pitch, int eq0, int eq1, int eq2, int eq3, int eq4, int eq5, int eq6, int eq7, int eq8, int eq9, int reverb0, int reverb1, int reverb2, int reverb3, int reverb4) {
    if (rtcEngine == null) {
      return;
    }
    rtcEngine.setLocalVoicePitch(1.0 * pitch / 100);
    rtcEngine.setLocalVoiceEqualization(0, eq0);
    rtcEngine.setLocalVoiceEqualization(1, eq1);
    rtcEngine.setLocalVoiceEqualization(2, eq2);
    rtcEngine.setLocalVoiceEqualization(3, eq3);
    rtcEngine.setLocalVoiceEqualization(4, eq4);
    rtcEngine.setLocalVoiceEqualization(5, eq5);
    rtcEngine.setLocalVoiceEqualization(6, eq6);
    rtcEngine.setLocalVoiceEqualization(7, eq7);
    rtcEngine.setLocalVoiceEqualization(8, eq8);
    rtcEngine.setLocalVoiceEqualization(9, eq9);
    rtcEngine.setLocalVoiceReverb(2, reverb0);
    rtcEngine.setLocalVoiceReverb(3, reverb1);
    rtcEngine.setLocalVoiceReverb(4, reverb2);
    rtcEngine.setLocalVoiceReverb(0, reverb3);
    rtcEngine.setLocalVoiceReverb(1, reverb4);
  }

  /**
   * Returns null before a successful initialize.
   */
  public RtcEngine getEngine() {
    return rtcEngine;
  }

  /**
   * Fixes the encoder at 840x480, 30 fps, portrait orientation and a bitrate argument of 0, then
   * sets the client role through setClientRole.
   */
  public void enableVideoWithRole(int role) {
    if (rtcEngine == null) {
      return;
    }
    VideoEncoderConfiguration videoEncoderConfiguration = new VideoEncoderConfiguration(
        VideoEncoderConfiguration.VD_840x480,
        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
        0,
        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT);

    rtcEngine.setVideoEncoderConfiguration(videoEncoderConfiguration);
    setClientRole(role);
  }

  /**
   * Returns 1 when there is no engine. The role is stored only when the engine accepts it, and
   * publishing may start right after.
   */
  public int setClientRole(int role) {
    if (rtcEngine == null) {
      return 1;
    }
    int result = rtcEngine.setClientRole(role);
    if (result == Constants.ERR_OK) {
      this.clientRole = role;
      publishIfReady();
    }
    return result;
  }

  /**
   * If enableAudio fails, audioActive stays false so a later call tries again. The mutes are
   * reapplied through the public methods. A saved track is started again, moved to the saved
   * position and paused again if it was paused.
   */
  public void resumeAudio() {
    if (audioActive) {
      return;
    }

    if (rtcEngine == null) {
      return;
    }

    if (rtcEngine.enableAudio() != Constants.ERR_OK) {
      return;
    }

    muteAllRemoteAudio(remoteAudioMuted);
    muteLocalAudio(localAudioMuted);
    if (mixingFile != null) {
      rtcEngine.startAudioMixing(mixingFile, mixingLoopback, mixingReplace, mixingCycle);
      rtcEngine.setAudioMixingPosition(mixingPosition);
      if (mixingPaused) {
        rtcEngine.pauseAudioMixing();
      }
    }
    audioActive = true;
  }

  /**
   * Reflects only roles the engine has accepted through setClientRole.
   */
  public boolean isBroadcaster() {
    return this.clientRole == Constants.CLIENT_ROLE_BROADCASTER;
  }

  /**
   * Returns 1 without an engine and 2017 while a switch runs. When not in a channel, the permit is
   * returned at once. Otherwise onLeaveChannel or onError returns it. Mixing settings are cleared
   * only on success, but scenario is reset either way.
   */
  public int leaveChannel() {
    if (rtcEngine == null) {
      return 1;
    }

    if (switching) {
      return 2017;
    }

    try {
      leaveLock.tryAcquire(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    if (channelName == null) {
      leaveLock.release();
      return Constants.ERR_OK;
    }

    int result = rtcEngine.leaveChannel();
    if (result == Constants.ERR_OK) {
      mixingFile = null;
      mixingLoopback = false;
      mixingReplace = false;
      mixingCycle = 0;
    }
    this.scenario = -1;

    return result;
  }

  /**
   * Returns 1 without an engine and 2017 during a switch. The join permit taken here is given back
   * by onJoinChannelSuccess or onError. channelName and uid are not set here; they change only
   * when the success callback arrives.
   */
  public int joinChannel(String channel, int uid, String token) {
    Log.i(TAG, "joinChannel" + channel + "  uid " + uid);
    if (rtcEngine == null) {
      return 1;
    }

    if (switching) {
      return 2017;
    }

    try {
      joinLock.tryAcquire(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // For the same channel and uid, the success callback is replayed locally with elapsed 0. This
    // returns the permit and notifies the listeners again without contacting the engine.
    if (TextUtils.equals(channel, channelName) && uid == this.uid) {
      onJoinChannelSuccess(this.channelName, this.uid, 0);
      return Constants.ERR_OK;
    }

    // Leaving another channel first: the second tryAcquire waits for onLeaveChannel to return the
    // first permit, and the permit is then released again.
    if (channelName != null) {
      try {
        leaveLock.tryAcquire(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      rtcEngine.leaveChannel();

      try {
        leaveLock.tryAcquire(5, TimeUnit.SECONDS);
        leaveLock.release();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    this.token = token;
    return rtcEngine.joinChannel(token, channel, "", uid);
  }


  /**
   * Each of these three returns 2014 without an engine and updates the cached mixing state only
   * when the engine reports success.
   */
  public int pauseMixing() {
    if (rtcEngine == null) {
      return 2014;
    }
    int result = rtcEngine.pauseAudioMixing();
    if (result == Constants.ERR_OK) {
      mixingPaused = true;
    }
    return result;
  }

  public int resumeMixing() {
    if (rtcEngine == null) {
      return 2014;
    }
    int result = rtcEngine.resumeAudioMixing();
    if (result == Constants.ERR_OK) {
      mixingPaused = false;
    }
    return result;
  }

  /**
   * Clearing mixingFile stops resumeAudio and switchScenario from restarting the track.
   */
  public int stopMixing() {
    if (rtcEngine == null) {
      return 2014;
    }
    int result = rtcEngine.stopAudioMixing();
    if (result == Constants.ERR_OK) {
      mixingFile = null;
      mixingLoopback = false;
      mixingReplace = false;
      mixingCycle = 0;
    }
    return result;
  }

  /**
   * Removes only the URL. Transcoding users are kept for the next publish.
   */
  public void stopPublishing() {
    if (rtcEngine == null) {
      return;
    }
    if (publishUrl == null) {
      return;
    }

    rtcEngine.removePublishStreamUrl(publishUrl);
    publishUrl = null;
    publishing = false;
  }

  /**
   * The URL is stored even when publishing cannot start yet. A later join success or role change
   * can then start the stream through publishIfReady.
   */
  public void startPublishing(String url) {
    if (rtcEngine == null) {
      return;
    }
    publishUrl = url;
    publishIfReady();
  }

  /**
   * The choice is not recorded, so resumeAudio and switchScenario do not reapply per-user mutes.
   */
  public void muteRemoteAudio(int uid, boolean mute) {
    rtcEngine.muteRemoteAudioStream(uid, mute);
  }

  /**
   * The flag changes only on success, so it always matches what the engine last accepted.
   */
  public int muteLocalAudio(boolean muted) {
    if (rtcEngine == null) {
      return 2014;
    }
    int result = rtcEngine.muteLocalAudioStream(muted);
    if (result == Constants.ERR_OK) {
      this.localAudioMuted = muted;
    }
    return result;
  }

  public int muteAllRemoteAudio(boolean muted) {
    if (rtcEngine == null) {
      return 2014;
    }

    int result = rtcEngine.muteAllRemoteAudioStreams(muted);
    if (result == Constants.ERR_OK) {
      this.remoteAudioMuted = muted;
    }
    return result;
  }

  /**
   * A listener receives every forwarded callback. During a switch, it does not receive join, leave
   * or error callbacks.
   */
  public void addListener(IRtcEngineEventHandler listener) {
    listeners.put(listener, 0);
  }

  public void removeListener(IRtcEngineEventHandler listener) {
    listeners.remove(listener);
  }

  /**
   * On success the file and options are remembered so pause, resume and switch can restart mixing.
   * The saved position is reset to 0 and the new track is not paused.
   */
  public int startMixing(String path, boolean loopback, boolean replace, int cycle) {
    if (rtcEngine == null) {
      return 2014;
    }
    int result = rtcEngine.startAudioMixing(path, loopback, replace, cycle);

    if (result == Constants.ERR_OK) {
      this.mixingFile = path;
      this.mixingLoopback = loopback;
      this.mixingReplace = replace;
      this.mixingCycle = cycle;
      this.mixingPosition = 0;
      this.mixingPaused = false;
    }
    return result;
  }

  /**
   * Returns 0 until the engine reports quality for the local user.
   */
  public int getNetworkQuality() {
    return networkQuality;
  }

  /**
   * The mixing position is read before disableAudio while playback is still running. If
   * disableAudio fails, audioActive stays true.
   */
  public void pauseAudio() {
    if (!audioActive) {
      return;
    }
    if (rtcEngine == null) {
      return;
    }

    if (mixingFile != null) {
      mixingPosition = rtcEngine.getAudioMixingCurrentPosition();
    }

    if (rtcEngine.disableAudio() != Constants.ERR_OK) {
      return;
    }

    audioActive = false;
  }

  /**
   * Re-applies an audio scenario by leaving and rejoining the current channel. The switching flag
   * is set first, so joinChannel and leaveChannel return 2017 until it is cleared. It also makes
   * the join and leave callbacks skip listeners and keep channelName and uid, which the rejoin
   * below reuses with the token of the last join.
   */
  public int switchScenario(int scenario) {
    if (rtcEngine == null) {
      return 1;
    }

    // Set before any other step, so concurrent joinChannel and leaveChannel calls are refused from
    // here on.
    switching = true;
    // Not in a channel: the scenario is only applied, with no rejoin.
    if (channelName == null) {
      setScenario(scenario);
      switching = false;
      return Constants.ERR_OK;
    }

    if (mixingFile != null) {
      mixingPosition = rtcEngine.getAudioMixingCurrentPosition();
    }

    try {
      leaveLock.tryAcquire(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    int result = rtcEngine.leaveChannel();
    // If the engine rejects the leave, the permit is returned and the switch ends with the
    // engine's error code.
    if (result != Constants.ERR_OK) {
      leaveLock.release();
      switching = false;
      return result;
    }

    try {
      // Waits for onLeaveChannel to return the permit. Because switching is set, that callback
      // keeps channelName and uid.
      leaveLock.tryAcquire(5, TimeUnit.SECONDS);
      leaveLock.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    try {
      joinLock.tryAcquire(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // The scenario is applied between the leave and the rejoin. The scenario field was not reset,
    // so the same value as before is skipped and the call only rejoins.
    setScenario(scenario);
    // Uses the token from the last joinChannel together with the channel and uid kept through the
    // leave.
    result = rtcEngine.joinChannel(token, channelName, "", this.uid);
    if (result != Constants.ERR_OK) {
      joinLock.release();
      switching = false;
      return result;
    }

    try {
      // Waits for onJoinChannelSuccess to return the join permit.
      joinLock.tryAcquire(5, TimeUnit.SECONDS);
      joinLock.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Calls the engine directly, so the cached flags stay as they were. Mixing restarts from the
    // position saved before the leave.
    rtcEngine.muteAllRemoteAudioStreams(remoteAudioMuted);
    rtcEngine.muteLocalAudioStream(localAudioMuted);
    if (mixingFile != null) {
      rtcEngine.startAudioMixing(mixingFile, mixingLoopback, mixingReplace, mixingCycle);
      rtcEngine.setAudioMixingPosition(mixingPosition);
      if (mixingPaused) {
        rtcEngine.pauseAudioMixing();
      }
    }
    // Cleared only after all state is restored, so listeners resume getting join, leave and error
    // callbacks.
    switching = false;
    return Constants.ERR_OK;
  }

  /**
   * Like the other pass-through callbacks below, this forwards its arguments unchanged to every
   * listener. Iterating the ConcurrentHashMap key view lets listeners be added or removed during
   * dispatch without an exception.
   */
  @Override
  public void onActiveSpeaker(final int uid) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onActiveSpeaker(uid);
    }
  }

  @Override
  public void onApiCallExecuted(final int err, final String api, final String result) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onApiCallExecuted(err, api, result);
    }
  }

  @Override
  public void onAudioEffectFinished(final int soundId) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onAudioEffectFinished(soundId);
    }
  }

  @Override
  public void onAudioMixingFinished() {
    Log.d(TAG, "onAudioMixingFinished " + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onAudioMixingFinished();
    }
  }

  @Override
  public void onAudioQuality(final int uid, final int quality, final short delay, final short lost) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onAudioQuality(uid, quality, delay, lost);
    }
  }

  @Override
  public void onAudioRouteChanged(final int routing) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onAudioRouteChanged(routing);
    }
  }

  @Override
  public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, final int totalVolume) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onAudioVolumeIndication(speakers, totalVolume);
    }
  }

  @Override
  public void onCameraFocusAreaChanged(final Rect rect) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onCameraFocusAreaChanged(rect);
    }
  }

  @Override
  public void onCameraReady() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onCameraReady();
    }
  }

  @Override
  public void onChannelMediaRelayEvent(final int result) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onChannelMediaRelayEvent(result);
    }
  }

  @Override
  public void onChannelMediaRelayStateChanged(final int state, final int code) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onChannelMediaRelayStateChanged(state, code);
    }
  }

  @Override
  public void onClientRoleChanged(final int oldRole, final int newRole) {
    Log.d(TAG, "onClientRoleChanged " + oldRole + " " + newRole + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onClientRoleChanged(oldRole, newRole);
    }
  }

  @Override
  public void onConnectionBanned() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onConnectionBanned();
    }
  }

  @Override
  public void onConnectionInterrupted() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onConnectionInterrupted();
    }
  }

  @Override
  public void onConnectionLost() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onConnectionLost();
    }
  }

  /**
   * The lock release runs whether or not a switch is under way. Only forwarding to the listeners
   * is skipped during a switch.
   */
  @Override
  public void onError(final int err) {
    // a rejected join or leave frees the lock its caller waits on
    if (err == 17) {
      joinLock.release();
    } else if (err == 18) {
      leaveLock.release();
    }
    if (switching) {
      return;
    }
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onError(err);
    }
  }

  @Override
  public void onFirstLocalAudioFrame(final int elapsed) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onFirstLocalAudioFrame(elapsed);
    }
  }

  @Override
  public void onFirstLocalVideoFrame(final int width, final int height, final int elapsed) {
    Log.d(TAG, "onFirstLocalVideoFrame " + width + " " + height + " " + elapsed + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onFirstLocalVideoFrame(width, height, elapsed);
    }
  }

  @Override
  public void onFirstRemoteAudioFrame(final int uid, final int elapsed) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onFirstRemoteAudioFrame(uid, elapsed);
    }
  }

  @Override
  public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
    // uid & 0xffffffffL logs the uid as an unsigned value, so a negative int prints as a large
    // positive number.
    Log.d(TAG, "onFirstRemoteVideoDecoded " + (uid & 0xffffffffL) + width + " " + height + " " + elapsed + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }
  }

  @Override
  public void onFirstRemoteVideoFrame(final int uid, final int width, final int height, final int elapsed) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onFirstRemoteVideoFrame(uid, width, height, elapsed);
    }
  }

  /**
   * The permit is returned first so that a waiting joinChannel or switchScenario can continue.
   * Publishing and phone listeners are posted to the UI thread even during a switch. Only the
   * state update and listener dispatch are skipped then. joinChannel also calls this directly when
   * the channel and uid are unchanged.
   */
  @Override
  public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
    Log.d(TAG, "onJoinChannelSuccess " + channel + " " + uid + " " + (uid & 0xffffffffL) + " " + elapsed + "");
    joinLock.release();
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishIfReady();
        registerPhoneListeners();
      }
    });
    if (switching) {
      return;
    }
    this.channelName = channel;
    this.uid = uid;
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onJoinChannelSuccess(channel, uid, elapsed);
    }
  }

  @Override
  public void onLastmileQuality(final int quality) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onLastmileQuality(quality);
    }
  }

  /**
   * The permit is returned before anything else. On the UI thread, publishing stops, transcoding
   * users are cleared and the phone listeners are removed, even during a switch. The rejoin then
   * re-registers the listeners and restarts publishing with the local user, and remote users are
   * added again as onUserJoined reports them.
   */
  @Override
  public void onLeaveChannel(final RtcStats stats) {
    leaveLock.release();
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishing = false;
        transcodingUsers.clear();
        unregisterPhoneListeners();
      }
    });
    if (switching) {
      return;
    }
    this.channelName = null;
    this.uid = -1;
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onLeaveChannel(stats);
    }
  }

  @Override
  public void onLocalPublishFallbackToAudioOnly(final boolean isFallbackOrRecover) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onLocalPublishFallbackToAudioOnly(isFallbackOrRecover);
    }
  }

  @Override
  public void onLocalVideoStats(final LocalVideoStats stats) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onLocalVideoStats(stats);
    }
  }

  @Override
  public void onMediaEngineLoadSuccess() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onMediaEngineLoadSuccess();
    }
  }

  @Override
  public void onMediaEngineStartCallSuccess() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onMediaEngineStartCallSuccess();
    }
  }

  @Override
  public void onMicrophoneEnabled(final boolean enabled) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onMicrophoneEnabled(enabled);
    }
  }

  /**
   * uid 0 is the local user's report. For example, tx 2 and rx 4 store 4. Reports for remote users
   * are only forwarded.
   */
  @Override
  public void onNetworkQuality(final int uid, final int txQuality, final int rxQuality) {
    if (uid == 0) {
      networkQuality = Math.max(txQuality, rxQuality);
    }
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onNetworkQuality(uid, txQuality, rxQuality);
    }
  }

  @Override
  public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
    Log.d(TAG, "onRejoinChannelSuccess " + channel + " " + uid + " " + elapsed + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRejoinChannelSuccess(channel, uid, elapsed);
    }
  }

  @Override
  public void onRemoteAudioTransportStats(final int uid, final int delay, final int lost,
      final int rxKBitRate) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRemoteAudioTransportStats(uid, delay, lost, rxKBitRate);
    }
  }

  @Override
  public void onRemoteSubscribeFallbackToAudioOnly(final int uid, final boolean isFallbackOrRecover) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRemoteSubscribeFallbackToAudioOnly(uid, isFallbackOrRecover);
    }
  }

  @Override
  public void onRemoteVideoStateChanged(final int uid, final int state, final int reason, final int elapsed) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
    }
  }

  @Override
  public void onRemoteVideoStats(final RemoteVideoStats stats) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRemoteVideoStats(stats);
    }
  }

  @Override
  public void onRemoteVideoTransportStats(final int uid, final int delay, final int lost,
      final int rxKBitRate) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRemoteVideoTransportStats(uid, delay, lost, rxKBitRate);
    }
  }

  /**
   * The manager does not renew the token itself. The stored token stays the one from the last
   * joinChannel.
   */
  @Override
  public void onRequestToken() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRequestToken();
    }
  }

  @Override
  public void onRtcStats(final RtcStats stats) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onRtcStats(stats);
    }
  }

  @Override
  public void onStreamInjectedStatus(final String url, final int uid, final int status) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onStreamInjectedStatus(url, uid, status);
    }
  }

  @Override
  public void onStreamMessage(final int uid, final int streamId, final byte[] data) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onStreamMessage(uid, streamId, data);
    }
  }

  @Override
  public void onStreamMessageError(final int uid, final int streamId, final int error,
      final int missed, final int cached) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onStreamMessageError(uid, streamId, error, missed, cached);
    }
  }

  @Override
  public void onStreamPublished(final String url, final int error) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onStreamPublished(url, error);
    }
  }

  @Override
  public void onStreamUnpublished(final String url) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onStreamUnpublished(url);
    }
  }

  @Override
  public void onTokenPrivilegeWillExpire(final String token) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onTokenPrivilegeWillExpire(token);
    }
  }

  @Override
  public void onTranscodingUpdated() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onTranscodingUpdated();
    }
  }

  @Override
  public void onUserEnableLocalVideo(final int uid, final boolean enabled) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserEnableLocalVideo(uid, enabled);
    }
  }

  @Override
  public void onUserEnableVideo(final int uid, final boolean enabled) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserEnableVideo(uid, enabled);
    }
  }

  /**
   * The layout change is posted to the UI thread, where the leave callback also clears
   * transcodingUsers. Because the post runs later, listeners may be notified before the user is
   * added.
   */
  @Override
  public void onUserJoined(final int uid, final int elapsed) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        addTranscodingUser(uid);
      }
    });

    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserJoined(uid, elapsed);
    }
  }

  @Override
  public void onUserMuteAudio(final int uid, final boolean muted) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserMuteAudio(uid, muted);
    }
  }

  @Override
  public void onUserMuteVideo(final int uid, final boolean muted) {
    Log.d(TAG, "onUserMuteVideo " + uid + " " + muted + "");
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserMuteVideo(uid, muted);
    }
  }

  /**
   * As in onUserJoined, removal is posted to the UI thread and may run after the listeners are
   * notified.
   */
  @Override
  public void onUserOffline(final int uid, final int reason) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        removeTranscodingUser(uid);
      }
    });

    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onUserOffline(uid, reason);
    }
  }

  @Override
  public void onVideoSizeChanged(final int uid, final int width, final int height, final int rotation) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onVideoSizeChanged(uid, width, height, rotation);
    }
  }

  @Override
  public void onVideoStopped() {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onVideoStopped();
    }
  }

  /**
   * Warnings are forwarded even during a switch; only errors are held back then.
   */
  @Override
  public void onWarning(final int warn) {
    Set<IRtcEngineEventHandler> keys = listeners.keySet();
    for (IRtcEngineEventHandler handler : keys) {
      handler.onWarning(warn);
    }
  }
}
