/* Stand-in for React Native's Android bridge (its library needs native code that cannot load here): only what this project calls. */
package com.facebook.react.bridge;

/** A module implemented on the JavaScript side. */
public interface JavaScriptModule {
}
