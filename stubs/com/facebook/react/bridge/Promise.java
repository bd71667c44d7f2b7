// Stand-in for React Native's bridge interface of the same name: the host hands one to each call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code);
}
