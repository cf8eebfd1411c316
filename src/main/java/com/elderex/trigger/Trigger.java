/*
 * Runs one camera session as a state machine that a background thread keeps polling. open() or
 * openPTP() set a connecting state and start the thread, which opens the camera over USB or PTP/IP
 * and then loops, pushing preview frames to the live view. Other callers ask for work by changing
 * the shared mState (capture, focus, or auto-exposure after a luminance report), and the thread
 * does the work and returns to preview. State changes and errors go to listeners as "state" and
 * "error" events. close() sets STOPPED, which ends the loop, and the thread then calls reset() so
 * a new open can start.
 */
package com.elderex.trigger;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;
import android.os.Process;
import android.util.Log;

import com.tornelio.gphoto2.GPhoto2;
import com.stealthcopter.networktools.ARPInfo;
import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
   Represents a camera with live view exposed as a MJPEG Stream, and the ability to capture images.
*/
public class Trigger {

    private static final String TAG = "gp_Trigger";

    /**
     * Singleton made by createInstance(); getInstance() returns null until then.
     */
    private static Trigger ourInstance;

    /**
     * A fresh GPhoto2 replaces this in reset() at the end of each session.
     */
    private GPhoto2 mGPhotoInstance = new GPhoto2();
    /**
     * Volatile so the polling thread sees changes made by other threads; writes go through the
     * synchronized setState().
     */
    private volatile TriggerState mState = TriggerState.STOPPED;
    private MjpegView mLiveView;
    /**
     * Filled by the thread in the CAPTURING state and returned by capture().
     */
    private Vector<String> mCaptureSources = new Vector<String>();
    private String savePath;
    private String mName;
    private UsbDevice mUSBDevice;
    /**
     * -1 means no USB connection is open.
     */
    private int mUSBFileDescriptor = -1;
    /**
     * Exposure mode passed to setAutoExposureMode(); changed by setPreviewExposure().
     */
    private int mPreviewExposure = 6;
    /**
     * Last luminance reported by the live view; at 128, calculateShutterAdjustment() returns zero.
     */
    private int mPreviewLuminance = 128;

    /**
     * Carries "state" events from setState() and "error" events from handleError().
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    public void addPropertyChangeListener(String prop, PropertyChangeListener l) { pcs.addPropertyChangeListener(prop, l); }
    public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

    /**
       Background thread to monitor Trigger's state.
    */
    private class TriggerThread extends Thread {
        /**
         * Own copies of the connection parameters, set before start(); the state decides whether
         * the USB set or the PTP set is used.
         */
        Trigger mTrigger;
        int mUSBFileDescriptor, mVendorId, mProductId, mDeviceClass;
        String mDevicePath, mNativeLibsPath, mIP, mAutoDetectedIP = null;

        TriggerThread(Trigger t) {
            mTrigger = t;
        }

        public void setOpenUSBParams(int usbFileDescriptor, int vendorId, int productId, int deviceClass, String devicePath, String libsPath) {
            mUSBFileDescriptor = usbFileDescriptor;
            mVendorId = vendorId;
            mProductId = productId;
            mDeviceClass = deviceClass;
            mDevicePath = devicePath;
            mNativeLibsPath = libsPath;
        }
        /**
         * A null or empty IP makes the CONNECTING_PTP branch scan the subnet instead.
         */
        public void setOpenPTPParams(String IP, String libsPath) {
            mIP = IP;
            mNativeLibsPath = libsPath;
        }

        // hardcoded list of Canon MAC address prefixes
        String canonMacAddresses[] = {
			"00:00:85",
			"00:1E:8F",
			"00:BB:C1",
			"18:0C:AC",
			"2C:9E:FC",
			"60:12:8B",
			"74:38:B7",
			"74:BF:C0",
			"84:BA:3B",
			"88:87:17",
			"9C:32:CE",
			"D8:49:2F",
			"F4:81:39",
			"F4:A9:97",
			"F8:0D:60",
			"12:98:C3"
        };
        /**
         * Scans the local subnet and blocks until the first device whose MAC prefix is in
         * canonMacAddresses is found, or until the scan ends; returns null if nothing matched.
         */
        protected String autoDetectCameraIP() throws InterruptedException {
            final Object lock = new Object();
            // One-element array so the anonymous callback can set a flag that the waiting code
            // reads.
            final boolean[] scanFinished = {false};
            // Cleared so the wait loop below cannot return an address from an earlier scan.
            mAutoDetectedIP = null;
            SubnetDevices subnetDevices = SubnetDevices.fromLocalAddress();
            subnetDevices.findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                // After the first match, later devices are ignored and onFinished() does not
                // notify a second time.
                private Boolean foundDevice = false;
                @Override
                public void onDeviceFound(Device device) {
                    Log.v(TAG, device.toString());
                    if (!foundDevice) {
                        if (device.mac == null) {
                            // Looks up the MAC from the ARP table when the scan did not supply
                            // one.
                            device.mac = ARPInfo.getMACFromIPAddress(device.ip);
                        }
                        // The first 8 characters, upper-cased, are the vendor prefix; for example
                        // "f4:81:39:aa:bb:cc" becomes "F4:81:39", which is in the list.
                        if ((device.mac != null) && (Arrays.asList(canonMacAddresses).contains(device.mac.toUpperCase().substring(0,8)))) {
                            foundDevice = true;
                            mAutoDetectedIP = device.ip;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                }

                @Override
                public void onFinished(ArrayList<Device> arrayList) {
                    if (!foundDevice) {
                        synchronized (lock) {
                            scanFinished[0] = true;
                            lock.notify();
                        }
                    }
                }
            });
            synchronized (lock) {
                // Checking the condition before and after each wait covers a callback that fires
                // before the wait starts, and spurious wakeups.
                while (mAutoDetectedIP == null && !scanFinished[0]) {
                    lock.wait();
                }
            }
            Log.v(TAG, "Using " + mAutoDetectedIP);
            return mAutoDetectedIP;
        }

        @Override
        public void run() {
            // Runs at background priority so preview polling does not compete with the UI.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Counts consecutive non-GPhoto preview failures; a successful frame resets it.
            int failureCount = 0;
            // Set in TRIGGER_FOCUS so the next preview frame is captured with focusing, then
            // cleared.
            Boolean focusRequested = false;

            try {
                // The state is read again on each pass; each branch that ends in continue restarts
                // from this check.
                while (mTrigger.getState() != TriggerState.STOPPED) {
                    switch (mTrigger.getState()) {
                        case CONNECTING_USB:
                            mTrigger.getGphotoInstance().open(mUSBFileDescriptor, mVendorId, mProductId, mDeviceClass, mDevicePath, mNativeLibsPath);
                            mTrigger.getGphotoInstance().initHDR();
                            Thread.sleep(2000); // give camera a little time to settle before grabbing any config
                            mTrigger.mName = mTrigger.getGphotoInstance().getConfig("cameramodel");
                            // Same monitor as setState(), so the check and the state change cannot
                            // interleave with close().
                            synchronized (mTrigger) {
                                if (mTrigger.getState() != TriggerState.STOPPED) { // unless close() came meanwhile
                                    mTrigger.setState(TriggerState.PREVIEW_STARTING);
                                }
                            }
                            continue;
                        case CONNECTING_PTP:
                            // The Bluetooth adapter name, with whitespace removed, is passed to
                            // openPTP() as the host name.
                            String hostname = BluetoothAdapter.getDefaultAdapter().getName();
                            hostname = hostname.replaceAll("\\s",""); // strip whitespace from hostname
                            Boolean autoDetectOpenSuccess = false;
                            // If opening with a manual IP fails, the thread throws CameraNotFound
                            // to the outer catch and ends the session without autodetect.
                            if ((mIP != null) && (!mIP.isEmpty())) { // use passed IP addr
                                Log.v(TAG, "OpenPTP with manual IP ptpip:" + mIP + " for " + hostname);
                                try {
                                    mTrigger.getGphotoInstance().openPTP("ptpip:" + mIP, hostname, mNativeLibsPath);
                                    autoDetectOpenSuccess = true;
                                } catch (Exception e) {
                                    Log.v(TAG, "Manual IP failed");
                                    // register error and do not attempt autodetect
                                    throw mTrigger.getGphotoInstance().new GPhotoException("CameraNotFound", -1234);
                                }
                            }

                            if (!autoDetectOpenSuccess) { // attempt to autodetect IP
                                // Blocks until the subnet scan matches a device or finishes.
                                mIP = autoDetectCameraIP();
                                Log.v(TAG, "OpenPTP with autodetect IP ptpip:" + mIP + " for " + hostname);
                                if (mIP == null) {
                                    Log.v(TAG, "Autodetect IP failed");
                                    // register error and bail out
                                    throw mTrigger.getGphotoInstance().new GPhotoException("CameraNotFound", -1234);
                                }
                                mTrigger.getGphotoInstance().openPTP("ptpip:" + mIP, hostname, mNativeLibsPath);
                            }

                            mTrigger.getGphotoInstance().initHDR();
                            Thread.sleep(4000); // give camera a little time to settle before grabbing any config
                            // Unlike the USB path, the model name is read only if the session was
                            // not stopped during the sleep.
                            synchronized (mTrigger) {
                                if (mTrigger.getState() != TriggerState.STOPPED) { // check if it was interrupted by Trigger.close()
                                    mTrigger.mName = mTrigger.getGphotoInstance().getConfig("cameramodel");
                                    mTrigger.setState(TriggerState.PREVIEW_STARTING);
                                }
                            }
                            continue;
                        case PREVIEW_STARTING:
                            // nothing to do
                            mTrigger.setState(TriggerState.PREVIEW_RUNNING);
                            continue;
                        case TRIGGER_AUTOEXPOSURE:
                            // A zero adjustment leaves the shutter speed unchanged.
                            int exposureAdjustment = mTrigger.calculateShutterAdjustment();
                            if (exposureAdjustment != 0) {
                                mTrigger.getGphotoInstance().changeShutterSpeed(exposureAdjustment);
                            }
                            // Return to preview only if the state is still TRIGGER_AUTOEXPOSURE,
                            // so a CAPTURING or STOPPED set during the shutter change is kept.
                            synchronized (mTrigger) {
                                if (mTrigger.getState() == TriggerState.TRIGGER_AUTOEXPOSURE) { // unless close() or capture() came meanwhile
                                    mTrigger.setState(TriggerState.PREVIEW_RUNNING);
                                }
                            }
                            continue;
                        case TRIGGER_FOCUS:
                            // The break falls through to the preview grab below, this time with
                            // focusing.
                            focusRequested = true;
                            break;
                        case CAPTURING:
                            try {
                                // short delay before capturing
                                Thread.sleep(500);
                                mTrigger.getGphotoInstance().setFilesDirLocation(mTrigger.getSavePath());
                                mCaptureSources = mTrigger.getGphotoInstance().capture();
                            } catch (GPhoto2.GPhotoException e) {
                                // A capture error becomes an "error" event; the finally block
                                // still wakes the caller, which then gets an empty list.
                                synchronized (mTrigger) {
                                    mTrigger.handleError(e);
                                }
                            } finally {
                                // capture() can continue only after this block releases the
                                // monitor, so it sees mCaptureSources and the new state.
                                synchronized (mTrigger) {
                                    // wake up the caller waiting in capture()
                                    mTrigger.notify();
                                    mTrigger.setState(TriggerState.PREVIEW_STARTING);
                                }
                            }
                            continue;
                        // preview
                        case PREVIEW_RUNNING:
                            // The break falls through to the preview grab.
                            break;
                        default:
                            // Any other state, such as CONNECTED, just waits 100 ms and polls
                            // again.
                            Thread.sleep(100);
                            continue;
                    }

                    /* Grab a preview frame while previewing or focusing */
                    try {
                        /* Get the preview from the GPhoto instance, even if we're focused. */
                        byte[] preview = mTrigger.getGphotoInstance().capturePreview(focusRequested);
                        // Frames are dropped while no live view is set.
                        if (mLiveView != null) {
                            mLiveView.setData(preview);
                        }

                        failureCount = 0;
                    } catch(GPhoto2.GPhotoException e) {
                        // GPhoto errors are reported but do not count toward the failure limit,
                        // and the loop goes on.
                        synchronized (mTrigger) {
                            mTrigger.handleError(e);
                        }
                    } catch(Exception e) {
                        // sporadic preview errors are tolerated; only reraise
                        // the exception if it occurs 10 times in a row.
                        failureCount++;
                        if (failureCount >= 10) {
                            // The rethrown exception reaches the outer catch, which logs it and
                            // ends the session.
                            throw e;
                        }
                    }
                    // One focused frame is captured, and then the thread goes back to plain
                    // preview.
                    if (focusRequested) {
                        // return to normal preview after focusing
                        mTrigger.setState(TriggerState.PREVIEW_RUNNING);
                        focusRequested = false;
                    }
                }
            } catch(GPhoto2.GPhotoException g) {
                Log.v(TAG, "[" + mState + "] TriggerThread got GPhotoException with error name " + g.getMessage() + " -> " + g.getCause().getMessage());
                mTrigger.handleError(g);
            } catch(Exception e) {
                Log.v(TAG, "[" + mState + "] TriggerThread got Exception with error " + e.getMessage());
            } finally {
                // Skips a duplicate STOPPED event when close() already set it; reset() then
                // releases the camera and clears mTriggerThread so open() works again.
                if (mState != TriggerState.STOPPED) {
                    setState(TriggerState.STOPPED);
                }
                mTrigger.reset();
            }
        }
    }

    /**
     * Non-null while a session is running; open() and openPTP() return early while it is set.
     */
    private TriggerThread mTriggerThread;
    public void open(int usbFileDescriptor, UsbDevice device, String libsPath) throws Exception {
        if (mTriggerThread != null) {
            return; //already connected
        }
        mUSBFileDescriptor = usbFileDescriptor;
        mUSBDevice = device;

        // The descriptor and device are stored before this check, so a failed call still leaves
        // them in the fields.
        if ((usbFileDescriptor <= 0) || (device == null)) {
            throw new IOException("Device not ready");
        }
        // For example, "/dev/bus/usb/001/002" becomes "usb:001,002".
        String devicePath = "usb:" + device.getDeviceName().replace("/dev/bus/usb/", "").replace("/",",");

        // The state is set before the thread starts, so its first check does not see STOPPED and
        // exit at once.
        setState(TriggerState.CONNECTING_USB);
        mTriggerThread = new TriggerThread(this);
        mTriggerThread.setOpenUSBParams(mUSBFileDescriptor, mUSBDevice.getVendorId(), mUSBDevice.getProductId(),
                                        mUSBDevice.getDeviceClass(), devicePath, libsPath);
        mTriggerThread.start();
    }

    /**
     * No checks are done here; a null or empty ipAddress makes the thread autodetect the camera.
     */
    public void openPTP(String ipAddress, String libsPath) throws Exception {
        if (mTriggerThread != null) {
            return; //already connected
        }

        Log.v(TAG, "Calling Trigger.openPTP()");
        mUSBFileDescriptor = -1;
        mUSBDevice = null;

        // As in open(), the state must be set before start() so the loop runs.
        this.setState(TriggerState.CONNECTING_PTP);
        mTriggerThread = new TriggerThread(this);
        mTriggerThread.setOpenPTPParams(ipAddress, libsPath);
        mTriggerThread.start();
    }

    public void close() {
        Log.v(TAG, "Calling Trigger.close()");
        // The teardown itself is done by the thread when it sees STOPPED.
        setState(TriggerState.STOPPED);
    }

    /**
     * Called from the thread's finally block; it closes the native session and installs a new
     * GPhoto2 for the next session.
     */
    protected void reset() {
        mGPhotoInstance.close();
        mUSBFileDescriptor = -1;
        mUSBDevice = null;
        mGPhotoInstance = new GPhoto2();
        mTriggerThread = null;
    }

    /**
     * Creates the singleton on first call; later calls return the same object.
     */
    public static Trigger createInstance() {
        if (ourInstance == null) {
            ourInstance = new Trigger();
        }
        return ourInstance;
    }

    public static Trigger getInstance() {
        return ourInstance;
    }

    public GPhoto2 getGphotoInstance() {
        return mGPhotoInstance;
    }

    public static enum TriggerState {
        STOPPED,
        CONNECTING_PTP,
        CONNECTING_USB,
        CONNECTED,
        PREVIEW_STARTING,
        PREVIEW_RUNNING,
        TRIGGER_FOCUS,
        TRIGGER_AUTOEXPOSURE,
        CAPTURING
    }

    protected synchronized void setState(TriggerState s) {
        Log.v(TAG, "changing state " + mState + " -> " + s);
        // The event fires before mState is assigned, so getState() still returns the old value
        // during callbacks; PropertyChangeSupport sends nothing when the old and new values are
        // the same.
        pcs.firePropertyChange("state", mState, s);
        mState = s;
    }

    protected void handleError(GPhoto2.GPhotoException e) {
        // Because the old value is null, the event fires even when the same message repeats.
        pcs.firePropertyChange("error", null, e.getMessage());
    }

    public void setSavePath(String path) {
        Log.v(TAG, "setFilesDirLocation setSavePath --> " + path);
        // Read by the thread at each capture and passed on as the files directory.
        savePath = path;
    }

    public String getSavePath() {
        return savePath;
    }

    public TriggerState getState() {
        return mState;
    }

    public boolean isConnected() {
        // Also true while connecting, not only once the camera is open.
        return (mState != TriggerState.STOPPED);
    }

    public Vector<String> capture() throws Exception {
        // A new empty list, so the caller gets an empty result if the capture fails or the wait
        // times out.
        mCaptureSources = new Vector<String>();
        setState(TriggerState.CAPTURING);
        synchronized (this) {
            // wait for the trigger thread to finish the capture, with a timeout
            wait(80000);
        }
        return mCaptureSources;
    }

    /**
     * Set auto-exposure parameters based on mode. Does not modify state.
     */
    public void setAutoExposureMode() throws IOException {
        // Uses the mode from setPreviewExposure().
        mGPhotoInstance.setAutoExposureMode(mPreviewExposure);
    }

    /**
     * Registered on the live view by setLiveView() for its "luminance" events.
     */
    private final PropertyChangeListener mLuminanceListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Each luminance report from the running live view asks the thread for one exposure
            // adjustment, after which it returns to PREVIEW_RUNNING; other states are left alone.
            mPreviewLuminance = (Integer) evt.getNewValue();
            // Locks the Trigger so the state check and the switch are atomic with setState() and
            // with the thread's checks.
            synchronized (Trigger.this) {
                if (mState == TriggerState.PREVIEW_RUNNING) {
                    Trigger.this.setState(TriggerState.TRIGGER_AUTOEXPOSURE);
                }
            }
        }
    };

    public int calculateShutterAdjustment() {
        // The cube keeps the sign and makes the effect grow quickly away from 128: 228 gives
        // (100/50)^3 = 8, 178 gives 1, 153 gives 0.125, which rounds to 0, and 28 gives -8.
        double adjustment = Math.round(Math.pow((mPreviewLuminance - 128.0) / 50.0, 3));
        Log.v(TAG, "calculateShutterAdjustment for " + mPreviewLuminance + " --> " + adjustment);
        return (int) adjustment;
    }

    public void setLiveView(MjpegView l) {
        mLiveView = l;
        // The view must be non-null; its luminance reports start the auto-exposure cycle.
        mLiveView.addPropertyChangeListener("luminance", mLuminanceListener);
    }

    /**
     * Switches camera state to previewing.
     */
    public void capturePreview() throws Exception {
        // Acts only in the CONNECTED state; in any other state it logs a warning and does nothing.
        if (mState != TriggerState.CONNECTED) {
            Log.w(TAG, "Not yet connected");
            return;
        }

        setState(TriggerState.PREVIEW_STARTING);
    }

    public void setPreviewExposure(int exposureMode) {
        mPreviewExposure = exposureMode;
    }

    public void triggerFocus() {
        // Sets the state whatever the current state is; the thread takes one focused frame and
        // then returns to PREVIEW_RUNNING.
        setState(TriggerState.TRIGGER_FOCUS);
    }

    public String getName() {
        // The camera model read from the "cameramodel" config; null until a connection has been
        // made.
        return mName;
    }

}
