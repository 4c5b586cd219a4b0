/*
 * Logs each message at info level under one tag, prefixed by its type.
 */
package com.tormevex.app.client.trtc.log;

import android.util.Log;

public class TrtcLogger {
  private static final String TAG = "TrtcLogger";

  public static void log(String msg, int type) {
    Log.i(TAG, type + " " + msg);
  }
}
