/*
 * A React Native view that shows a real-time audio and video room on top of TRTCVideoViewLayout
 * and drives the shared TrtcEngineWrapper. The constructor registers for host lifecycle events and
 * sets a TrtcEventListener holding this view on the wrapper. Results are reported back through the
 * public on* methods, which keep videoStreams, the anchor, second-user and connected-user ids and
 * the slot views in step, then emit events to JavaScript keyed by this view's id. The expected
 * order is initRoomWithVideo or initRoomWithoutVideo, then enterRoom. A role change started by
 * upDownMic or upDownVideo is finished in onSwitchComplete. Every requestLayout posts a manual
 * measure and layout pass.
 */
package com.tormevex.app.client.trtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.trtc.TRTCVideoView;
import com.tencent.liteav.trtc.TRTCVideoViewLayout;
import com.tencent.liteav.trtc.VideoStream;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tormevex.app.client.trtc.log.TrtcLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.annotation.Nullable;

public class TrtcRoomLayout extends TRTCVideoViewLayout implements LifecycleEventListener {
  private static final String TAG = TrtcRoomLayout.class.getSimpleName();
  /**
   * Together with localVideoEnabled, caches the last state passed to applyLocalVideo, so
   * setLocalVideoState can skip a call that changes nothing; release resets both to false.
   */
  private Boolean previewing = false;
  private Boolean localVideoEnabled = false;
  public Boolean networkQualityEnabled = false;

  private TrtcEngineWrapper trtcHelper = null;
  private String connectUserId;
  private String secUserId;
  /**
   * Pending role-switch work that onSwitchComplete finishes: 0 means nothing is pending, 1 means
   * start local video and audio, 2 means start audio only.
   */
  private  int upDownState = 0;
  private int beautyLevel = 1;
  private int whitenessLevel = 1;
  private int ruddyLevel = 1;
  /**
   * Guards enterRoom against repeated calls. It is cleared by initRoom, destroy and an
   * unsuccessful onEnterRoom.
   */
  private Boolean inRoom = false;
  private TrtcEventListener listener;
  private ThemedReactContext reactContext;
  /**
   * Counts event 2105 from onPlayerEvent for the current anchor. setAnchorId resets it to 0, and
   * onPlayerEvent parks it at -1000 once the fallback has fired.
   */
  private int retryCount = 0;
  private int bizId = 0;
  private int appId = 0;
  /**
   * One entry per remote user with available video. addVideoStreamIfAbsent prevents duplicates,
   * and updateMixParams builds the mix layout from this list.
   */
  private  ArrayList<VideoStream> videoStreams = new ArrayList<>();
  /**
   * A single runnable reused by every requestLayout post.
   */
  private final Runnable layoutRunnable = new RelayoutRunnable(this);
  public TrtcRoomLayout(ThemedReactContext context) {
    super(context);


    this.reactContext = context;
    this.reactContext.addLifecycleEventListener(this);
    this.trtcHelper = TrtcEngineWrapper.getInstance(context);
    this.listener = new TrtcEventListener(this);
    this.trtcHelper.setListener(this.listener);
  }

  /**
   * Builds only the base layout: it does not register for lifecycle events, fetch the engine
   * wrapper or set a listener.
   */
  public TrtcRoomLayout(ThemedReactContext context, Boolean unused) {
    super(context);
  }

  /**
   * inRoom is cleared last, so a view that was already in a room can call enterRoom again after
   * being re-initialised.
   */
  private void initRoom(int videoQuality, String userId, int bizId, int appId, Boolean isLandscape) {
    this.trtcHelper.init(videoQuality, userId, isLandscape, appId, bizId);
    this.bizId = bizId;
    this.appId = appId;
    setUserId(userId);

    sendEvent("onInit", null);

    inRoom = false;
  }

  private void updateMixParams(String userId, boolean available) {
    Log.d(TAG, "updateCloudMixtureParams  mSelfUserId = " + mSelfUserId + ";mAnchorId = " + mAnchorId + ";userId = " + userId + ";available = " + available + ";mVideosInRoom.size() = " + videoStreams.size());
    // Only the anchor's own device sets the cloud mix config. A viewer or an unset anchor id
    // leaves it untouched.
    if (mSelfUserId != null && mSelfUserId.equals(mAnchorId)) {
      // A view with no width yet has not been laid out, so any mix config is cleared rather than
      // built.
      if (getWidth() == 0) {
        Log.d(TAG, "updateCloudMixtureParams  getWidth() == 0");
        trtcHelper.getTRTCCloud().setMixTranscodingConfig(null);
        return;
      }
      // userId is the user whose video changed. The mix is dropped only when that user's video
      // went away, it is not the local user and no streams remain.
      // Otherwise the config is rebuilt from whatever streams are still listed.
      if (available == false && userId.equals(mSelfUserId) == false && videoStreams.size() < 1) {
        Log.d(TAG, "断开了连麦推流配置");
        trtcHelper.getTRTCCloud().setMixTranscodingConfig(null);
      } else {
        // The output canvas is 1280x960. The anchor fills the left 640x960 half at zOrder 0.
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.appId = this.appId;
        config.bizId = this.bizId;
        config.videoWidth = 1280;
        config.videoHeight = 960;
        config.videoGOP = 1;
        config.videoFramerate = 15;
        config.videoBitrate = 800;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;
        TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
        mixUser.userId = mAnchorId;
        mixUser.zOrder = 0;
        mixUser.x = 0;
        mixUser.y = 0;
        mixUser.width = 640;
        mixUser.height = 960;
        config.mixUsers = new ArrayList<TRTCCloudDef.TRTCMixUser>();
        config.mixUsers.add(mixUser);
        // Each listed stream gets the right 640x960 half with a rising zOrder. For example, two
        // streams get zOrder 1 and 2 at the same spot, so the later one is drawn on top.
        int zOrderIndex = 0;
        for (VideoStream v: videoStreams) {
          mixUser = new TRTCCloudDef.TRTCMixUser();
          mixUser.userId = v.userId;
          mixUser.streamType = v.streamType;
          mixUser.zOrder = ++zOrderIndex;
          mixUser.x = 640;
          mixUser.y = 0;
          mixUser.width = 640;
          mixUser.height = 960;
          config.mixUsers.add(mixUser);
        }
        Log.d(TAG, "开启了推流合流配置");
        trtcHelper.getTRTCCloud().setMixTranscodingConfig(config);
      }
    }
  }

  /**
   * Unlike onError, this also unregisters from lifecycle events and clears inRoom.
   */
  public void destroy() {
    this.release();
    this.reactContext.removeLifecycleEventListener(this);
    this.inRoom = false;
  }

  public void initRoomWithVideo(int videoQuality, String userId, int bizId, int appId, Boolean isLandscape) {
    this.initRoom(videoQuality, userId, bizId, appId, isLandscape);
    this.setLocalVideoState(true, true);
  }

  public void initRoomWithoutVideo(int videoQuality, String userId, int bizId, int appId, Boolean isLandscape) {
    this.initRoom(videoQuality, userId, bizId, appId, isLandscape);
  }

  /**
   * Puts slot 0 back to its stored float params, undoing setFullScreenLayout.
   */
  public void resetFirstVideoLayout() {
    FrameLayout videoView = getCloudVideoViewByIndex(0);
    if (videoView != null) {
      videoView.setLayoutParams(mFloatParamList.get(0));
    }
  }

  public void onError() {
    this.release();
    sendEvent("onTRTCError", null);
  }

  public void enableLocalVideo() {
    this.setLocalVideoState(true, true);
  }

  /**
   * Returns null instead of throwing when the index is past the view list, so callers can
   * null-check.
   */
  @Override
  public TXCloudVideoView getCloudVideoViewByIndex(int index){
    if (mVideoViewList.size() > index) {
      return mVideoViewList.get(index);
    }
    return null;
  }

  public void disableLocalVideo() {
    this.setLocalVideoState(false, false);
  }

  /**
   * Only slots 0 and 1 are handled. A slot with no user id is hidden, and stored layout params are
   * applied again only when setFirstVideoRegion or setSecondVideoRegion flagged a change. The flag
   * is cleared afterwards, so repeated calls apply them once.
   */
  @Override
  protected void initFloatLayout() {
    for (int i=0; i<2; ++i) {
      TRTCVideoView videoView = mVideoViewList.get(i);

      String userId = videoView.getUserId();
      if (TextUtils.isEmpty(userId)) {
        videoView.setVisibility(View.GONE);
        continue;
      }

      if (i == 0 && mRefreshA) {
        Log.d(TAG, "initFloatLayout: refresh 0");
        videoView.setLayoutParams(mFloatParamList.get(0));
        mRefreshA = false;
      } else if (i == 1 && mRefreshB) {
        videoView.setLayoutParams(mFloatParamList.get(1));
        mRefreshB = false;
      }
      Log.d(TAG, "initFloatLayout:" + userId + "," + mAnchorId);
    }
  }

  public void switchCamera() {
    TrtcLogger.log("switchCamera", 10006);
    this.trtcHelper.switchCamera();
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
    this.release();
    this.reactContext.removeLifecycleEventListener(this);
  }

  /**
   * The index argument is ignored. The slot is found by user id, replaced with a fresh view and
   * emptied; nothing happens when the user holds no slot.
   */
  @Override
  public void onMemberLeave(String userId, int index) {
    int slot = getCloudVideoViewIndexByUseId(userId);
    if (-1 != slot) {
      TXCloudVideoView videoView = reBuildTXCloudVideoView(slot);
      videoView.setUserId(null);
      Log.d(TAG,"onMemberLeave, rebuild view");
    }
  }

  @Override
  public TRTCVideoView reBuildTXCloudVideoView(int index){
    TRTCVideoView videoView = super.reBuildTXCloudVideoView(index);

    return applyFloatLayout(videoView, index);
  }

  /**
   * Replaces the child at the same index of mLayout, so the new view keeps the slot's position and
   * stacking order. This relies on child indices matching slot indices.
   */
  private TRTCVideoView applyFloatLayout(TRTCVideoView videoView, int index) {
    videoView.setLayoutParams(mFloatParamList.get(index));
    mLayout.removeViewAt(index);
    mLayout.addView(videoView, index);

    return videoView;
  }

  @Override
  public void requestLayout() {
    // post() queues the runnable on the view's message queue, so the pass runs after the current
    // layout request returns.
    super.requestLayout();
    // Run a manual measure + layout pass after each layout request.
    post(layoutRunnable);
  }

  private void setLocalVideoState(boolean enable, boolean preview) {
    if (localVideoEnabled == enable && previewing == preview) {
      return;
    }
    localVideoEnabled = enable;
    previewing = preview;
    this.applyLocalVideo(enable, preview);
  }

  @Override
  public void setAnchorId(String userId) {
    // Setting the same id again, including null twice, returns early, so the retry count and the
    // rendering stay as they are.
    if ((userId != null && userId.equals(mAnchorId)) || userId == null && mAnchorId == null) {
      return;
    }
    // A new anchor gets a fresh fallback budget in onPlayerEvent.
    retryCount = 0;
    mAnchorId = userId;
    Log.d(TAG, "change anchorId:" + mAnchorId);
    if(TextUtils.isEmpty(mAnchorId)){
      return;
    }
    // If the new anchor's stream is already listed, it is rendered again so that assignVideoView
    // can move it into slot 0.
    stopRenderVideo(mAnchorId);
  }

  /**
   * The local preview is stopped only when local video was on. The stream list and anchor id are
   * dropped, so a later session starts from empty slots.
   */
  public void release() {
    if (localVideoEnabled) {
      trtcHelper.stopLocalPreview();
    }
    trtcHelper.enableAudio(false);
    trtcHelper.leaveRoom();
    localVideoEnabled = false;
    previewing = false;
    mAnchorId = null;
    videoStreams.clear();
    clear();
  }

  /**
   * Sets rotation 1 (vertical) or 0 on both stream types 0 and 1 of the anchor. Vertical mode also
   * stretches slot 0 to fill the parent, and the other mode restores its float params.
   */
  public void setFullScreen(Boolean isVertical) {
    TrtcLogger.log("setFullScreen:" + isVertical, 10006);
    TRTCCloud trtc = trtcHelper.getTRTCCloud();
    if (isVertical) {
      TRTCCloudDef.TRTCRenderParams param = new TRTCCloudDef.TRTCRenderParams();
      param.rotation = 1;
      trtc.setRemoteRenderParams(mAnchorId, 0, param);
      trtc.setRemoteRenderParams(mAnchorId, 1, param);

      this.setFullScreenLayout();
    } else {
      TRTCCloudDef.TRTCRenderParams param = new TRTCCloudDef.TRTCRenderParams();
      param.rotation = 0;
      trtc.setRemoteRenderParams(mAnchorId, 0, param);
      trtc.setRemoteRenderParams(mAnchorId, 1, param);

      this.resetFirstVideoLayout();
    }
  }

  /**
   * The params object is changed in place, so the stored slot 0 region keeps the new values for
   * later resets.
   */
  public void setFirstVideoRegion(int leftMargin, int topMargin, int width, int height) {
    Log.d(TAG, "setFirstVideoRegion:x:" + leftMargin + ",y:" + topMargin + ",width:" + width + ",height:" + height);
    RelativeLayout.LayoutParams params = mFloatParamList.get(0);
    // Refresh is flagged only when a value differs. For example, a repeat call with (0,0,320,240)
    // leaves mRefreshA false, and initFloatLayout does not reapply the params.
    mRefreshA = params.width != width || params.height != height || params.topMargin != topMargin
        || params.leftMargin != leftMargin;
    params.width = width;
    params.height = height;
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    initFloatLayout();
  }

  /**
   * Same as setFirstVideoRegion, but for slot 1 and its refresh flag mRefreshB.
   */
  public void setSecondVideoRegion(int leftMargin, int topMargin, int width, int height) {
    Log.d(TAG, "setSecondVideoRegion:x:" + leftMargin + ",y:" + topMargin + ",width:" + width + ",height:" + height);
    RelativeLayout.LayoutParams params = mFloatParamList.get(1);
    mRefreshB = params.width != width || params.height != height || params.topMargin != topMargin
        || params.leftMargin != leftMargin;
    params.width = width;
    params.height = height;
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    initFloatLayout();
  }

  public void onEnterRoom(long result) {
    // Only a positive result counts as a successful entry and keeps the flag; a failed entry
    // clears it, so enterRoom can be called again.
    inRoom = result > 0;
    Log.d(TAG, "onEnterRoom");
    // Audio routing, focus and the completion event happen only on success. A zero or negative
    // result emits nothing.
    if (result > 0) {
      onRoomEnter();
      trtcHelper.setAudioRoute(true);
      setAudioFocus(this.reactContext, true);
      sendEvent("onEnterRoomComplete", null);
    }
  }

  public void setAudioRoute(boolean isSpeakerphone) {
    trtcHelper.setAudioRoute(isSpeakerphone);
  }

  /**
   * A non-zero code leaves upDownState as it is, so the pending work still runs if a later switch
   * succeeds.
   */
  public void onSwitchComplete(int code, String msg) {
    if (code == 0) {
      if (1 == upDownState) {
        this.setLocalVideoState(true, false);
        trtcHelper.enableAudio(true);
      } else if (2 == upDownState) {
        trtcHelper.enableAudio(true);
      }
      upDownState = 0;
    }
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  private boolean setAudioFocus(Context context, boolean focus) {
    if(context == null) {
      return false;
    }
    AudioManager audioManager;
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    int nRet = -1;
    boolean bRet = false;
    if(focus) {
      nRet = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      if(nRet == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        bRet = true;
      }
    } else {
      nRet = audioManager.abandonAudioFocus(null);
      if(nRet == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        bRet = true;
      }
    }
    return bRet;
  }

  /**
   * Only gives up the audio focus taken in onEnterRoom; the code is not used.
   */
  public void exitRoom(int code) {
    Log.d(TAG, "onExitRoom");
    setAudioFocus(this.reactContext, false);
  }

  public void upDownMic(int role) {
    // Local video is switched off first in every case, so this method never shows the camera.
    this.setLocalVideoState(false, false);

    TrtcLogger.log("upDownMic:" + role, 10006);
    Log.d(TAG, "upDownMic:" + role);
    // When the role already is the anchor, audio starts at once without switchRole. Otherwise it
    // waits for onSwitchComplete.
    if (trtcHelper.getRole() == role && role == TRTCCloudDef.TRTCRoleAnchor) {
      trtcHelper.getTRTCCloud().enableAudioVolumeEvaluation(300);
      trtcHelper.enableAudio(true);
      this.upDownState = 0;
    } else {
      // Switching to the anchor role sets state 2, so audio starts in onSwitchComplete. Switching
      // to any other role mutes audio at once and leaves nothing pending.
      trtcHelper.switchRole(role);
      if (role == TRTCCloudDef.TRTCRoleAnchor) {
        trtcHelper.getTRTCCloud().enableAudioVolumeEvaluation(300);
        this.upDownState = 2;
      } else {

        trtcHelper.enableAudio(false);
        upDownState = 0;
      }
    }
  }

  public void upDownVideo(int role) {
    TrtcLogger.log("upDownVideo:" + role, 10006);
    Log.d(TAG, "upDownVideo:" + role);
    // When the role already is the anchor, video and audio start at once. Otherwise upDownState 1
    // defers them to onSwitchComplete.
    if (trtcHelper.getRole() == role && role == TRTCCloudDef.TRTCRoleAnchor) {
      this.setLocalVideoState(true, false);
      trtcHelper.enableAudio(true);
      upDownState = 0;
    } else {
      // Switching to the anchor role sets state 1. Switching to any other role turns off local
      // video and audio at once.
      trtcHelper.switchRole(role);
      if (role == TRTCCloudDef.TRTCRoleAnchor) {
        upDownState = 1;
      } else {
        this.setLocalVideoState(false, false);
        trtcHelper.enableAudio(false);
        upDownState = 0;
      }
    }
  }

  public void stopPreview() {
    trtcHelper.disconnect();
  }

  public void disconnectFromUser(String userId, int appId) {
    // Matches case-insensitively. It does nothing when no connected user is set or another user is
    // named.
    if(!TextUtils.isEmpty(connectUserId) && userId.equalsIgnoreCase(connectUserId)) {
      connectUserId = null;
      trtcHelper.disconnect();
    }
  }

  public void setLocalAudio(boolean isOpen) {
    trtcHelper.setLocalAudio(isOpen);
  }

  public void setVoiceType(int type) {
    trtcHelper.setVoiceType(type);
  }

  public void enterRoom(int scenarioType, int roleType, String privateMapKey) {
    // The flag is set before the engine call, so any further enterRoom is ignored until initRoom,
    // a failed onEnterRoom or destroy clears it.
    if (inRoom) {
      return;
    }
    inRoom = true;
    trtcHelper.enterRoom(scenarioType, roleType, privateMapKey);
    // With scenarioType 20, local video (not preview) and audio start at once, and no role switch
    // is needed.
    if(scenarioType == 20) {
      this.setLocalVideoState(true, false);
      trtcHelper.enableAudio(true);
    }
    // Passing 0 here turns volume reports off at entry. upDownMic and onUserAudioAvailable turn
    // them on again with 300.
    trtcHelper.getTRTCCloud().enableAudioVolumeEvaluation(0);
    trtcHelper.afterEnterRoom();
    Log.d(TAG, "enterRoom");
  }

  /**
   * Removes the first entry for the user whatever its stream type. Because the list holds at most
   * one entry per user, this removes that user entirely.
   */
  private void removeVideoStream(String userId,int streamType){
    int count = videoStreams.size();
    for (int i = 0; i < count; i++) {
      if (videoStreams.get(i).userId.equals(userId)) {
        videoStreams.remove(i);
        return;
      }
    }
  }

  public void onUserVideoAvailable(String userId, boolean available) {
    Log.d(TAG, "onUserVideoAvailable:" + userId + ",available:" + available);
    WritableMap map = Arguments.createMap();
    map.putString("userId", userId);
    if (available) {
      // The flag is true when the user was already listed, and it is passed on as enableAdd. A
      // user whose video is already bound in its slot is therefore restarted, not skipped.
      Boolean addNew = addVideoStreamIfAbsent(userId, 0);
      renderVideo(userId, addNew);
      sendEvent("onVideoResume", map);
      if (connectUserId != null && connectUserId.equalsIgnoreCase(userId)) {
        trtcHelper.refreshConnectedRoom();
      }
    } else {
      // After the leaving user's slot is emptied, every remaining stream is rendered again with
      // enableAdd false. Users already bound to their view are left alone, and others may take the
      // freed slot.
      trtcHelper.stopRemoteView(userId);
      removeVideoStream(userId,0);
      onMemberLeave(userId, 0);
      int count = videoStreams.size();
      for (int i = 0; i < count; ++i) {
        renderVideo(videoStreams.get(i).userId, false);
      }
      sendEvent("onVideoPause", map);
    }
    // Runs on both paths, so the cloud mix always reflects the list after the change.
    updateMixParams(userId,available);
  }

  /**
   * Acts only on users in videoStreams. For an unknown id it does nothing.
   */
  private void stopRenderVideo(String userId) {
    int count = videoStreams.size();
    for (int i = 0; i < count; ++i) {
      if(videoStreams.get(i).userId.equals(userId)) {
        renderVideo(userId, false);
        return;
      }
    }
  }

  /**
   * Returns true when the user was already present and false after appending a new entry. The
   * stream type is stored only for new entries.
   */
  private boolean addVideoStreamIfAbsent(String user, int type) {
    int count = videoStreams.size();
    for (int i = 0; i < count; ++i) {
      if (videoStreams.get(i).userId.equals(user)) {
        return true;
      }
    }
    VideoStream vs = new VideoStream();
    vs.userId = user;
    vs.streamType = type;
    videoStreams.add(vs);
    return false;
  }

  /**
   * A null view means the user has no slot or is already rendering there, and then nothing is
   * started. Otherwise fill mode 0 is set for both stream types before the remote view starts.
   */
  private void renderVideo(String userId, Boolean enableAdd) {
    TXCloudVideoView videoView = assignVideoView(userId, 0, enableAdd);
    if (videoView != null) {
      initFloatLayout();

      TRTCCloudDef.TRTCRenderParams param = new TRTCCloudDef.TRTCRenderParams();
      param.fillMode = 0;
      trtcHelper.getTRTCCloud().setRemoteRenderParams(userId, 0, param);
      trtcHelper.getTRTCCloud().setRemoteRenderParams(userId, 1, param);

      trtcHelper.startRemoteView(userId, videoView);
      Log.d(TAG, "renderVideo:" + userId);

    }
  }

  public void setStringParam(String key, String value) {
    trtcHelper.setStringParam(key, value);
  }

  public void setFullScreenLayout() {
    FrameLayout videoView = getCloudVideoViewByIndex(0);
    if (videoView != null) {
      videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
  }

  public void onUserAudioAvailable(String userId, boolean available) {
    if (userId.equalsIgnoreCase(mAnchorId) == false && available) {
      trtcHelper.getTRTCCloud().enableAudioVolumeEvaluation(300);
    }
  }

  /**
   * A null userId means the local user. The size and src arguments are not used, and the view is
   * only made visible.
   */
  public void showVideoView(String userId, int width, int height, int src) {
    FrameLayout videoView = null;
    if (userId == null) {
      videoView = getCloudVideoViewByUseId(trtcHelper.getUserId());
    } else {
      videoView = getCloudVideoViewByUseId(userId);
    }
    if (videoView != null) {
      videoView.setVisibility(VISIBLE);
    }
  }

  /**
   * Only err 0 stores the connected user, who assignVideoView then places in slot 1. The event
   * carries the code and message in both cases.
   */
  public void onConnectRoomResult(String userId, int err, String err_mes) {
    if (err == 0) {
      connectUserId = userId;
      trtcHelper.refreshConnectedRoom();
    } else {
      connectUserId = null;
    }

    WritableMap map = Arguments.createMap();
    map.putInt("err", err);
    map.putString("userId", userId);
    map.putString("errMsg", err_mes);
    this.sendEvent("onConnectRoom", map);

  }

  public void onDisconnected(int errorCode, String errorMsg) {
    connectUserId = null;
    sendEvent("onDisConnectRoom", null);
  }

  public void setMirror(boolean mirror) {
    trtcHelper.setMirror(mirror);
  }

  /**
   * Each level is the double times ten, truncated. For example, 0.55 becomes 5. Keys not present
   * keep their previous level, so all three levels are applied every time.
   */
  public void setPrefaceParams(ReadableMap prefaceParam) {
    ReadableMapKeySetIterator it = prefaceParam.keySetIterator();
    while(it.hasNextKey()) {
      String key = it.nextKey();

      switch (key) {
        case "beuadyLevel":
          beautyLevel = (int) (prefaceParam.getDouble(key) * 10);
          break;
        case "whiteLevel":
          whitenessLevel = (int) (prefaceParam.getDouble(key) * 10);
          break;
        case "redLevel":
          ruddyLevel = (int) (prefaceParam.getDouble(key) * 10);
      }
    }
    TXBeautyManager beautyManager = trtcHelper.getTRTCCloud().getBeautyManager();
    beautyManager.setBeautyStyle(0);
    beautyManager.setBeautyLevel(beautyLevel);
    beautyManager.setWhitenessLevel(whitenessLevel);
    beautyManager.setRuddyLevel(ruddyLevel);
  }

  public void setSecUserId(String userId) {
    // Mirrors setAnchorId for the second user, minus the retry reset. A non-empty id is rendered
    // again so it can take slot 1.
    if ((userId != null && userId.equals(secUserId)) || userId == null && secUserId == null) {
      return;
    }
    secUserId = userId;
    Log.d(TAG, "setSecUserId:" + userId);
    if (TextUtils.isEmpty(secUserId)) {
      return;
    }
    stopRenderVideo(userId);
  }

  /**
   * Counts event 2105 while retryCount is not negative. The 1st to 3rd events do nothing. The 4th
   * asks for stream type 1 from the anchor and sets the count to -1000, so it fires only once per
   * anchor.
   */
  public void onPlayerEvent(int event, String msg, Bundle bundle) {
    if (event == 2105) {
      if (retryCount >= 0) {
        ++retryCount;
        if (retryCount > 3) {
          if (trtcHelper != null) {
            trtcHelper.setRemoteVideoStreamType(mAnchorId, 1);
            retryCount = -1000;
          }
        }
      }
    }
  }

  public void reportNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
    if (networkQualityEnabled == false) {
      return;
    }
    // When a remote anchor is set, only that anchor's entry from the remote list is reported, and
    // nothing is sent if it is absent. Otherwise the local quality is reported.
    if(TextUtils.isEmpty(mAnchorId) == false && mAnchorId.equals(trtcHelper.getUserId()) == false) {
      for (TRTCCloudDef.TRTCQuality quality:
           arrayList) {
        if (mAnchorId.equals(quality.userId)) {
          WritableMap map = Arguments.createMap();
          map.putInt("quality", quality.quality);
          sendEvent("onNetworkQuality", map);
          break;
        }
      }
    } else {
      WritableMap map = Arguments.createMap();
      map.putInt("quality", trtcQuality.quality);
      sendEvent("onNetworkQuality", map);
    }
  }

  /**
   * The map is keyed by user id. A repeated id keeps the last volume, and an empty list still
   * sends an empty event.
   */
  public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    WritableMap map = Arguments.createMap();
    for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
      String userId = info.userId;
      // A null user id stands for the local user
      if (userId == null) {
        userId = trtcHelper.getUserId();
      }
      if (userId != null) {
        map.putInt(userId, info.volume);
      }
    }
    sendEvent("onMemberVoice", map);
  }

  public void onRemoteEvent(String userId) {

  }

  public void onVideoState(String userId, boolean isOpen) {

  }

  /**
   * Picks the slot: 0 when no anchor, second or connected user is set, or when userId is the
   * anchor; 1 when userId is the second or connected user; otherwise none. For example, with
   * anchor "a" and second user "b", "a" gets 0, "b" gets 1 and "c" gets null.
   */
  public TXCloudVideoView assignVideoView(String userId, int streamType, Boolean enable) {
    TXCloudVideoView videoView = null;
    if (TextUtils.isEmpty(mAnchorId) && TextUtils.isEmpty(secUserId) && TextUtils.isEmpty(connectUserId) || userId.equals(mAnchorId)) {
      videoView = getCloudVideoViewByIndex(0);

      Log.d(TAG, "onMemberEnter, use videoview index 0");
    } else {
      if (userId.equals(secUserId) || userId.equals(connectUserId)) {
        videoView = getCloudVideoViewByIndex(1);
        Log.d(TAG, "onMemberEnter, use videoview index 1");
      }
    }

    if (videoView != null) {
      if (userId.equals(videoView.getUserId())) { // 要加入的id就是当前已经存在的
        // Returns null only when enable is false and the engine already renders this user into
        // this same view. That lets callers skip a restart.
        if (videoView.equals(trtcHelper.getRemoteView(userId))) {
          Log.d(TAG, "onMemberEnter, use same video view");
          if (enable == false) {
            return null;
          }
        }
        return videoView;
      }

      TXCloudVideoView savedView = getCloudVideoViewByUseId(userId);

      // Another slot still bound to this user is emptied and hidden, so one user never shows in
      // two slots.
      if (savedView != null) {
        Log.d(TAG, "onMemberEnter, found old view");
        savedView.setUserId(null);
        savedView.setVisibility(GONE);
      }

      videoView.setUserId(userId);
      videoView.setTag(R.id.str_tag_type, streamType);

      return videoView;
    }

    return null;
  }

  /**
   * Picks the slot for the local camera: 2 in preview mode, 1 when a remote anchor is set,
   * otherwise 0. Any other slot still holding the local user id is emptied afterwards.
   */
  private void applyLocalVideo(boolean enable, boolean preview) {
    Log.d(TAG, "innerStartLocalVideo,enable:" + enable + ",preview:" + preview);
    TrtcLogger.log("innerStartLocalVideo,enable:" + enable + ",preview:" + preview, 10006);
    TXCloudVideoView oldView = getCloudVideoViewByUseId(trtcHelper.getUserId());
    if (enable) {
      TXCloudVideoView localView;
      if (preview) {
        localView = getCloudVideoViewByIndex(2);
        Log.d(TAG, "innerStartLocalVideo, use videoview index 2");
      } else if (!TextUtils.isEmpty(mAnchorId) && !mAnchorId.equals(trtcHelper.getUserId())) {
        localView = getCloudVideoViewByIndex(1);
        Log.d(TAG, "innerStartLocalVideo, use videoview index 1");
      } else {
        localView = getCloudVideoViewByIndex(0);
        Log.d(TAG, "innerStartLocalVideo, use videoview index 0");
      }
      localView.setUserId(trtcHelper.getUserId());
      localView.setVisibility(View.VISIBLE);
      localView.setTag(R.id.str_tag_type, 0);
      trtcHelper.setLocalVideoEnabled(true);
      trtcHelper.startLocalPreview(localView);
      if (oldView != null && localView != oldView) {
        Log.d(TAG, "innerStartLocalVideo found old and clean view id");
        oldView.setUserId(null);
        oldView.setVisibility(View.GONE);
      }
    } else {
      Log.d(TAG, "innerStartLocalVideo clean view id");
      // When no slot holds the local user, the method returns without stopping the preview.
      if (oldView == null) {
        return;
      }
      trtcHelper.stopLocalPreview();
      reBuildTXCloudVideoView(getCloudVideoViewIndexByUseId(trtcHelper.getUserId())).setUserId(null);
    }
  }

    /**
     * Events go to the JavaScript view matching getId(). A failure is printed and swallowed, so
     * the caller goes on without the event.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
    try {
      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, params);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void reportErrorAndRetry(int type) {
    WritableMap map = Arguments.createMap();
    map.putInt("code", type);
    sendEvent("onTRTCErrorAndTry", map);
  }
  /**
   * Holds the view weakly, so a queued post does not keep a detached layout alive.
   */
  private static class RelayoutRunnable implements Runnable {
    private WeakReference<ViewGroup> groupRef = null;

    public RelayoutRunnable(ViewGroup group) {
      this.groupRef = new WeakReference<ViewGroup>(group);
    }

    @Override public void run() {
      ViewGroup group = this.groupRef.get();
      if (group == null) { return; }
      // Measure and lay out the group and any child whose size does not match its layout params
      {
        // The group is measured at exactly its current size and laid out at its current bounds. A
        // child is redone only when its actual size differs from its layout params; MATCH_PARENT
        // (-1) never equals a pixel size, so such children are always redone, measured at the full
        // group size.
        group.measure(
          View.MeasureSpec.makeMeasureSpec(group.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(group.getHeight(), View.MeasureSpec.EXACTLY));
        group.layout(group.getLeft(), group.getTop(), group.getRight(), group.getBottom());
        TrtcRoomLayout trtcLayout = (TrtcRoomLayout)group;
        RelativeLayout mainView = trtcLayout.getMainView();
        int width = group.getWidth();
        int height = group.getHeight();
        int count = mainView.getChildCount();
        for (int i = 0; i < count; ++i) {
          View child = mainView.getChildAt(i);
          ViewGroup.LayoutParams params = child.getLayoutParams();
          if (params.width != child.getWidth() || params.height != child.getHeight()) {
            child.measure(
              View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            Log.d(TAG, "child, layout w:" + width + ", h:" + height);
          }
        }
        Log.d(TAG, "layout w:" + group.getWidth() + ", h:" + group.getHeight());
      }
    }
  }
}
