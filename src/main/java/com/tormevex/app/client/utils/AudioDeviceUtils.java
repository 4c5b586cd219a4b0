/*
 * Asks the system AudioManager for headset state on every call and caches nothing, so the answer
 * reflects the moment of the call.
 */
package com.tormevex.app.client.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioDeviceUtils {
  /**
   * True when a wired headset is plugged in or a Bluetooth A2DP device is on.
   */
  public static boolean hasHeadset(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
  }
}
