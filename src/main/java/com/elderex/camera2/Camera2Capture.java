/*
 * Drives the Android Camera2 API through one shared instance. openCamera picks the first camera
 * id, sizes a JPEG ImageReader to that camera's largest JPEG output and opens the device; onOpened
 * then builds a capture session and starts a repeating preview request. Each preview result
 * refreshes mPreviewInfo, and the first one completes cameraReadyFuture, while a failure along the
 * way completes it exceptionally. Pausing, locking and HDR bursts reuse mSession, mPreviewBuilder
 * and mCameraDevice, so they need that future to have completed first. When a MediaRecorder has
 * been prepared, captureHDR rebuilds the session with the recorder's surface, records through the
 * burst, then rebuilds the session without it.
 */
package com.elderex.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The camera: the preview on Camera2View's surface, HDR bursts into a JPEG ImageReader, motion video. */
public class Camera2Capture {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so the
     * camera state below is shared by every caller.
     */
    private static final Camera2Capture ourInstance = new Camera2Capture();

    /** Completes once the camera is open and the first preview result has arrived. */
    public CompletableFuture<Boolean> cameraReadyFuture = new CompletableFuture<>();
    /** "iso", "exposure" (ns) and "brightness" (EV at ISO 100) of the latest preview result. */
    public Map<String, Object> mPreviewInfo = new HashMap<>();

    /**
     * Every device, session, capture and ImageReader callback registered in this class is posted
     * to the main looper through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /**
     * Stays null until openCamera reads it, so the boundary and f-number getters need openCamera
     * to have run.
     */
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    /**
     * startSession makes a fresh builder from the preview template each time, so AE and AWB locks
     * set by setPreview don't carry into a rebuilt session.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    /**
     * Non-null only from a motion-enabled setUpRecordingEnvironment until its burst finishes;
     * while it is set, startSession adds its surface and captureHDR records.
     */
    private MediaRecorder mMediaRecorder;
    private String mVideoPath = "";

    public static Camera2Capture getInstance() {
        return ourInstance;
    }

    public CompletableFuture<Boolean> openCamera(Context context, SurfaceTexture texture) {
        // A finished future is replaced so that a reopen reports its own outcome; an unfinished
        // one is kept so earlier holders still see the result.
        if (cameraReadyFuture.isDone()) {
            cameraReadyFuture = new CompletableFuture<>();
        }
        mContext = context;
        mPreviewSurface = new Surface(texture);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = manager.getCameraIdList()[0];
            mCharacteristics = manager.getCameraCharacteristics(cameraId);
            // Picks the largest size by pixel area, computed as a long; for example 4032×3024
            // (12,192,768) wins over 4000×3000 (12,000,000).
            Size largest = Collections.max(Arrays.asList(mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.JPEG)), Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()));
            // The reader lets at most 10 images be held unclosed at once, so whoever consumes the
            // burst must close each Image to free a slot.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 10);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    // The ready future completes later, in the first preview result, not here.
                    startSession(null);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraReadyFuture.completeExceptionally(new Exception("Camera error " + error));
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            cameraReadyFuture.completeExceptionally(e);
        }
        return cameraReadyFuture;
    }

    /**
     * Lets a follow-up action throw CameraAccessException, which onConfigured's catch turns into a
     * failed cameraReadyFuture.
     */
    private interface Step {
        void run() throws CameraAccessException;
    }

    /** A session on the preview, the ImageReader and any prepared recorder; previews, then runs next. */
    private void startSession(Step next) {
        try {
            // The ImageReader surface is a session output from the start so HDR stills need no
            // reconfiguration, but the repeating preview request doesn't target it.
            List<Surface> outputs = new ArrayList<>(Arrays.asList(mPreviewSurface, mImageReader.getSurface()));
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(mPreviewSurface);
            // Because the recorder's surface is both a session output and a preview target, it
            // receives every preview frame while the burst runs.
            if (mMediaRecorder != null) {
                outputs.add(mMediaRecorder.getSurface());
                mPreviewBuilder.addTarget(mMediaRecorder.getSurface());
            }
            mCameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    try {
                        startPreview();
                        if (next != null) {
                            next.run();
                        }
                    } catch (CameraAccessException e) {
                        // Once cameraReadyFuture has completed, completeExceptionally changes
                        // nothing, so failures after the first preview don't surface through it.
                        cameraReadyFuture.completeExceptionally(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    cameraReadyFuture.completeExceptionally(new Exception("Session configuration failed"));
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            cameraReadyFuture.completeExceptionally(e);
        }
    }

    private void startPreview() throws CameraAccessException {
        mSession.setRepeatingRequest(mPreviewBuilder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                long exposure = result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
                int iso = result.get(TotalCaptureResult.SENSOR_SENSITIVITY);
                double aperture = result.get(TotalCaptureResult.LENS_APERTURE);
                mPreviewInfo.put("iso", iso);
                mPreviewInfo.put("exposure", (double) exposure);
                // EV at ISO 100 = log2(N²/t) − log2(ISO/100). For example, f/2 at 10,000,000 ns
                // (0.01 s) and ISO 200 gives log2(400) − 1 ≈ 7.64.
                mPreviewInfo.put("brightness", log2(aperture * aperture / (exposure / 1e9)) - log2(iso / 100.0));
                // Runs for every preview frame; only the first call completes the future.
                cameraReadyFuture.complete(true);
            }
        }, mHandler);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void pausePreview(Promise promise) {
        setPreview(promise, false, null);
    }

    public void resumePreview(Promise promise) {
        setPreview(promise, true, null);
    }

    public void lockCamera(Promise promise) {
        setPreview(promise, true, true);
    }

    public void unlockCamera(Promise promise) {
        setPreview(promise, true, false);
    }

    /** Stops or restarts the preview, with the AE and AWB locks set when locked is given. */
    private void setPreview(Promise promise, boolean running, Boolean locked) {
        try {
            if (locked != null) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, locked);
            }
            if (running) {
                startPreview();
            } else {
                // Stops the repeating request but keeps the session, so resuming only has to call
                // startPreview.
                mSession.stopRepeating();
            }
            // Resolves null for pause and resume, and true or false for lock and unlock.
            promise.resolve(locked);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    private static WritableMap boundaries(Range<? extends Number> range) {
        WritableMap map = new WritableNativeMap();
        map.putDouble("min", range.getLower().doubleValue());
        map.putDouble("max", range.getUpper().doubleValue());
        return map;
    }

    public WritableMap getExposureTimeBoundaries() {
        return boundaries(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    public WritableMap getISOBoundaries() {
        return boundaries(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
    }

    public double getFNumber() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0];
    }

    /** With motionEnabled "true", prepares a recorder for the next burst. */
    public void setUpRecordingEnvironment(String internalId, String motionEnabled) throws Exception {
        // Cleared first so that, without motion or when prepare throws, getVideoPath returns ""
        // for this burst.
        mVideoPath = "";
        if (!"true".equals(motionEnabled)) {
            return;
        }
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_" + internalId + ".mp4");
        mMediaRecorder = new MediaRecorder();
        // SURFACE means frames arrive on the recorder's input surface, which startSession adds;
        // the setters follow MediaRecorder's required order before prepare.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(file.getAbsolutePath());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoSize(1280, 720);
        mMediaRecorder.prepare();
        mVideoPath = file.getAbsolutePath();
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    /** One still per {exposure: ns, iso} entry as one burst, recorded around when prepared. */
    public void captureHDR(ReadableArray exposures, ImageReader.OnImageAvailableListener listener) throws CameraAccessException {
        mImageReader.setOnImageAvailableListener(listener, mHandler);
        List<CaptureRequest> burst = new ArrayList<>();
        for (int i = 0; i < exposures.size(); i++) {
            ReadableMap exposure = exposures.getMap(i);
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            // Auto-exposure is off so that each request's own exposure time and ISO are used;
            // exposure arrives as a double, and the cast drops any fraction of a nanosecond.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) exposure.getDouble("exposure"));
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, exposure.getInt("iso"));
            burst.add(builder.build());
        }
        // With no recorder, the burst runs on the current session while the preview keeps going.
        if (mMediaRecorder == null) {
            mSession.captureBurst(burst, null, mHandler);
            return;
        }
        // With a recorder, the session is rebuilt with its surface, recording starts once that
        // session is configured, and then the burst fires.
        startSession(() -> {
            mMediaRecorder.start();
            mSession.captureBurst(burst, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                    mMediaRecorder.stop();
                    mMediaRecorder.release();
                    // Cleared before startSession(null) so the rebuilt session leaves the released
                    // recorder's surface out.
                    mMediaRecorder = null;
                    startSession(null);
                }
            }, mHandler);
        });
    }
}
