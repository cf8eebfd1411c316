/*
 * Checks Camera2Module's promise methods against the PhoneCamera stub, with a fresh Phone for each
 * test, since JUnit builds a new instance per test. Each call goes through Phone.call, which
 * returns either the resolved value or the rejection's Throwable, so failures are checked with
 * instanceof or getMessage. The expected numbers follow from PhoneCamera's fixed characteristics
 * and from its automatic preview frames at 1e7 ns and ISO 100.
 */
package com.elderex.camera2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import standin.camera.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
public class Camera2ModuleTest {
    private final Phone phone = new Phone();
    private final Camera2Module module = phone.module;

    @Test
    public void constantsHoldEveryGroup() {
        Map<String, Object> constants = module.getConstants();
        assertEquals(8, constants.size());
        assertEquals(Camera2Module.RCT_CAMERA_TYPE_BACK, ((Map<?, ?>) constants.get("Type")).get("back"));
    }

    @Test
    public void captureHDRSavesOneResizedPhotoPerExposure() throws Exception {
        ReadableMap result = (ReadableMap) Phone.call(p -> module.captureHDR(Phone.options("false", 1e6, 4e6, 16e6), p));
        ReadableArray photos = result.getArray("photos");
        assertEquals(3, photos.size());
        assertEquals(0, result.getArray("videos").size());
        for (int i = 0; i < 3; i++) {
            String path = Uri.parse(photos.getString(i)).getPath();
            Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(path));
            // 2108 x 1581 keeps the 4:3 shape of the 3264 x 2448 source, since 2108 x 3 / 4 =
            // 1581.
            assertEquals("2108x1581", photo.getWidth() + "x" + photo.getHeight());
            // Exposures are given in ns and the stub writes exposure / 1e9 seconds into EXIF, so
            // photo i holds 4^i / 1000 s: 0.001, 0.004, then 0.016.
            assertEquals(Math.pow(4, i) / 1e3, new ExifInterface(new FileInputStream(path)).getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-9);
        }
        assertEquals("capturePreviewReady", phone.events.get(0)[0]);
        // The preview event is expected to come first and to point at the middle exposure's photo,
        // index 1.
        assertEquals(photos.getString(1), ((ReadableMap) phone.events.get(0)[1]).getString("previewUrl"));
    }

    @Test
    public void captureHDRWithMotionRecordsAVideo() throws Exception {
        ReadableMap result = (ReadableMap) Phone.call(p -> module.captureHDR(Phone.options("true", 1e6, 4e6), p));
        assertEquals(2, result.getArray("photos").size());
        assertTrue(result.getArray("videos").getString(0).endsWith("VID_shot.mp4"));
    }

    @Test
    public void captureHDRWithoutExposuresOrStorageRejects() throws Exception {
        assertEquals("Need exposures", ((Exception) Phone.call(p -> module.captureHDR(new WritableNativeMap(), p))).getMessage());
        // A plain file in place of the empty pictures directory leaves nowhere to save photos, so
        // the capture below must reject; delete succeeds only on an empty directory.
        File pictures = Camera2View.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.delete() && pictures.createNewFile());
        assertTrue(Phone.call(p -> module.captureHDR(Phone.options("false", 1e6), p)) instanceof Exception);
    }

    @Test
    public void smallImageIsKeptAsItCame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        // An 800 x 600 image is within the 2108 limit, so the very same array is expected back,
        // not a copy.
        assertSame(jpeg, ImageUtil.resizeSource(jpeg, 2108));
    }

    @Test
    public void lockAndUnlockResolve() throws Exception {
        for (boolean locked : new boolean[] {true, false}) {
            assertEquals(locked, Phone.call(locked ? module::lockCamera : module::unlockCamera));
            // repeatingRequest is the stub session's latest repeating request, so the locks must
            // reach the preview itself and not only the promise.
            assertEquals(locked, PhoneCamera.repeatingRequest.get(CaptureRequest.CONTROL_AE_LOCK));
            assertEquals(locked, PhoneCamera.repeatingRequest.get(CaptureRequest.CONTROL_AWB_LOCK));
        }
    }

    @Test
    public void pauseStopsThePreviewAndResumeRestartsIt() throws Exception {
        Phone.call(module::pausePreview);
        Bitmap paused = Camera2View.getInstance().getBitmap();
        // While paused, 500 ms must bring no new frame, although the stub repeats every 50 ms; the
        // stub's getBitmap hands back the last frame object, so assertSame sees any new one.
        Phone.run(500);
        assertSame(paused, Camera2View.getInstance().getBitmap());
        Phone.call(module::resumePreview);
        Phone.run(500);
        assertNotSame(paused, Camera2View.getInstance().getBitmap());
    }

    @Test
    public void boundariesComeFromTheCamera() throws Exception {
        assertEquals("{min=100000.0, max=1.0E9}", Phone.call(module::getExposureBoundaries).toString());
        assertEquals("{min=50.0, max=3200.0}", Phone.call(module::getISOBoundaries).toString());
        assertEquals(1.8, (double) Phone.call(module::getFNumber), 1e-6);
    }

    @Test
    public void previewValuesComeFromTheLatestResult() throws Exception {
        assertEquals(100, Phone.call(module::getISO));
        assertEquals(1e7, Phone.call(module::getExposure));
        // Brightness is expected as log2(N² / t) with N = 1.8 and t = 0.01 s: 3.24 / 0.01 = 324,
        // and log2(324) ≈ 8.34.
        assertEquals(Math.log(1.8 * 1.8 / 0.01) / Math.log(2), (double) Phone.call(module::getBrightness), 1e-6);
    }

    @Test
    public void movementAndLowLightAreTracked() throws Exception {
        Phone.run(500);
        assertEquals(false, Phone.call(module::getIsMoving));
        // Preview frames at 1/100 s and ISO 100 take sceneLight directly as their grey level, so
        // this drops them from 120 to 20.
        PhoneCamera.sceneLight = 20;
        Phone.run(50);
        assertEquals(true, Phone.call(module::getIsMoving));
        Phone.run(1000);
        assertTrue(((String) Phone.call(module::getDebugInformation)).contains("lowLight=true"));
        assertEquals(true, Phone.call(module::resetLowLightProcess));
        assertEquals(false, Phone.call(module::resetLowLightProcess));
        // sceneLight is static, so it goes back to its default before the test ends.
        PhoneCamera.sceneLight = 120;
        // With Camera2View's static ourInstance cleared, resetLowLightProcess is expected to
        // reject.
        ReflectionHelpers.setStaticField(Camera2View.class, "ourInstance", null);
        assertTrue(Phone.call(module::resetLowLightProcess) instanceof Exception);
    }

    @Test
    public void cameraIdsAreListed() throws Exception {
        assertEquals("[0, 1]", Phone.call(module::getCameraIds).toString());
    }
}
