// Stand-in for React Native's bridge type of the same name: an array handed over from JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
  protected final List<Object> values = new ArrayList<>();

  public int size() {
    return values.size();
  }

  public int getInt(int index) {
    return ((Number) values.get(index)).intValue();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
