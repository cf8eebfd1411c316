/* Stand-in for React Native's bridge: only what this project calls. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
