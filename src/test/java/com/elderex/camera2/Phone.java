/*
 * Plays React Native's part around Camera2Module: it builds the context, records what the module
 * emits, plugs in the PhoneCamera cameras, creates the module and view through Camera2Package and
 * shows the view in an activity. The constructor then advances the main looper until the view's
 * camera is ready. call drives a single promise method to its outcome in the same way.
 */
package com.elderex.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.camera.PhoneCamera;

/** React Native's part: context, module and view in an activity, JavaScript's calls. */
public class Phone {
    public final List<Object[]> events = new ArrayList<>();
    public final Camera2Module module;

    public Phone() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Object[] {name, data}));
        PhoneCamera.plugIn(context);
        Camera2Package camera2Package = new Camera2Package();
        module = (Camera2Module) camera2Package.createNativeModules(context).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(camera2Package.createViewManagers(context).get(0).createView(new ThemedReactContext(context, activity)));
        // At most 100 steps of 50 ms; if the camera never gets ready, the wait simply ends.
        for (int i = 0; i < 100 && !Camera2View.getInstance().cameraReadyFuture.isDone(); i++) {
            run(50); // the preview is up before the user can shoot
        }
    }

    /**
     * options("false", 1e6) gives {internalId=shot, motionEnabled=false,
     * exposures=[{exposure=1000000.0, iso=100.0}]}; motionEnabled stays a string.
     */
    public static WritableNativeMap options(String motionEnabled, double... exposures) {
        WritableNativeArray list = new WritableNativeArray();
        for (double exposure : exposures) {
            WritableNativeMap entry = new WritableNativeMap();
            entry.putDouble("exposure", exposure);
            entry.putDouble("iso", 100);
            list.pushMap(entry);
        }
        WritableNativeMap options = new WritableNativeMap();
        options.putString("internalId", "shot");
        options.putString("motionEnabled", motionEnabled);
        options.putArray("exposures", list);
        return options;
    }

    /**
     * Advances the paused main looper's clock and runs each task that falls due in that time, the
     * stub camera's frames included.
     */
    public static void run(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Calls a method as JavaScript does; returns what its promise settles with. */
    public static Object call(Consumer<Promise> method) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        method.accept(new Promise() {
            @Override public void resolve(Object value) { outcome.complete(value); }

            // A rejection completes the future normally, so call returns the Throwable instead of
            // throwing it.
            @Override public void reject(Throwable error) { outcome.complete(error); }
        });
        for (int i = 0; i < 600 && !outcome.isDone(); i++) {
            run(50);
            // The real sleep gives threads other than the main looper time to work; there are at
            // most 600 rounds, 30 s of looper time.
            Thread.sleep(10);
        }
        // Never blocks: a promise that has not settled ends in a TimeoutException.
        return outcome.get(1, TimeUnit.MILLISECONDS);
    }
}
