// Stand-in for the RTC SDK's internal Logging: writes to android.util.Log.
package io.agora.rtc.internal;

import android.util.Log;

public class Logging {
  public static void e(String tag, String message, Throwable error) {
    Log.e(tag, message, error);
  }
}
