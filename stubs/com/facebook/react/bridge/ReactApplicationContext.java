// Stand-in for React Native's context of the same name: the application's context, given the
// JavaScript side's event emitter by the host, which also passes its resume, pause and destroy on.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
  private final Set<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();

  public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
    super(base);
    this.eventEmitter = eventEmitter;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Casts the constructor's emitter to any requested type; React Native instead looks JavaScript
    // modules up on its running bridge.
    return jsInterface.cast(eventEmitter);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public void onHostResume() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostDestroy();
    }
  }
}
