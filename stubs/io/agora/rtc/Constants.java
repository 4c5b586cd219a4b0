// Stand-in for the RTC SDK's Constants: the codes and values AgoraEngineManager names.
package io.agora.rtc;

public class Constants {
  public static final int ERR_OK = 0;
  public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
  public static final int CLIENT_ROLE_BROADCASTER = 1;
  public static final int CLIENT_ROLE_AUDIENCE = 2;
}
