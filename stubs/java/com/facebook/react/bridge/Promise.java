/* Stand-in for React Native's Android bridge (its library needs native code that cannot load here): only what this project calls. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable error);
}
