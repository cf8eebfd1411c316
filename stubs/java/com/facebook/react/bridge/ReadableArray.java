/* Stand-in for React Native's Android bridge (its library needs native code that cannot load here): only what this project calls. */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
