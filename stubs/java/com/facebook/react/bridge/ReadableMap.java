/* Stand-in for React Native's bridge: only what this project calls. */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableArray getArray(String name);
}
