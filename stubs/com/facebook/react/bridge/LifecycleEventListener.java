// Stand-in for React Native's LifecycleEventListener (the host's lifecycle callbacks to a view).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
