/* Stand-in for React Native's bridge: only what this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    /**
     * A plain Java list, where React Native keeps the values natively.
     */
    private final List<Object> mValues = new ArrayList<>();

    @Override public int size() { return mValues.size(); }
    @Override public String getString(int index) { return (String) mValues.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) mValues.get(index); }
    @Override public void pushString(String value) { mValues.add(value); }
    @Override public void pushMap(ReadableMap value) { mValues.add(value); }

    @Override public String toString() { return mValues.toString(); }
}
