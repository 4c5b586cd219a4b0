/*
 * Drives TrtcRoomLayout as a React Native host would and fires server callbacks through the
 * TRTCCloud listener, which setUp takes out by reflection. Each test then checks two logs: SDK
 * calls under tag TRTCCloud, and events sent to JS under RCTEventEmitter, stripped of the view-id
 * prefix. setUp builds the view inside an activity, sets the room id and signature, and clears the
 * log, so each test sees only its own calls. enterAs inits without video, enters and idles the
 * main looper so that the posted completion work runs before the assertions.
 */
package com.tormevex.app.client.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrtcRoomLayoutTest {
  private Activity activity;
  private ThemedReactContext context;
  private TrtcRoomLayout layout;
  private TRTCCloudListener server;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ThemedReactContext(activity);
    layout = new TrtcRoomLayout(context);
    activity.setContentView(layout);
    // This reads the listener the layout's constructor registered on the shared TRTCCloud, so it
    // must come after new TrtcRoomLayout.
    Field field = TRTCCloud.class.getDeclaredField("listener");
    field.setAccessible(true);
    server = (TRTCCloudListener) field.get(TRTCCloud.sharedInstance(activity));
    // The engine wrapper is a process-wide singleton that reads these values only at enterRoom, so
    // setting them once here serves every test.
    layout.setStringParam("roomId", "42");
    layout.setStringParam("userSig", "sig");
    // Idling and then clearing keeps log lines posted during set-up out of the assertions.
    idle();
    ShadowLog.clear();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private static List<String> calls() {
    return logs("TRTCCloud");
  }

  private List<String> events() {
    // Each event string becomes "<name> <payload>" once the "receiveEvent <id> " prefix is
    // dropped.
    String prefix = "receiveEvent " + layout.getId() + " ";
    return logs("RCTEventEmitter").stream().map(msg -> msg.substring(prefix.length()))
        .collect(Collectors.toList());
  }

  private void enterAs(int scenario, int role) {
    layout.initRoomWithoutVideo(1, "me", 7, 1400, false);
    layout.enterRoom(scenario, role, "key");
    // Entry completion is posted to the main looper, so its calls and events exist only after
    // idling.
    idle();
  }

  private String slotUser(int index) {
    // Returns null for a free slot.
    return layout.getCloudVideoViewByIndex(index).getUserId();
  }

  @Test
  public void initRoomStartsThePreviewOnlyWithVideo() {
    // Without video, init only sets the encoder (quality 1, portrait) and emits onInit.
    layout.initRoomWithoutVideo(1, "me", 7, 1400, false);
    assertEquals(Arrays.asList("onInit null"), events());
    assertEquals(Arrays.asList("setVideoEncoderParam {videoResolution=110, videoResolutionMode=1}"), calls());

    // With video, quality 2 and landscape change the encoder setting, and the local user appears
    // in slot 2 before any room entry.
    layout.initRoomWithVideo(2, "me", 7, 1400, true);
    assertTrue(calls().contains("startLocalPreview true me"));
    assertTrue(calls().contains("setVideoEncoderParam {videoResolution=112, videoResolutionMode=0}"));
    assertEquals("me", slotUser(2));
    assertEquals(View.VISIBLE, layout.getCloudVideoViewByIndex(2).getVisibility());
  }

  @Test
  public void enterRoomAsAnchorCompletesOnceUntilReinit() {
    // The anchor entry parses roomId "42" into the params and, after completion, routes audio,
    // starts preview, audio and volume evaluation, and sends the small stream.
    enterAs(20, 20);
    assertTrue(calls().contains("enterRoom {sdkAppId=1400, userId=me, userSig=sig, roomId=42, role=20,"
        + " privateMapKey=key} 20"));
    assertTrue(events().contains("onEnterRoomComplete null"));
    assertTrue(calls().containsAll(Arrays.asList("setAudioRoute 0", "startLocalPreview true me",
        "startLocalAudio", "enableAudioVolumeEvaluation 0")));
    assertTrue(calls().contains("enableEncSmallVideoStream true {videoResolution=104, videoResolutionMode=1}"));
    assertEquals("me", slotUser(0));
    // Entering also takes transient audio focus.
    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

    ShadowLog.clear();
    // A second enterRoom without a new init makes no SDK call at all.
    layout.enterRoom(20, 20, "key");
    idle();
    assertTrue(calls().isEmpty());
    // Re-initialising allows another entry, and the audience role 21 sends no small stream.
    enterAs(1, 21);
    assertTrue(calls().stream().anyMatch(call -> call.startsWith("enterRoom ")));
    assertFalse(calls().stream().anyMatch(call -> call.startsWith("enableEncSmallVideoStream")));
  }

  @Test
  public void destroyAndHostDestroyLeaveTheRoomOnce() {
    layout.initRoomWithVideo(1, "me", 7, 1400, false);
    layout.enterRoom(1, 21, "key");
    idle();
    ShadowLog.clear();
    // destroy stops preview, then audio, then exits, and frees the local user's slot 2.
    layout.destroy();
    idle();
    assertEquals(Arrays.asList("stopLocalPreview", "stopLocalAudio", "exitRoom"), calls());
    assertTrue(logs("TrtcRoomLayout").contains("onExitRoom"));
    assertNull(slotUser(2));

    ShadowLog.clear();
    // Host destroy after destroy makes no further calls, while a fresh layout on the same context
    // does exit on host destroy.
    context.onHostDestroy();
    assertTrue(calls().isEmpty());
    TrtcRoomLayout second = new TrtcRoomLayout(context);
    context.onHostDestroy();
    assertTrue(calls().contains("exitRoom"));
  }

  @Test
  public void localCameraOnOffSwitchAndMirror() {
    layout.initRoomWithoutVideo(1, "me", 7, 1400, false);
    // Disabling before any preview stops nothing, and a second enable does not start a second
    // preview.
    layout.disableLocalVideo();
    layout.enableLocalVideo();
    layout.enableLocalVideo();
    assertEquals(1, calls().stream().filter(call -> call.equals("startLocalPreview true me")).count());
    assertTrue(calls().contains("muteLocalVideo false"));
    assertFalse(calls().contains("stopLocalPreview"));

    // Disabling after a preview stops it and frees the local user's slot.
    layout.disableLocalVideo();
    assertTrue(calls().contains("stopLocalPreview"));
    assertEquals(-1, layout.getCloudVideoViewIndexByUseId("me"));
    layout.switchCamera();
    // Mirror true logs mode 1 and false logs mode 2.
    layout.setMirror(true);
    layout.setMirror(false);
    assertTrue(calls().containsAll(Arrays.asList("switchCamera", "setLocalViewMirror 1", "setLocalViewMirror 2")));
  }

  @Test
  public void remoteVideoGoesIntoTheAnchorOrSecondSlot() {
    // As audience, only the anchor and the second user get views, in slots 0 and 1; any other user
    // gets none.
    enterAs(1, 21);
    layout.setAnchorId("anchor");
    layout.setSecUserId("guest");
    server.onUserVideoAvailable("anchor", true);
    server.onUserVideoAvailable("guest", true);
    server.onUserVideoAvailable("stranger", true);
    assertEquals("anchor", slotUser(0));
    assertEquals("guest", slotUser(1));
    assertTrue(calls().containsAll(Arrays.asList("startRemoteView anchor anchor", "startRemoteView guest guest")));
    assertFalse(calls().contains("startRemoteView stranger stranger"));
    assertTrue(events().containsAll(Arrays.asList("onVideoResume {userId=anchor}", "onVideoResume {userId=guest}")));

    // Losing the anchor's video stops its view and frees slot 0, while the guest keeps slot 1.
    server.onUserVideoAvailable("anchor", false);
    assertTrue(calls().contains("stopRemoteView anchor"));
    assertNull(slotUser(0));
    assertEquals("guest", slotUser(1));
    assertTrue(events().contains("onVideoPause {userId=anchor}"));
    // After its first frame, making the guest the anchor moves it to slot 0 and hides slot 1;
    // leaving the room then frees slot 0.
    server.onFirstVideoFrame("guest", 0, 640, 480);
    layout.setAnchorId("guest"); // the guest moves to the anchor's slot
    assertEquals("guest", slotUser(0));
    assertNull(slotUser(1));
    assertEquals(View.GONE, layout.getCloudVideoViewByIndex(1).getVisibility());
    server.onRemoteUserLeaveRoom("guest", 0);
    assertNull(slotUser(0));
  }

  @Test
  public void mixedStreamWhileTheLocalUserIsTheAnchor() {
    enterAs(20, 20);
    layout.setAnchorId("me");
    // The view has a real width from layout before the mix is worked out.
    assertTrue(layout.getWidth() > 0);
    ShadowLog.clear();
    // With the local user as anchor, a guest's video builds a side-by-side mix on a 1280x960
    // canvas: me at x 0 and the guest at x 640, each 640 by 960, the guest at z order 1.
    server.onUserVideoAvailable("guest", true);
    assertEquals(Arrays.asList("setMixTranscodingConfig {appId=1400, bizId=7, video=1280x960, mixUsers=["
        + "{userId=me, streamType=0, zOrder=0, x=0, y=0, width=640, height=960}, "
        + "{userId=guest, streamType=0, zOrder=1, x=640, y=0, width=640, height=960}]}"), calls());
    ShadowLog.clear();
    // When the guest's video is lost, its view stops and the mix is cleared with null.
    server.onUserVideoAvailable("guest", false);
    assertEquals(Arrays.asList("stopRemoteView guest", "setMixTranscodingConfig null"), calls());
  }

  @Test
  public void videoRegionsFullScreenAndRelayout() {
    enterAs(1, 21);
    layout.setAnchorId("anchor");
    server.onUserVideoAvailable("anchor", true);
    // The region sets slot 0's margins and size, but the view stays hidden until the first frame
    // arrives.
    layout.setFirstVideoRegion(10, 20, 100, 200);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) layout.getCloudVideoViewByIndex(0).getLayoutParams();
    assertEquals(10, params.leftMargin);
    assertEquals(200, params.height);
    assertEquals(View.GONE, layout.getCloudVideoViewByIndex(0).getVisibility());
    server.onFirstVideoFrame("anchor", 0, 640, 480);
    assertEquals(View.VISIBLE, layout.getCloudVideoViewByIndex(0).getVisibility());

    // Full screen widens slot 0 to MATCH_PARENT and sets the remote render rotation to 1; turning
    // it off restores width 100 and rotation 0.
    layout.setFullScreen(true);
    assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, layout.getCloudVideoViewByIndex(0).getLayoutParams().width);
    assertTrue(calls().contains("setRemoteRenderParams anchor 1 {rotation=1, fillMode=0}"));
    layout.setFullScreen(false);
    assertEquals(100, layout.getCloudVideoViewByIndex(0).getLayoutParams().width);
    assertTrue(calls().contains("setRemoteRenderParams anchor 1 {rotation=0, fillMode=0}"));

    ShadowLog.clear();
    // Idling runs the posted layout pass, which logs the view's measured size.
    idle();
    assertTrue(logs("TrtcRoomLayout").contains("layout w:" + layout.getWidth() + ", h:" + layout.getHeight()));
  }

  @Test
  public void micAndVideoUpWaitForTheRoleSwitch() {
    enterAs(1, 21);
    ShadowLog.clear();
    // upDownVideo first asks only for the role switch; preview, audio and slot 0 follow once the
    // switch completes after idling.
    layout.upDownVideo(20);
    assertEquals(Arrays.asList("switchRole 20"), calls());
    idle();
    assertTrue(calls().containsAll(Arrays.asList("startLocalPreview true me", "startLocalAudio")));
    assertEquals("me", slotUser(0));

    ShadowLog.clear();
    // Going on mic while already anchor needs no switch: preview stops, and volume evaluation at
    // 300 and audio start at once.
    layout.upDownMic(20);
    assertEquals(Arrays.asList("stopLocalPreview", "enableAudioVolumeEvaluation 300", "startLocalAudio"), calls());

    ShadowLog.clear();
    // Going down switches role, then stops audio; going up again switches role, then restarts
    // evaluation and audio.
    layout.upDownMic(21);
    idle();
    assertEquals(Arrays.asList("switchRole 21", "stopLocalAudio"), calls());
    ShadowLog.clear();
    layout.upDownMic(20);
    idle();
    assertEquals(Arrays.asList("switchRole 20", "enableAudioVolumeEvaluation 300", "startLocalAudio"), calls());
  }

  @Test
  public void crossRoomLinkAndDisconnect() {
    enterAs(20, 20);
    // After a refused link (error 1), disconnecting makes no SDK call.
    server.onConnectOtherRoom("other", 1, "refused");
    layout.disconnectFromUser("other", 0);
    assertFalse(calls().contains("DisconnectOtherRoom"));

    ShadowLog.clear();
    // A successful link emits onConnectRoom and resends the encoder setting chosen at init.
    server.onConnectOtherRoom("other", 0, "");
    assertTrue(events().contains("onConnectRoom {err=0, userId=other, errMsg=}"));
    assertTrue(calls().contains("setVideoEncoderParam {videoResolution=110, videoResolutionMode=1}"));
    // With the local user as anchor, the linked user's video takes slot 1.
    layout.setAnchorId("me");
    server.onUserVideoAvailable("other", true);
    assertEquals("other", slotUser(1));

    // The user id matches regardless of case, so "OTHER" ends the link to "other".
    layout.disconnectFromUser("OTHER", 0);
    idle();
    assertTrue(calls().contains("DisconnectOtherRoom"));
    assertTrue(events().contains("onDisConnectRoom null"));
    ShadowLog.clear();
    // Stopping the preview while linked also ends the link.
    layout.stopPreview();
    assertEquals(Arrays.asList("DisconnectOtherRoom"), calls());
  }

  @Test
  public void beautyLevelsReachTheBeautyManager() {
    WritableMap params = Arguments.createMap();
    // Levels map to tenths with the fraction dropped: 0.55 gives 5 and 0.3 gives 3, while style 0
    // and ruddy 1 are sent although not given.
    params.putDouble("beuadyLevel", 0.55);
    params.putDouble("whiteLevel", 0.3);
    layout.setPrefaceParams(params);
    assertEquals(Arrays.asList("setBeautyStyle 0", "setBeautyLevel 5", "setWhitenessLevel 3", "setRuddyLevel 1"),
        logs("TXBeautyManager"));
  }

  @Test
  public void audioSettings() {
    // false routes to the earpiece (1), and setLocalAudio inverts into the mute flag.
    layout.setAudioRoute(false);
    layout.setLocalAudio(false);
    layout.setLocalAudio(true);
    layout.setVoiceType(3);
    assertEquals(Arrays.asList("setAudioRoute 1", "muteLocalAudio true", "muteLocalAudio false",
        "setVoiceChangerType 3"), calls());
  }

  private static TRTCCloudDef.TRTCQuality quality(String userId, int value) {
    TRTCCloudDef.TRTCQuality quality = new TRTCCloudDef.TRTCQuality();
    quality.userId = userId;
    quality.quality = value;
    return quality;
  }

  @Test
  public void networkQualityVoiceVolumeAndRemoteAudio() {
    enterAs(1, 21);
    ShadowLog.clear();
    // The first report is dropped while the flag is off; the second reports the local quality 2;
    // once the anchor is set, the anchor's 4 is reported; a remote list without the anchor emits
    // nothing.
    ArrayList<TRTCCloudDef.TRTCQuality> remote = new ArrayList<>(Arrays.asList(quality("anchor", 4)));
    server.onNetworkQuality(quality(null, 2), remote);
    // The flag is a field the test sets directly.
    layout.networkQualityEnabled = true;
    server.onNetworkQuality(quality(null, 2), remote);
    layout.setAnchorId("anchor");
    server.onNetworkQuality(quality(null, 2), remote);
    server.onNetworkQuality(quality(null, 2), new ArrayList<>());
    assertEquals(Arrays.asList("onNetworkQuality {quality=2}", "onNetworkQuality {quality=4}"), events());

    ShadowLog.clear();
    // A volume entry with no user id is the local user and is reported as "me".
    TRTCCloudDef.TRTCVolumeInfo local = new TRTCCloudDef.TRTCVolumeInfo();
    local.volume = 10;
    TRTCCloudDef.TRTCVolumeInfo guest = new TRTCCloudDef.TRTCVolumeInfo();
    guest.userId = "guest";
    guest.volume = 20;
    server.onUserVoiceVolume(new ArrayList<>(Arrays.asList(local, guest)), 30);
    assertEquals(Arrays.asList("onMemberVoice {me=10, guest=20}"), events());
    // Audio from the anchor makes no call, while audio from another user turns on volume
    // evaluation every 300.
    server.onUserAudioAvailable("anchor", true);
    assertTrue(calls().isEmpty());
    server.onUserAudioAvailable("guest", true);
    assertEquals(Arrays.asList("enableAudioVolumeEvaluation 300"), calls());
  }

  @Test
  public void lagFallsBackToTheSmallStreamOncePerAnchor() {
    // Three lag warnings change nothing; by the fifth, the anchor is moved once to the small
    // stream.
    layout.setAnchorId("anchor");
    for (int i = 0; i < 3; ++i) {
      server.onWarning(2105, "lag", null);
    }
    assertTrue(calls().isEmpty());
    server.onWarning(2105, "lag", null);
    server.onWarning(2105, "lag", null);
    assertEquals(Arrays.asList("setRemoteVideoStreamType anchor 1"), calls());

    // A new anchor gets its own switch within four more warnings, and the old anchor gets no
    // second one.
    layout.setAnchorId("next");
    for (int i = 0; i < 4; ++i) {
      server.onWarning(2105, "lag", null);
    }
    assertEquals(Arrays.asList("setRemoteVideoStreamType anchor 1", "setRemoteVideoStreamType next 1"), calls());
  }

  @Test
  public void errorsReleaseTheRoomAndAFailedEntryAsksForRetry() {
    layout.setStringParam("roomId", ""); // an empty id, as a missing one, fails the entry
    // The failed entry emits the retry request with its code, then onTRTCError, and exits the
    // room.
    enterAs(20, 20);
    assertEquals(Arrays.asList("onInit null", "onTRTCErrorAndTry {code=-3318}", "onTRTCError null"), events());
    assertTrue(calls().contains("exitRoom"));

    // Restoring the room id and re-initialising lets the next entry carry roomId 42.
    layout.setStringParam("roomId", "42");
    layout.initRoomWithVideo(1, "me", 7, 1400, false);
    layout.enterRoom(1, 21, "key");
    idle();
    assertTrue(calls().stream().anyMatch(call -> call.startsWith("enterRoom") && call.contains("roomId=42")));
    ShadowLog.clear();
    // A runtime error emits onTRTCError and releases preview, audio and the room in that order,
    // and a later init starts the preview again.
    server.onError(-1, "lost", null);
    assertEquals(Arrays.asList("onTRTCError null"), events());
    assertEquals(Arrays.asList("stopLocalPreview", "stopLocalAudio", "exitRoom"), calls());
    layout.initRoomWithVideo(1, "me", 7, 1400, false);
    assertTrue(calls().contains("startLocalPreview true me"));
  }
}
