// Stand-in for React Native's base class of the same name for native views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
