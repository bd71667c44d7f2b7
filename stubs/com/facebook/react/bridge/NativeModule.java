// Stand-in for React Native's bridge interface of the same name: a module that JavaScript calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
