/*
 * Runs the voice manager, the TRTC room view and the beauty renderer one after another inside a
 * Robolectric activity, printing each call's result and the platform log to standard output. Each
 * stage begins with step, which drains the main looper so that work posted by the stage before has
 * already run. Within a stage the calls keep the order the parts need: join the channel before
 * taking the broadcaster role and publishing; init the room and set the room id and signature
 * before enterRoom; init the renderer before giving it a frame size.
 */
package com.tormevex.app.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.beauty.render.EyeEnlargeFilter;
import com.tencent.beauty.render.FaceBeautyRenderer;
import com.tormevex.app.client.trtc.TrtcEventListener;
import com.tormevex.app.client.trtc.TrtcRoomLayout;
import com.tormevex.app.client.voice.AgoraEngineManager;

import io.agora.rtc.Constants;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part: what React Native, the app's JS and the LiteAV SDK would do with the
 * three parts. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /**
   * Idling first makes callbacks that earlier calls posted to the main looper log before the next
   * banner, so the output stays grouped by stage.
   */
  private static void step(String text) {
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + text);
  }

  @Test
  public void run() {
    // Routes android.util.Log output to standard output, so the log lines of the parts interleave
    // with the printed results.
    ShadowLog.stream = System.out;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    step("voice: initialize, join, broadcast, publish, mix, leave");
    AgoraEngineManager voice = AgoraEngineManager.getInstance();
    voice.initialize(activity.getApplication());
    voice.configureAudioChannel(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
    voice.joinChannel("demo", 1001, null);
    voice.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
    voice.startPublishing("rtmp://localhost/live/demo");
    step("voice: start mixing");
    System.out.println("startMixing -> " + voice.startMixing("music.mp3", false, false, 1));
    System.out.println("leaveChannel -> " + voice.leaveChannel());

    step("room view: init with video, enter as anchor");
    ThemedReactContext context = new ThemedReactContext(activity);
    TrtcRoomLayout room = new TrtcRoomLayout(context);
    activity.setContentView(room);
    // Quality 1 selects 960x540 in the engine wrapper and false keeps portrait; 7 and 1400 reach
    // the mix configuration as bizId and appId.
    room.initRoomWithVideo(1, "anchor-1", 7, 1400, false);
    // The wrapper reads roomId and userSig only when enterRoom runs, so both must be set first;
    // "1234" is parsed to the integer room number.
    room.setStringParam("roomId", "1234");
    room.setStringParam("userSig", "user-sig");
    // Role 20 is the anchor role, which the wrapper checks before it also sends a small stream.
    room.enterRoom(20, 20, "");
    step("room view: the server reports a second user's video");
    // The second user id must be known before the video callback arrives, since the layout gives a
    // view only to the anchor and to this user.
    room.setSecUserId("guest-2");
    TrtcEventListener server = new TrtcEventListener(room);
    // Calling the listener's callbacks directly plays the server's part; each callback is
    // forwarded to the room view.
    server.onUserVideoAvailable("guest-2", true);
    // A remote user's view stays hidden until its first frame is reported.
    server.onFirstVideoFrame("guest-2", 0, 640, 360);
    WritableMap beauty = Arguments.createMap();
    beauty.putDouble("beuadyLevel", 0.5);
    room.setPrefaceParams(beauty);
    // destroy stops the local preview and audio, then leaves the room.
    room.destroy();

    step("beauty: renderer set up, sized, eye level, one frame");
    FaceBeautyRenderer renderer = new FaceBeautyRenderer(activity);
    // Init must come before sizing; a(720, 1280) then sets the frame size that readback and
    // rendering use.
    renderer.a();
    renderer.a(720, 1280);
    // Eye level 4 reaches the transform list as 60.0, fifteen per level.
    renderer.a_(4);
    // With a level set, the returned texture id differs from the input id.
    System.out.println("output texture for input 1 -> " + renderer.b(1));
    float[] points = renderer.c();
    // Points are interleaved x, y pairs, so half the length counts them and the first four floats
    // are the first two points.
    System.out.println("face points -> " + points.length / 2 + " points, first "
        + Arrays.toString(Arrays.copyOf(points, 4)));
    EyeEnlargeFilter eyeFilter = new EyeEnlargeFilter();
    // a() loads the filter's GL program and returns whether set-up succeeded; a(720, 1280) then
    // sets the frame size.
    System.out.println("eye filter set up -> " + eyeFilter.a());
    eyeFilter.a(720, 1280);
    step("done");
  }
}
