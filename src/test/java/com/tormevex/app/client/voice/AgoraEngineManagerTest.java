/*
 * Robolectric tests for AgoraEngineManager that drive the singleton directly and check two things:
 * the engine calls it makes, read back from log lines under the tag RtcEngine, and the callbacks
 * it passes on to listeners, recorded by Events. setUp clears the static singleton and engine by
 * reflection and initializes a fresh manager, so each test starts from an empty call log. Work the
 * manager posts to the main looper runs only when a test calls idle or advances the looper clock,
 * which is how delayed steps such as the resume after a phone call are checked. Callbacks the
 * engine would send, such as a user joining or a network report, are fed in by calling the
 * manager's handler methods directly.
 */
package com.tormevex.app.client.voice;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormevex.app.client.R;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgoraEngineManagerTest {
  /**
   * The call expected when automatic gain control is switched off; scenario 0 makes it only while
   * a wired headset is on.
   */
  private static final String AGC = "setParameters {\"che.audio.enable.agc\":false}";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Robolectric's shadow audio manager sits behind this, so a test can set the headset state and
   * read the last focus request.
   */
  private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  private AgoraEngineManager m;
  /**
   * The calls initialize made in setUp, taken before the log is cleared so later checks see only
   * what the test itself does.
   */
  private List<String> started;

  /** Records what the manager passes on to a listener. */
  static class Events extends IRtcEngineEventHandler {
    /**
     * Each callback becomes one short string, so a whole sequence is checked with one list
     * equality; onNetworkQuality keeps only the uid.
     */
    final List<String> heard = new ArrayList<>();

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
      heard.add("join " + channel + " " + uid);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
      heard.add("leave");
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
      heard.add("role " + oldRole + " " + newRole);
    }

    @Override
    public void onStreamPublished(String url, int error) {
      heard.add("published " + url + " " + error);
    }

    @Override
    public void onStreamUnpublished(String url) {
      heard.add("unpublished " + url);
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
      heard.add("quality " + uid);
    }
  }

  @Before
  public void setUp() throws Exception {
    // The singleton and its engine are static: start each test from a new pair.
    for (String name : new String[] {"instance", "rtcEngine"}) {
      // With both static fields null, getInstance builds a new manager and initialize creates a
      // new engine; otherwise channel, scenario and listeners would carry over from an earlier
      // test.
      Field field = AgoraEngineManager.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    m = AgoraEngineManager.getInstance();
    m.initialize(app);
    started = calls();
  }

  /** The engine calls logged since the last look. */
  private static List<String> calls() {
    List<String> calls = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RtcEngine")) {
      calls.add(item.msg);
    }
    // Clearing after reading is what makes each call return only the entries logged since the
    // previous call.
    ShadowLog.clear();
    return calls;
  }

  private Events listen() {
    Events events = new Events();
    m.addListener(events);
    return events;
  }

  private static void idle() {
    // Runs only what is already due; the clock does not move, so delayed tasks stay queued until a
    // test advances it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void ring(String state) {
    // Sends the phone state change the telephony service would broadcast, then idles so whatever
    // it triggers runs before the test reads the log.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, state));
    idle();
  }

  @Test
  public void initializeCreatesEngineWithAppIdAndSecondCallLeaves() {
    // The expected order: create with the app id resource, then the log file, then video off.
    assertEquals(asList("create " + app.getString(R.string.agora_app_id),
        "setLogFile /sdcard/agora-sdk.log", "disableVideo"), started);
    Events events = listen();
    m.joinChannel("room", 7, null);
    // Discards the join's calls so only the second initialize is checked.
    calls();
    // Re-initializing while in room must leave it: exactly one leaveChannel is logged, with no new
    // create, and listeners still hear the leave.
    m.initialize(app);
    assertEquals(asList("leaveChannel"), calls());
    assertEquals(asList("join room 7", "leave"), events.heard);
  }

  @Test
  public void audioAndVideoChannelSetup() {
    m.configureAudioChannel(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
    m.setupVideoChannel();
    m.enableVideoWithRole(Constants.CLIENT_ROLE_BROADCASTER);
    // The expected sequence holds setChannelProfile 1 twice, so a change that drops the repeated
    // call fails this test.
    assertEquals(asList("setChannelProfile 1", "enableAudioVolumeIndication 500 3 true",
        "setDefaultAudioRoutetoSpeakerphone true", "setParameters {\"che.audio.stereo\":true}",
        "enableWebSdkInteroperability true", "setChannelProfile 1", "enableVideo",
        "enableDualStreamMode true",
        "setVideoEncoderConfiguration 840x480 FRAME_RATE_FPS_30 0 ORIENTATION_MODE_FIXED_PORTRAIT",
        "setClientRole 1"), calls());
    // The broadcaster role passed to enableVideoWithRole is what isBroadcaster reports.
    assertTrue(m.isBroadcaster());
  }

  @Test
  public void joinAndLeaveAreToldToListeners() {
    Events a = listen();
    Events b = listen();
    // a is added a second time yet hears every event once, so adding a listener that is already
    // there must not duplicate it.
    m.addListener(a);
    assertEquals(0, m.joinChannel("room", 7, "key"));
    // new String gives an equal but distinct object, so the channel must be matched by equals; no
    // second joinChannel is logged.
    assertEquals(0, m.joinChannel(new String("room"), 7, "key")); // repeat: success replayed
    m.removeListener(b);
    // Listeners hear leave before join hall, matching the logged leaveChannel then joinChannel.
    assertEquals(0, m.joinChannel("hall", 7, "key")); // leaves room first
    assertEquals(0, m.leaveChannel());
    assertEquals(0, m.leaveChannel()); // no channel: nothing to do
    assertEquals(asList("joinChannel key room  7", "leaveChannel", "joinChannel key hall  7",
        "leaveChannel"), calls());
    assertEquals(asList("join room 7", "join room 7", "leave", "join hall 7", "leave"), a.heard);
    // b was removed before the move to hall, so it heard only the two room joins.
    assertEquals(asList("join room 7", "join room 7"), b.heard);
  }

  @Test
  public void broadcasterPublishesToCdnWithChannelUsers() {
    Events events = listen();
    m.joinChannel("room", 7, null);
    m.onUserJoined(9, 0);
    idle();
    // Drops the join's calls so the check starts at the role change.
    calls();
    m.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
    m.startPublishing("rtmp://cdn/room");
    m.onUserJoined(11, 0);
    m.onUserOffline(9, 0);
    idle();
    m.stopPublishing();
    // Each transcoding update lists the local uid 7 and then the remote users in join order: 9
    // joined before publishing and is in the first layout, 11 is added when it joins and 9 dropped
    // when it goes offline.
    assertEquals(asList("setClientRole 1", "setLiveTranscoding 0x0 users [7, 9]",
        "addPublishStreamUrl rtmp://cdn/room true", "setLiveTranscoding 0x0 users [7, 9, 11]",
        "setLiveTranscoding 0x0 users [7, 11]", "removePublishStreamUrl rtmp://cdn/room"), calls());
    // Role 2 to 1 is audience to broadcaster; publish and unpublish each reach the listener,
    // publish with error 0.
    assertEquals(asList("join room 7", "role 2 1", "published rtmp://cdn/room 0",
        "unpublished rtmp://cdn/room"), events.heard);
  }

  @Test
  public void scenarioProfilesAndSwitchWithRejoin() {
    m.setScenario(0);
    m.setScenario(0); // same again: nothing
    List<String> noHeadset = calls();
    // Scenario 0 without a headset makes five calls and leaves out the AGC call; the repeated
    // setScenario(0) adds none, since the count stays five.
    assertEquals(5, noHeadset.size());
    assertFalse(noHeadset.contains(AGC));
    m.switchScenario(1); // out of a channel: applied at once
    // Out of a channel the switch is applied at once: recording volume 200, then audio profile 5
    // with scenario 3.
    assertEquals(asList("adjustRecordingSignalVolume 200", "setAudioProfile 5 3"), calls().subList(0, 2));
    audioManager.setWiredHeadsetOn(true);
    m.setScenario(0);
    // With a wired headset on, scenario 0 now includes the AGC call.
    assertTrue(calls().contains(AGC));

    m.joinChannel("room", 7, "key");
    m.muteLocalAudio(true);
    m.startMixing("song.mp3", false, false, 1);
    // Two seconds of play before the pause, so 2000 ms is the position kept for the rejoin.
    ShadowLooper.idleMainLooper(2, SECONDS);
    m.pauseMixing();
    calls();
    assertEquals(0, m.switchScenario(5));
    // Inside a channel the switch leaves, applies the profile, rejoins with the same key, channel
    // and uid, then restores remote and local mute and the track: start, seek to 2000, pause
    // again.
    assertEquals(asList("leaveChannel", "adjustRecordingSignalVolume 200", "setAudioProfile 4 5",
        "joinChannel key room  7", "muteAllRemoteAudioStreams false", "muteLocalAudioStream true",
        "startAudioMixing song.mp3 false false 1", "setAudioMixingPosition 2000", "pauseAudioMixing"),
        calls());
  }

  @Test
  public void voicePresetSetsPitchEqualizationAndReverb() {
    m.applyVoicePreset(99); // unknown: nothing
    m.applyVoicePreset(6);
    List<String> calls = calls();
    // Preset 6 gives one pitch call, ten equalization bands numbered 0 to 9 and five reverb calls,
    // 16 in all; preset 99 added none.
    assertEquals(16, calls.size());
    assertEquals("setLocalVoicePitch 1.45", calls.get(0));
    assertEquals("setLocalVoiceEqualization 0 10", calls.get(1));
    assertEquals("setLocalVoiceEqualization 9 -13", calls.get(10));
    // Reverb keys are set in the order 2, 3, 4, 0, 1.
    assertEquals(asList("setLocalVoiceReverb 2 0", "setLocalVoiceReverb 3 31", "setLocalVoiceReverb 4 44",
        "setLocalVoiceReverb 0 -11", "setLocalVoiceReverb 1 -7"), calls.subList(11, 16));
  }

  @Test
  public void mixingPlaysPausesResumesAndStops() {
    assertEquals(-3, m.pauseMixing()); // nothing mixing
    assertEquals(0, m.startMixing("song.mp3", true, false, -1));
    ShadowLooper.idleMainLooper(2, SECONDS);
    assertEquals(0, m.pauseMixing());
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(0, m.resumeMixing());
    ShadowLooper.idleMainLooper(1, SECONDS);
    // Position counts playing time only: 2 s before the pause plus 1 s after the resume gives 3000
    // ms; the 3 s paused are not counted.
    assertEquals(3000, m.getEngine().getAudioMixingCurrentPosition());
    assertEquals(0, m.stopMixing());
    // After stop there is nothing to resume, and the result is the same -3 as pausing with nothing
    // mixing.
    assertEquals(-3, m.resumeMixing());
  }

  @Test
  public void muteLocalAllRemoteAndOneRemote() {
    assertEquals(0, m.muteLocalAudio(true));
    assertEquals(0, m.muteAllRemoteAudio(true));
    // Its result is not checked, only the logged call.
    m.muteRemoteAudio(9, false);
    assertEquals(asList("muteLocalAudioStream true", "muteAllRemoteAudioStreams true",
        "muteRemoteAudioStream 9 false"), calls());
  }

  @Test
  public void phoneCallAndFocusLossPauseAndLaterResumeAudio() {
    m.joinChannel("room", 7, null);
    idle();
    m.muteLocalAudio(true);
    m.startMixing("first.mp3", false, false, 1);
    m.pauseMixing();
    // first.mp3 is stopped before the call, so only song.mp3 is expected back.
    m.stopMixing();
    m.startMixing("song.mp3", false, false, 1); // a new track plays, and comes back playing
    ShadowLooper.idleMainLooper(2, SECONDS);
    calls();
    ring(TelephonyManager.EXTRA_STATE_RINGING);
    // Ringing disables audio at once, with nothing else logged.
    assertEquals(asList("disableAudio"), calls());
    ring(TelephonyManager.EXTRA_STATE_IDLE);
    assertTrue(calls().isEmpty()); // resumes 1 s later
    ShadowLooper.idleMainLooper(1, SECONDS);
    // Audio comes back with mute state restored and song.mp3 restarted at 2000 ms, the position it
    // had when the call came.
    assertEquals(asList("enableAudio", "muteAllRemoteAudioStreams false", "muteLocalAudioStream true",
        "startAudioMixing song.mp3 false false 1", "setAudioMixingPosition 2000"), calls());

    // Taken from the shadow's last focus request, so the manager must have asked for audio focus
    // by this point.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // A transient focus loss is handled like a ringing call: audio off at once, back on 1 s after
    // focus returns.
    assertEquals(asList("disableAudio"), calls());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    ShadowLooper.idleMainLooper(1, SECONDS);
    assertEquals("enableAudio", calls().get(0));
  }

  @Test
  public void networkQualityKeepsWorseOfLocalTxAndRx() {
    Events events = listen();
    m.onNetworkQuality(0, 2, 4);
    m.onNetworkQuality(9, 6, 6); // a remote user's report is only passed on
    // The local report (uid 0) with tx 2 and rx 4 keeps 4, the higher of the two; the remote
    // report with 6 leaves it unchanged.
    assertEquals(4, m.getNetworkQuality());
    assertEquals(asList("quality 0", "quality 9"), events.heard);
  }

  @Test
  public void rejectedJoinFreesJoinLock() {
    long start = System.nanoTime();
    m.joinChannel("room", 7, null);
    // A leave callback while in room with no leave under way makes the following joins return -17;
    // the second join checks that the first failure released the join lock.
    m.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()); // a leave the engine never made
    assertEquals(-17, m.joinChannel("hall", 7, null));
    assertEquals(-17, m.joinChannel("hall", 7, null)); // would wait 5 s for the lock
    // Under 4 s in all shows neither join waited out the lock.
    assertTrue(System.nanoTime() - start < 4_000_000_000L);
  }

  @Test
  public void rejectedLeaveFreesLeaveLock() {
    long start = System.nanoTime();
    m.onJoinChannelSuccess("room", 7, 0); // a join the engine never made
    // A join callback the manager never asked for makes leaves return -18; the repeat shows the
    // first one released the leave lock.
    assertEquals(-18, m.leaveChannel());
    assertEquals(-18, m.leaveChannel()); // would wait 5 s for the lock
    assertTrue(System.nanoTime() - start < 4_000_000_000L);
  }

  @Test
  public void switchHidesItsLeaveAndRejoinFromListeners() {
    Events events = listen();
    m.joinChannel("room", 7, null);
    m.switchScenario(1);
    m.leaveChannel(); // still in room after the switch
    // The leave and rejoin inside switchScenario reach no listener, and the later leave still
    // finds the manager in room.
    assertEquals(asList("join room 7", "leave"), events.heard);
  }
}
