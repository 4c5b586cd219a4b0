/*
 * Exposes the Agora app id string resource as a nested constant.
 */
package com.tormevex.app.client.resources;

import com.tormevex.app.client.R;

public class AppResources {
  public static class StringResources {
    public static final int agora_app_id = R.string.agora_app_id;
  }
}
