/* Stand-in for React Native's Android bridge (its library needs native code that cannot load here): only what this project calls. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
