package com.elderex.camera2;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/** The README's example: calls Camera2Module as JavaScript would and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String name, Consumer<Promise> method) throws Exception {
        System.out.println(name + " -> " + Phone.call(method));
    }

    @Test
    public void camera2() throws Exception {
        Phone phone = new Phone();
        Camera2Module module = phone.module;
        System.out.println("getConstants -> " + module.getConstants());
        print("getCameraIds", module::getCameraIds);
        print("getExposureBoundaries", module::getExposureBoundaries);
        print("getISOBoundaries", module::getISOBoundaries);
        print("getFNumber", module::getFNumber);
        print("getISO", module::getISO);
        print("getExposure", module::getExposure);
        print("getBrightness", module::getBrightness);
        print("lockCamera", module::lockCamera);
        print("unlockCamera", module::unlockCamera);
        print("pausePreview", module::pausePreview);
        print("resumePreview", module::resumePreview);
        print("getIsMoving", module::getIsMoving);
        print("getDebugInformation", module::getDebugInformation);
        print("resetLowLightProcess", module::resetLowLightProcess);
        for (String motion : new String[] {"false", "true"}) {
            WritableNativeArray exposures = new WritableNativeArray();
            for (double exposure : new double[] {2e6, 8e6, 32e6}) {
                WritableNativeMap entry = new WritableNativeMap();
                entry.putDouble("exposure", exposure);
                entry.putInt("iso", 100);
                exposures.pushMap(entry);
            }
            WritableNativeMap options = new WritableNativeMap();
            options.putString("internalId", "example-" + motion);
            options.putString("motionEnabled", motion);
            options.putArray("exposures", exposures);
            Object result = Phone.call(p -> module.captureHDR(options, p));
            System.out.println("captureHDR motionEnabled=" + motion + " -> " + result);
            ReadableArray photos = ((ReadableMap) result).getArray("photos");
            for (int i = 0; i < photos.size(); i++) {
                String path = Uri.parse(photos.getString(i)).getPath();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new java.io.FileInputStream(path), null, bounds);
                ExifInterface exif = new ExifInterface(new java.io.FileInputStream(path));
                System.out.println("  " + path + ": " + bounds.outWidth + "x" + bounds.outHeight + ", EXIF exposure "
                        + exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) + " s, ISO " + exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
        }
        print("captureHDR without exposures", p -> module.captureHDR(new WritableNativeMap(), p));
        for (Object[] event : phone.events) {
            System.out.println("event " + event[0] + " -> " + event[1]);
        }
    }
}
