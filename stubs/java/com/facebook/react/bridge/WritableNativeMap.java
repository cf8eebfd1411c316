/* Stand-in for React Native's bridge: only what this project calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
    @Override public String getString(String name) { return (String) mValues.get(name); }
    /**
     * A missing key throws NullPointerException here, where React Native throws
     * NoSuchKeyException.
     */
    @Override public int getInt(String name) { return ((Number) mValues.get(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }
    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { mValues.put(key, value); }

    @Override public String toString() { return mValues.toString(); }
}
