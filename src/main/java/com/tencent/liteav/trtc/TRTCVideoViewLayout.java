/*
 * Creates three hidden video views at construction, one per slot, each added to the inner layout
 * with its own layout-params object, and finds a user's slot by scanning the user ids of the
 * views. A slot is freed by clearing its view's user id and hiding it, through onMemberLeave for
 * one user or clear for all, while onRoomEnter reapplies each slot's stored region. Subclasses
 * share the protected lists, the self and anchor ids and the inner layout, and must keep both
 * lists index-aligned at three entries.
 */
package com.tencent.liteav.trtc;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;

/**
 * A layout of video slots: its main view mLayout holds one TRTCVideoView a slot, in slot order,
 * and mFloatParamList the region of each slot. A slot with no user is hidden.
 */
public class TRTCVideoViewLayout extends RelativeLayout {
  /**
   * Indexes given to getCloudVideoViewByIndex and reBuildTXCloudVideoView must be 0 to 2, or the
   * list throws IndexOutOfBoundsException.
   */
  private static final int SLOT_COUNT = 3;
  protected ArrayList<TRTCVideoView> mVideoViewList = new ArrayList<>();
  protected ArrayList<RelativeLayout.LayoutParams> mFloatParamList = new ArrayList<>();
  protected boolean mRefreshA = false;
  protected boolean mRefreshB = false;
  protected String mSelfUserId;
  protected String mAnchorId;
  protected RelativeLayout mLayout;

  public TRTCVideoViewLayout(Context context) {
    super(context);
    mLayout = new RelativeLayout(context);
    addView(mLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    for (int i = 0; i < SLOT_COUNT; ++i) {
      RelativeLayout.LayoutParams params =
          new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      mFloatParamList.add(params);
      TRTCVideoView videoView = newVideoView();
      mVideoViewList.add(videoView);
      // The same params object is kept in mFloatParamList, so later changes to it move this slot's
      // view.
      mLayout.addView(videoView, params);
    }
  }

  private TRTCVideoView newVideoView() {
    TRTCVideoView videoView = new TRTCVideoView(getContext());
    videoView.setVisibility(View.GONE);
    return videoView;
  }

  public TXCloudVideoView getCloudVideoViewByIndex(int index) {
    return mVideoViewList.get(index);
  }

  public TXCloudVideoView getCloudVideoViewByUseId(String userId) {
    int index = getCloudVideoViewIndexByUseId(userId);
    return index == -1 ? null : mVideoViewList.get(index);
  }

  public int getCloudVideoViewIndexByUseId(String userId) {
    for (int i = 0; i < mVideoViewList.size(); ++i) {
      // A null userId never matches, and if two views share an id the lowest slot wins.
      if (userId != null && userId.equals(mVideoViewList.get(i).getUserId())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Puts a fresh view into the list at index; the caller puts it into mLayout.
   */
  public TRTCVideoView reBuildTXCloudVideoView(int index) {
    // The old view is not removed from mLayout here, and the new one starts hidden with no user.
    TRTCVideoView videoView = newVideoView();
    mVideoViewList.set(index, videoView);
    return videoView;
  }

  /**
   * Applies each slot's region to its view.
   */
  protected void initFloatLayout() {
    // This is needed after reBuildTXCloudVideoView, because the new view does not yet have the
    // slot's params.
    for (int i = 0; i < SLOT_COUNT; ++i) {
      mVideoViewList.get(i).setLayoutParams(mFloatParamList.get(i));
    }
  }

  public void onMemberLeave(String userId, int index) {
    // An unknown user leaves every slot as it was.
    TXCloudVideoView videoView = getCloudVideoViewByUseId(userId);
    if (videoView != null) {
      videoView.setUserId(null);
      videoView.setVisibility(View.GONE);
    }
  }

  public void setAnchorId(String userId) {
    mAnchorId = userId;
  }

  public void setUserId(String userId) {
    mSelfUserId = userId;
  }

  public void onRoomEnter() {
    initFloatLayout();
  }

  /**
   * Frees every slot.
   */
  public void clear() {
    // Views and regions stay in place; only the user ids and visibility are reset.
    for (TRTCVideoView videoView : mVideoViewList) {
      videoView.setUserId(null);
      videoView.setVisibility(View.GONE);
    }
  }

  public RelativeLayout getMainView() {
    return mLayout;
  }
}
