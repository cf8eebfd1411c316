/*
 * Bridges a React Native camera API to the Camera2Capture and Camera2View singletons, which do the
 * camera work. It also exports the mode constants to JavaScript. captureHDR sets up recording,
 * then arms one reused listener with a fresh SaveImageTask and the number of exposures, and starts
 * the burst. The listener gathers ImageReader images until that count is reached. It then passes
 * them to the task, which resizes and writes each one as a JPEG off the main thread. On the main
 * thread the task then resolves the capture promise with photo and video URLs and emits a
 * capturePreviewReady event. The static reactContext set by the constructor supplies the output
 * directory and the event emitter.
 */
package com.elderex.camera2;

import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera2Module extends ReactContextBaseJavaModule {
    private static final String TAG = "Camera2Module";
    /**
     * Orientation codes 0 to 4; these reach JavaScript only through the "Orientation" entry of
     * getConstants.
     */
    public static final int RCT_CAMERA_ORIENTATION_AUTO = 0;
    public static final int RCT_CAMERA_ORIENTATION_LANDSCAPE_LEFT = 1;
    public static final int RCT_CAMERA_ORIENTATION_LANDSCAPE_RIGHT = 2;
    public static final int RCT_CAMERA_ORIENTATION_PORTRAIT = 3;
    public static final int RCT_CAMERA_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 4;
    public static final String REACT_CLASS = "Camera2Module";
    public static final int RCT_CAMERA_CAPTURE_MODE_STILL = 0;
    public static final int RCT_CAMERA_CAPTURE_MODE_VIDEO = 1;
    /**
     * Capture target codes 0 to 3, written in hex and exported under "CaptureTarget".
     */
    public static final int RCT_CAMERA_CAPTURE_TARGET_MEMORY = 0x0;
    public static final int RCT_CAMERA_CAPTURE_TARGET_DISK = 0x1;
    public static final int RCT_CAMERA_CAPTURE_TARGET_CAMERA_ROLL = 0x2;
    public static final int RCT_CAMERA_CAPTURE_TARGET_TEMP = 0x3;
    public static final int RCT_CAMERA_FLASH_MODE_OFF = 0;
    public static final int RCT_CAMERA_FLASH_MODE_ON = 1;
    public static final int RCT_CAMERA_FLASH_MODE_AUTO = 2;
    public static final int RCT_CAMERA_TORCH_MODE_OFF = 0;
    public static final int RCT_CAMERA_TORCH_MODE_ON = 1;
    public static final int RCT_CAMERA_TORCH_MODE_AUTO = 2;
    /**
     * Camera type codes start at 1, so no type uses the value 0.
     */
    public static final int RCT_CAMERA_TYPE_FRONT = 1;
    public static final int RCT_CAMERA_TYPE_BACK = 2;
    public static final int RCT_CAMERA_ASPECT_FILL = 0;
    public static final int RCT_CAMERA_ASPECT_FIT = 1;
    public static final int RCT_CAMERA_ASPECT_STRETCH = 2;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Static, so each new module instance overwrites it; SaveImageTask reads it for the pictures
     * directory and the event emitter.
     */
    private static ReactApplicationContext reactContext;
    /**
     * A single listener per module, reused for every burst, so images and the pending task carry
     * over between captureHDR calls.
     */
    private ElderexCameraListener mImageReaderListener = new ElderexCameraListener();

    public Camera2Module(ReactApplicationContext reactContext) {
        super(reactContext);
        Camera2Module.reactContext = reactContext;
    }

    @Override
    public Map<String, Object> getConstants() {
        // The anonymous HashMap's instance initializer fills the map by calling helper methods
        // declared in that same anonymous class; the outer map and each inner map are wrapped
        // unmodifiable, so JavaScript sees for example FlashMode.auto as 2.
        return Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("Aspect", getAspectConstants());
                put("Type", getTypeConstants());
                put("CaptureQuality", getCaptureQualityConstants());
                put("CaptureMode", getCaptureModeConstants());
                put("CaptureTarget", getCaptureTargetConstants());
                put("Orientation", getOrientationConstants());
                put("FlashMode", getFlashModeConstants());
                put("TorchMode", getTorchModeConstants());
            }

            private Map<String, Object> getAspectConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("stretch", RCT_CAMERA_ASPECT_STRETCH);
                map.put("fit", RCT_CAMERA_ASPECT_FIT);
                map.put("fill", RCT_CAMERA_ASPECT_FILL);
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getTypeConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("front", RCT_CAMERA_TYPE_FRONT);
                map.put("back", RCT_CAMERA_TYPE_BACK);
                return Collections.unmodifiableMap(map);
            }

            // Unlike the other groups, quality values are strings equal to their keys, not
            // integers.
            private Map<String, Object> getCaptureQualityConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("low", "low");
                map.put("medium", "medium");
                map.put("high", "high");
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getCaptureModeConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("still", RCT_CAMERA_CAPTURE_MODE_STILL);
                map.put("video", RCT_CAMERA_CAPTURE_MODE_VIDEO);
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getCaptureTargetConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("memory", RCT_CAMERA_CAPTURE_TARGET_MEMORY);
                map.put("disk", RCT_CAMERA_CAPTURE_TARGET_DISK);
                map.put("cameraRoll", RCT_CAMERA_CAPTURE_TARGET_CAMERA_ROLL);
                map.put("temp", RCT_CAMERA_CAPTURE_TARGET_TEMP);
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getOrientationConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("auto", RCT_CAMERA_ORIENTATION_AUTO);
                map.put("landscapeLeft", RCT_CAMERA_ORIENTATION_LANDSCAPE_LEFT);
                map.put("landscapeRight", RCT_CAMERA_ORIENTATION_LANDSCAPE_RIGHT);
                map.put("portrait", RCT_CAMERA_ORIENTATION_PORTRAIT);
                map.put("portraitUpsideDown", RCT_CAMERA_ORIENTATION_PORTRAIT_UPSIDE_DOWN);
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getFlashModeConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("off", RCT_CAMERA_FLASH_MODE_OFF);
                map.put("on", RCT_CAMERA_FLASH_MODE_ON);
                map.put("auto", RCT_CAMERA_FLASH_MODE_AUTO);
                return Collections.unmodifiableMap(map);
            }

            private Map<String, Object> getTorchModeConstants() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("off", RCT_CAMERA_TORCH_MODE_OFF);
                map.put("on", RCT_CAMERA_TORCH_MODE_ON);
                map.put("auto", RCT_CAMERA_TORCH_MODE_AUTO);
                return Collections.unmodifiableMap(map);
            }
        });
    }

    @ReactMethod
    public void captureHDR(ReadableMap options, Promise promise) {
        // Any exception thrown while reading options or starting the capture rejects the promise
        // instead of escaping to the bridge.
        try {
            Log.v(TAG, "CaptureHDR");

            if (options.hasKey("exposures")) {
                // Must run before the task is built, because the SaveImageTask constructor reads
                // getVideoPath and stores that path for this capture.
                Camera2Capture.getInstance().setUpRecordingEnvironment(options.getString("internalId"), options.getString("motionEnabled"));
                SaveImageTask task = new SaveImageTask(options.getString("internalId"), promise, Camera2Capture.getInstance().getVideoPath());
                // Arming the task first rejects any still-pending earlier burst and closes its
                // images before the new expected count applies; the listener must be fully set
                // before capture starts delivering images.
                mImageReaderListener.setOnCompleteTask(task);
                // The burst completes when this many images arrive; three exposures means the
                // third image starts the save.
                mImageReaderListener.setExpectingImages(options.getArray("exposures").size());
                mImageReaderListener.setInternalId(options.getString("internalId"));
                Camera2Capture.getInstance().captureHDR(options.getArray("exposures"), mImageReaderListener);
            } else {
                promise.reject(new Exception("Need exposures"));
            }
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void pausePreview(final Promise promise) {
        // Pause, resume, lock and unlock hand the promise straight to Camera2Capture, which is
        // left to settle it.
        Camera2Capture.getInstance().pausePreview(promise);
    }

    @ReactMethod
    public void resumePreview(final Promise promise) {
        Camera2Capture.getInstance().resumePreview(promise);
    }

    @ReactMethod
    public void lockCamera(final Promise promise) {
        Camera2Capture.getInstance().lockCamera(promise);
    }

    @ReactMethod
    public void unlockCamera(final Promise promise) {
        Camera2Capture.getInstance().unlockCamera(promise);
    }

    @ReactMethod
    public void getExposureBoundaries(Promise promise) {
        // The value is resolved whether the readiness future finished normally or with an error;
        // the error argument is not inspected.
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2Capture.getInstance().getExposureTimeBoundaries());
        });
    }

    @ReactMethod
    public void getISOBoundaries(Promise promise) {
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2Capture.getInstance().getISOBoundaries());
        });
    }

    @ReactMethod
    public void getFNumber(Promise promise) {
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2Capture.getInstance().getFNumber());
        });
    }

    @ReactMethod
    public void getBrightness(Promise promise) {
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            // Brightness, ISO and exposure are read from the mPreviewInfo map as it stands once
            // the camera is ready.
            promise.resolve(Camera2Capture.getInstance().mPreviewInfo.get("brightness"));
        });
    }

    @ReactMethod
    public void getIsMoving(Promise promise) {
        // Waits on Camera2View's readiness future, not Camera2Capture's, since the motion flag
        // comes from the view's bitmapUtils.
        Camera2View.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2View.getInstance().bitmapUtils.getIsMoving());
        });
    }

    @ReactMethod
    public void getISO(Promise promise) {
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2Capture.getInstance().mPreviewInfo.get("iso"));
        });
    }

    @ReactMethod
    public void getExposure(Promise promise) {
        Camera2Capture.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
            promise.resolve(Camera2Capture.getInstance().mPreviewInfo.get("exposure"));
        });
    }

    @ReactMethod
    public void getDebugInformation(Promise promise) {
        // Checked before subscribing, so a missing view rejects at once instead of failing inside
        // the callback.
        if (Camera2View.getInstance() != null) {
            Camera2View.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
                promise.resolve(Camera2View.getInstance().bitmapUtils.toString());
            });
        } else {
            promise.reject(new Exception("No camera view"));
        }
    }

    @ReactMethod
    public void resetLowLightProcess(Promise promise) {
        if (Camera2View.getInstance() != null) {
            Camera2View.getInstance().cameraReadyFuture.whenComplete((success, error) -> {
                promise.resolve(Camera2View.getInstance().bitmapUtils.resetLowLightProcess());
            });
        } else {
            promise.reject(new Exception("No camera view"));
        }
    }

    @ReactMethod
    public void getCameraIds(Promise promise) {
        // Resolved synchronously, without waiting for any readiness future.
        promise.resolve(Camera2View.getCameraIds(reactContext));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Images stay open from acquisition until SaveImageTask copies and closes them, or until
     * setOnCompleteTask closes leftovers.
     */
    public class ElderexCameraListener implements ImageReader.OnImageAvailableListener {

        List<Image> mImages = new ArrayList<>();
        /**
         * At 0 the burst never completes, since the list holds at least one image when the size
         * check runs.
         */
        int mExpectingImages = 0;
        String mInternalId;
        AsyncTask mTask;

        public ElderexCameraListener () {
        }

        public void setExpectingImages(int n) {
            mExpectingImages = n;
        }

        public void setInternalId(String id) {
            mInternalId = id;
        }

        public void setOnCompleteTask(AsyncTask task) {
            // An unfinished burst is rejected and its images dropped.
            if (mTask != null && mTask.getStatus() == AsyncTask.Status.PENDING) {
                ((SaveImageTask) mTask).mPromise.reject(new Exception("Burst incomplete"));
            }
            // Closing returns each buffer to the ImageReader, whose acquireNextImage fails once
            // all of its maxImages are held open.
            for (Image image : mImages) {
                image.close();
            }
            mImages.clear();
            // A task that has already executed is no longer PENDING, so a later replacement leaves
            // its promise alone.
            mTask = task;
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireNextImage();
            // The image is kept open here; copying its data is deferred to the background task.
            mImages.add(image);

            // Completion needs exact equality with the expected count.
            if (mImages.size() == mExpectingImages) {
                Log.v(TAG, "Capture burst completed");
                onBurstCaptureComplete();
            }
        }

        /**
         * toArray hands the task its own array of references, so clearing the list afterwards
         * leaves the task's images intact; an AsyncTask runs only once, so each burst needs a new
         * task.
         */
        public void onBurstCaptureComplete() {
            // Start saving images
            mTask.execute(mImages.toArray(new Image[mImages.size()]));
            // Clear the array for new images
            mImages.clear();
        }
    }

    /**
     * Takes the burst's images as varargs, writes each to disk in doInBackground, and returns the
     * URL of the middle image for the preview event.
     */
    private class SaveImageTask extends AsyncTask<Image, Void, String> {

        /**
         * Passed to ImageUtil.resizeSource as the target size for every image.
         */
        final int mDesiredOutputSize = 1054*2;
        WritableNativeArray mImgSources = new WritableNativeArray();
        WritableNativeArray mVideosSources = new WritableNativeArray();
        WritableNativeMap mAllSources = new WritableNativeMap();
        Promise mPromise;
        String mInternalId;
        /**
         * Holds the last IOException from any save; the remaining images are still written, but
         * one failure rejects the whole burst.
         */
        IOException mError;

        /**
         * videoPath must be non-null since equals is called on it; an empty path leaves the videos
         * array empty.
         */
        public SaveImageTask(String internalId, Promise promise, String videoPath) {
            mPromise = promise;
            mInternalId = internalId;

            if (!videoPath.equals("")) {
                mVideosSources.pushString(videoPath);
            }
        }

        /**
         * Returns the file URI as a string, or an empty string when writing throws.
         */
        protected String saveImageToDisk(byte[] data, byte[] sourceData) {
            FileOutputStream output = null;
            String url = "";
            try {
                // The timestamp runs from year down to milliseconds and forms the file name.
                String imageFileDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
                // The app-specific external pictures directory from the Android Context.
                File file = new File(reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_" + imageFileDate + ".jpg");
                output = new FileOutputStream(file);
                output.write(data);

                //  Copy EXIF metadata from the source data to the resized image's file
                if (data.length != sourceData.length) {
                    // A length difference is taken to mean resizing produced new bytes without
                    // EXIF, so metadata is copied from the original capture.
                    ImageUtil.copyExif(sourceData, file);
                }

                // If writing fails, an empty string is returned and the capture is rejected.
                url =  Uri.fromFile(file).toString();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                mError = e;
            } finally {
                // output stays null when the FileOutputStream constructor throws, so only an
                // opened stream is closed.
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return url;
        }

        @Override
        protected String doInBackground(Image... params) {
            Log.v(TAG, "Nb images: " + params.length);
            // Integer division picks the middle: 3 images give index 1, 4 give index 2; with no
            // images the loop never runs and the preview URL stays empty.
            int middleIndex = params.length / 2;
            int counter = 0;
            String previewUrl = "";

            for(Image image : params) {
                counter++;
                Log.v(TAG, "Saving image no." + counter);
                // The whole first plane is copied, with the buffer's capacity as the length.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] imageBytes = new byte[buffer.capacity()];
                buffer.get(imageBytes);
                // Closed right after copying so the reader gets its buffer back before the slower
                // resize and write.
                image.close();

                //  Resize the image
                byte[] outData = ImageUtil.resizeSource(imageBytes, mDesiredOutputSize);
                
                // The unresized bytes go along so saveImageToDisk can compare lengths and copy
                // EXIF.
                String url = saveImageToDisk(outData, imageBytes);

                // Empty URLs from failed saves are pushed too, so the photos array keeps one entry
                // per image in capture order.
                mImgSources.pushString(url);

                // counter is 1-based, middleIndex is 0-based
                if (counter - 1 == middleIndex) {
                    Log.v(TAG, "PREVIEW URL: " + url );
                    previewUrl = url;
                }
            }

            return previewUrl;
        }

        /**
         * Runs on the main thread after every image has been processed.
         */
        @Override
        protected void onPostExecute(String previewURL) {
            Log.v(TAG, mImgSources+"");

            mAllSources.putArray("photos", mImgSources);
            mAllSources.putArray("videos", mVideosSources);
            //  Called only after all images have been saved
            if (mError != null) {
                mPromise.reject(mError);
                return;
            }
            // The preview event below is emitted only when the burst resolves, never after a
            // rejection.
            mPromise.resolve(mAllSources);

            WritableMap preview = new WritableNativeMap();
            preview.putString("internalId", mInternalId);
            preview.putString("previewUrl", previewURL);
            // JavaScript receives the capture's internalId with the middle image's URL under the
            // event name capturePreviewReady.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("capturePreviewReady", preview);
        }
    }
}
