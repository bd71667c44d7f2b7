// Stand-in for React Native's module of the same name: its emitter carries events to JavaScript.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
