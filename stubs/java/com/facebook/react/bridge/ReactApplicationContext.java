/* Stand-in for React Native's bridge: only what this project calls. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactApplicationContext(Context context) { super(context.getApplicationContext()); }

    /** JavaScript, starting, hands in a module it implements. */
    public <T> void registerJSModule(Class<T> type, T module) { mJSModules.put(type, module); }

    public <T> T getJSModule(Class<T> type) { return type.cast(mJSModules.get(type)); }
}
