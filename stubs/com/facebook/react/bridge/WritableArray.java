// Stand-in for React Native's bridge type of the same name: an array sent to JavaScript.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
  public void pushInt(int value) {
    values.add(value);
  }

  public void pushMap(WritableMap map) {
    values.add(map);
  }
}
