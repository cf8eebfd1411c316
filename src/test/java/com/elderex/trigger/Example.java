/*
 * Prints, rather than asserts, what the calls of the README's example return. camera2 calls each
 * listed Camera2Module method by name, as the bridge would, then captureHDR with and without
 * motion and with no exposures, and lists the events emitted meanwhile. trigger opens the DSLR
 * over USB and then over PTP, waits for live-view frames, focuses, sets exposure, captures and
 * closes, each time waiting for the Trigger threads to end. Last, it opens PTP with an empty
 * driver folder.
 */
package com.elderex.trigger;

import com.elderex.camera2.Camera2Module;
import com.elderex.camera2.Phone;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** The README's example: Camera2Module called as JavaScript would, then Trigger as the app would. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void camera2() throws Exception {
        Phone phone = new Phone();
        Camera2Module module = phone.module;
        System.out.println("getConstants -> " + module.getConstants());
        for (String name : ("getCameraIds getExposureBoundaries getISOBoundaries getFNumber getISO getExposure getBrightness lockCamera"
                + " unlockCamera pausePreview resumePreview getIsMoving getDebugInformation resetLowLightProcess").split(" ")) {
            // getMethod throws NoSuchMethodException outside the lambda unless the method is
            // public and takes exactly one Promise, which fails the test.
            Method method = Camera2Module.class.getMethod(name, Promise.class); // as the bridge finds a @ReactMethod
            System.out.println(name + " -> " + Phone.call(promise -> {
                try {
                    method.invoke(module, promise);
                } catch (ReflectiveOperationException e) {
                    // Invocation failures, including an InvocationTargetException wrapping what
                    // the method threw, are printed as the call's outcome.
                    promise.reject(e);
                }
            }));
        }
        for (String motion : new String[] {"false", "true"}) {
            // 2e6, 8e6 and 32e6 ns are 2, 8 and 32 ms, each at ISO 100.
            Object result = Phone.call(p -> module.captureHDR(Phone.options(motion, 2e6, 8e6, 32e6), p));
            System.out.println("captureHDR motionEnabled=" + motion + " -> " + result);
        }
        System.out.println("captureHDR without exposures -> " + Phone.call(p -> module.captureHDR(new WritableNativeMap(), p)));
        for (Object[] event : phone.events) {
            System.out.println("event " + event[0] + " -> " + event[1]);
        }
    }

    @Test
    public void trigger() throws Exception {
        // -Dcamera.ip points the PTP run at a real camera; without it the run goes to the loopback
        // address.
        String ip = System.getProperty("camera.ip", TriggerTest.LOOPBACK);
        Trigger trigger = Trigger.createInstance();
        List<Object> luminances = new CopyOnWriteArrayList<>();
        // Listeners run on other threads, hence the concurrent collections; the sorted set prints
        // each state once, in the enum's declaration order.
        Set<Object> states = new ConcurrentSkipListSet<>();
        trigger.addPropertyChangeListener("state", event -> states.add(event.getNewValue()));
        trigger.addPropertyChangeListener("error", event -> System.out.println("  error -> " + event.getNewValue()));
        MjpegView liveView = new MjpegView(RuntimeEnvironment.getApplication());
        liveView.addPropertyChangeListener("luminance", event -> luminances.add(event.getNewValue()));
        trigger.setLiveView(liveView);
        trigger.setSavePath(Files.createTempDirectory("shots").toString());
        for (boolean usb : new boolean[] {true, false}) {
            System.out.println(usb ? "open over USB" : "openPTP " + ip);
            // Cleared so that the wait below counts only this connection's frames.
            luminances.clear();
            if (usb) {
                trigger.open(3, TriggerTest.dslr(), TriggerTest.LIBS);
            } else {
                trigger.openPTP(ip, TriggerTest.LIBS);
            }
            // Fails after 300 polls of 50 ms if five frames never arrive.
            TriggerTest.await(() -> luminances.size() >= 5);
            System.out.println("getName -> " + trigger.getName() + ", frames' luminance " + luminances.subList(0, 5)
                    + ", shutter speed reached " + trigger.getGphotoInstance().getConfig("shutterspeed"));
            trigger.triggerFocus();
            Thread.sleep(300);
            trigger.setPreviewExposure(3);
            trigger.setAutoExposureMode();
            System.out.println("setAutoExposureMode(3) -> " + trigger.getGphotoInstance().getConfig("autoexposuremode"));
            System.out.println("capture -> " + trigger.capture());
            trigger.close();
            // The next open starts only once this connection's TriggerThread has ended.
            TriggerTest.awaitThreadEnd();
            System.out.println("states -> " + states + ", now " + trigger.getState());
            states.clear();
        }
        System.out.println("openPTP " + ip + " with no driver");
        // An empty folder offers no driver, so this open is expected to fail and stop.
        trigger.openPTP(ip, Files.createTempDirectory("nodrivers").toString());
        TriggerTest.awaitThreadEnd();
        System.out.println("states -> " + states + ", now " + trigger.getState());
    }
}
