// Stand-in for React Native's bridge interface of the same name: the host's resume, pause and destroy.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
