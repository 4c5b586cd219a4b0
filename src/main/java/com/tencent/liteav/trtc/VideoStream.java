/*
 * Plain holder pairing a user id with a stream type.
 */
package com.tencent.liteav.trtc;

public class VideoStream {
  public String userId;
  public int streamType;
}
