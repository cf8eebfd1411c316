package com.elderex.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.camera.PhoneCamera;

/** Does React Native's part: the context, the package's module and view shown in an activity, and JavaScript's calls. */
public class Phone {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final List<Object[]> events = new ArrayList<>();
    public final Camera2Module module;

    public Phone() {
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Object[] {name, data}));
        PhoneCamera.plugIn(context);
        Camera2Package camera2Package = new Camera2Package();
        module = (Camera2Module) camera2Package.createNativeModules(context).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(camera2Package.createViewManagers(context).get(0).createView(new ThemedReactContext(context, activity)));
        for (int i = 0; i < 100 && !Camera2View.getInstance().cameraReadyFuture.isDone(); i++) {
            run(50); // the preview is up before the user can take a picture
        }
    }

    /** Lets the camera and the main thread run for a while. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls a method as JavaScript does and waits for its promise; returns the value, or the rejection. */
    public static Object call(Consumer<Promise> method) throws InterruptedException {
        Object[] outcome = new Object[1];
        boolean[] settled = {false};
        method.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                outcome[0] = value;
                settled[0] = true;
            }

            @Override
            public void reject(Throwable error) {
                outcome[0] = error;
                settled[0] = true;
            }
        });
        for (int i = 0; i < 600 && !settled[0]; i++) {
            run(50);
            Thread.sleep(10);
        }
        if (!settled[0]) {
            throw new AssertionError("promise not settled");
        }
        return outcome[0];
    }
}
