/*
 * Hands React Native one Camera2Module per application context, plus a view manager that builds a
 * new Camera2View for each mounted view.
 */
package com.elderex.camera2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers Camera2Module and the "Camera2View" view with React Native. */
public class Camera2Package implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new Camera2Module(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An anonymous SimpleViewManager: getName is the name the JavaScript side uses, and each
        // view it creates also becomes Camera2View.getInstance().
        return Collections.singletonList(new SimpleViewManager<Camera2View>() {
            @Override
            public String getName() {
                return "Camera2View";
            }

            @Override
            protected Camera2View createViewInstance(ThemedReactContext context) {
                return new Camera2View(context);
            }
        });
    }
}
