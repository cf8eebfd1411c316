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
import android.util.Log;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Owns the back camera: the repeating preview on Camera2View's surface, the JPEG ImageReader that
 * HDR bursts are taken into, and the optional motion video recorded around a burst.
 */
public class Camera2Capture {
    private static final String TAG = "Camera2Capture";
    private static final Camera2Capture ourInstance = new Camera2Capture();

    /** Completes once the camera is open and the first preview result has arrived. */
    public CompletableFuture<Boolean> cameraReadyFuture = new CompletableFuture<>();
    /** "iso", "exposure" (ns) and "brightness" (EV at ISO 100) of the latest preview result. */
    public Map<String, Object> mPreviewInfo = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    private MediaRecorder mMediaRecorder;
    private String mVideoPath = "";

    public static Camera2Capture getInstance() {
        return ourInstance;
    }

    /** Opens the first camera the device lists and previews on the given texture. */
    public CompletableFuture<Boolean> openCamera(Context context, SurfaceTexture texture) {
        if (cameraReadyFuture.isDone()) {
            cameraReadyFuture = new CompletableFuture<>();
        }
        mContext = context;
        mPreviewSurface = new Surface(texture);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = manager.getCameraIdList()[0];
            mCharacteristics = manager.getCameraCharacteristics(cameraId);
            Size[] sizes = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            Size largest = Collections.max(Arrays.asList(sizes), (a, b) -> Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight()));
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 10);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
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
     * Configures a session on the preview, the ImageReader and the recorder when one is prepared,
     * starts the repeating preview on it, then runs next.
     */
    private void startSession(Runnable next) {
        try {
            List<Surface> outputs = new ArrayList<>(Arrays.asList(mPreviewSurface, mImageReader.getSurface()));
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(mPreviewSurface);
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
                mPreviewInfo.put("brightness", log2(aperture * aperture / (exposure / 1e9)) - log2(iso / 100.0));
                cameraReadyFuture.complete(true);
            }
        }, mHandler);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void pausePreview() throws CameraAccessException {
        mSession.stopRepeating();
    }

    public void resumePreview() throws CameraAccessException {
        startPreview();
    }

    public void lockCamera(Promise promise) {
        setLocks(true, promise);
    }

    public void unlockCamera(Promise promise) {
        setLocks(false, promise);
    }

    private void setLocks(boolean locked, Promise promise) {
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, locked);
            startPreview();
            promise.resolve(locked);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public WritableMap getExposureTimeBoundaries() {
        Range<Long> range = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        WritableMap map = new WritableNativeMap();
        map.putDouble("min", range.getLower());
        map.putDouble("max", range.getUpper());
        return map;
    }

    public WritableMap getISOBoundaries() {
        Range<Integer> range = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        WritableMap map = new WritableNativeMap();
        map.putInt("min", range.getLower());
        map.putInt("max", range.getUpper());
        return map;
    }

    public double getFNumber() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0];
    }

    /** With motionEnabled "true", prepares a recorder for the next burst; otherwise no video is made. */
    public void setUpRecordingEnvironment(String internalId, String motionEnabled) throws Exception {
        mVideoPath = "";
        if (!"true".equals(motionEnabled)) {
            return;
        }
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_" + internalId + ".mp4");
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(file.getAbsolutePath());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoSize(1280, 720);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.prepare();
        mVideoPath = file.getAbsolutePath();
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    /**
     * Takes one still per exposure entry ({exposure: ns, iso}) with auto-exposure off, as one
     * burst into the JPEG ImageReader, whose images go to the listener. A prepared recorder records
     * from just before the burst until it has completed.
     */
    public void captureHDR(ReadableArray exposures, ImageReader.OnImageAvailableListener listener) throws CameraAccessException {
        mImageReader.setOnImageAvailableListener(listener, mHandler);
        List<CaptureRequest> burst = new ArrayList<>();
        for (int i = 0; i < exposures.size(); i++) {
            ReadableMap exposure = exposures.getMap(i);
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) exposure.getDouble("exposure"));
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, exposure.getInt("iso"));
            burst.add(builder.build());
        }
        if (mMediaRecorder == null) {
            mSession.captureBurst(burst, null, mHandler);
            return;
        }
        startSession(() -> {
            try {
                mMediaRecorder.start();
                mSession.captureBurst(burst, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                        mMediaRecorder.stop();
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                        startSession(null);
                    }
                }, mHandler);
            } catch (CameraAccessException e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }
}
