/*
 * Tests Trigger against the DSLR that dslr() describes, over USB and PTP, with the frames and
 * driver libraries taken from DSLR_FRAMES and dslr.libs. Each test gets a fresh Trigger and
 * MjpegView. @Before records every state, error and live-view luminance, which listener threads
 * deliver. @After closes the trigger and joins its threads, so the next test starts without them.
 * Tests wait on those recordings with await.
 */
package com.elderex.trigger;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.elderex.trigger.Trigger.TriggerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    static final String LIBS = System.getProperty("dslr.libs");
    static final String FRAMES = System.getenv("DSLR_FRAMES");
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private final Trigger trigger = new Trigger();
    private final MjpegView liveView = new MjpegView(RuntimeEnvironment.getApplication());
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private final List<Object> errors = new CopyOnWriteArrayList<>();
    private final List<Object> luminances = new CopyOnWriteArrayList<>();

    static UsbDevice dslr() {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04a9, 0x0001, 6, 1, 1, "Canon", "Stand-in DSLR", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Polls every 50 ms, up to 300 times (about 15 s), then asserts, so a condition that is never
     * met fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void awaitThreadEnd() throws InterruptedException {
        // Threads are picked by their class's simple name, TriggerThread; each gets up to 20 s to
        // end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("TriggerThread")) {
                thread.join(20000);
            }
        }
    }

    @Before
    public void listen() {
        trigger.addPropertyChangeListener("state", event -> states.add(event.getNewValue()));
        trigger.addPropertyChangeListener("error", event -> errors.add(event.getNewValue()));
        liveView.addPropertyChangeListener("luminance", event -> luminances.add(event.getNewValue()));
        trigger.setLiveView(liveView);
    }

    @After
    public void close() throws InterruptedException {
        trigger.close();
        awaitThreadEnd();
    }

    private void openUsb() throws Exception {
        trigger.open(3, dslr(), LIBS);
        // Two luminance readings show that the live view is running.
        await(() -> luminances.size() >= 2);
    }

    @Test
    public void usbOpenReadsTheModelAndShowsTheLiveView() throws Exception {
        openUsb();
        assertEquals("Stand-in DSLR", trigger.getName());
        assertTrue((Integer) luminances.get(0) > 150);
    }

    @Test
    public void ptpOpenWithAnAddress() throws Exception {
        trigger.openPTP(LOOPBACK, LIBS);
        await(() -> luminances.size() >= 2);
        assertEquals("Stand-in DSLR", trigger.getName());
    }

    @Test
    public void ptpOpenThatFailsReportsCameraNotFound() throws Exception {
        trigger.openPTP(LOOPBACK, Files.createTempDirectory("nodrivers").toString());
        // Both must hold: an error has been reported and the trigger is back to STOPPED.
        await(() -> !errors.isEmpty() && trigger.getState() == TriggerState.STOPPED);
        assertEquals(Collections.singletonList("CameraNotFound"), errors);
    }

    @Test
    public void captureDownloadsEveryShotOfTheBracket() throws Exception {
        openUsb();
        trigger.setSavePath(Files.createTempDirectory("shots").toString());
        List<String> shots = trigger.capture();
        assertEquals(3, shots.size());
        for (int i = 0; i < 3; i++) {
            // Shot i is compared with frame(i % 2 + 1).jpg: frame1, frame2, then frame1.
            assertArrayEquals(Files.readAllBytes(Paths.get(FRAMES, "frame" + (i % 2 + 1) + ".jpg")), Files.readAllBytes(Paths.get(shots.get(i))));
        }
    }

    @Test
    public void brightFramesShortenTheShutterSpeed() throws Exception {
        openUsb();
        await(() -> luminances.size() >= 5);
        // After five bright frames the shutter speed is expected to have reached 1/4000.
        assertEquals("1/4000", trigger.getGphotoInstance().getConfig("shutterspeed"));
    }

    @Test
    public void shutterAdjustmentHasADeadZoneAndFollowsTheLuminance() {
        // Luminance to shutter steps: 228 and 28 lie 100 either side of 128 and give +8 and -8,
        // while 150 falls in the dead zone and gives 0.
        int[][] luminanceToSteps = {{228, 8}, {150, 0}, {28, -8}};
        for (int[] row : luminanceToSteps) {
            Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(row[0], row[0], row[0]));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // No camera is opened: the frame goes straight into the live view set in listen, which
            // calculateShutterAdjustment is expected to read.
            liveView.setData(jpeg.toByteArray());
            assertEquals(row[1], trigger.calculateShutterAdjustment());
        }
    }

    @Test
    public void focusTakesOneFrameThenPreviewResumes() throws Exception {
        openUsb();
        trigger.triggerFocus();
        // Counted after triggerFocus, so that only frames arriving after the focus raise the
        // count.
        int frames = luminances.size();
        // indexOf gives -1 if TRIGGER_FOCUS never came, which lets any PREVIEW_RUNNING pass, so
        // contains is checked again below.
        await(() -> states.lastIndexOf(TriggerState.PREVIEW_RUNNING) > states.indexOf(TriggerState.TRIGGER_FOCUS));
        assertTrue(states.contains(TriggerState.TRIGGER_FOCUS) && luminances.size() > frames);
    }

    @Test
    public void autoExposureModeIsSetToTheChosenMode() throws Exception {
        openUsb();
        trigger.setPreviewExposure(3);
        trigger.setAutoExposureMode();
        assertEquals("Manual", trigger.getGphotoInstance().getConfig("autoexposuremode"));
    }

    @Test
    public void closeStopsAndAllowsOpeningAgain() throws Exception {
        openUsb();
        // Calls the @After method mid-test; it runs again at the end, so closing twice must be
        // harmless.
        close();
        assertEquals(TriggerState.STOPPED, trigger.getState());
        // Cleared so that openUsb waits for frames of the new connection.
        luminances.clear();
        openUsb();
    }

    @Test
    public void secondOpenWhileConnectedIsIgnored() throws Exception {
        openUsb();
        trigger.open(4, dslr(), LIBS);
        // The second open, with another first argument, must not start connecting again.
        assertEquals(1, Collections.frequency(states, TriggerState.CONNECTING_USB));
    }

    @Test
    public void openWithoutADeviceOrDescriptorThrows() {
        assertEquals("Device not ready", assertThrows(IOException.class, () -> trigger.open(3, null, LIBS)).getMessage());
        // A first argument of 0 fails with the same message as a null device.
        assertEquals("Device not ready", assertThrows(IOException.class, () -> trigger.open(0, dslr(), LIBS)).getMessage());
    }
}
