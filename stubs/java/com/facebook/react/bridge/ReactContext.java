/* Stand-in for React Native's Android bridge (its library needs native code that cannot load here): only what this project calls. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** What the JavaScript side does when it starts: it hands in its implementation of a module. */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> type, T module) {
        mJSModules.put(type, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(mJSModules.get(type));
    }
}
