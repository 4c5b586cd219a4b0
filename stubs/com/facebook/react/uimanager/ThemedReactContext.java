// Stand-in for React Native's ThemedReactContext, the host side of a native view: it keeps the
// lifecycle listeners, tells them when the host is destroyed, and its event emitter logs each
// event (view id, name, params) under the tag RCTEventEmitter, where the JS side would get it.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.concurrent.CopyOnWriteArraySet;

public class ThemedReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
  private final RCTEventEmitter emitter = new RCTEventEmitter() {
    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
      Log.i("RCTEventEmitter", "receiveEvent " + targetTag + " " + eventName + " " + event);
    }
  };

  public ThemedReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    listeners.remove(listener);
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostDestroy();
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) emitter;
  }
}
