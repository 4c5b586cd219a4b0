// Stand-in for the RTC SDK's LiveTranscoding: the layout of a CDN stream mixed from the users in
// a channel. toString gives the size and the users' uids, for the engine's log.
package io.agora.rtc.live;

import java.util.Map;
import java.util.TreeMap;

public class LiveTranscoding {
  public int width;
  public int height;
  public int videoBitrate;
  public int audioChannels;
  private Map<Integer, TranscodingUser> users = new TreeMap<>();

  public static class TranscodingUser {
    public int uid;
    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;
    public int audioChannel;
  }

  /**
   * Keeps a copy, so later changes to the caller's map are not seen until it is set again.
   */
  public void setUsers(Map<Integer, TranscodingUser> users) {
    this.users = new TreeMap<>(users);
  }

  @Override
  public String toString() {
    return width + "x" + height + " users " + users.keySet();
  }
}
