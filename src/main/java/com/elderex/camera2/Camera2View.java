/*
 * A TextureView that opens the shared Camera2Capture on its SurfaceTexture once that exists. It
 * then hands every drawn preview frame, copied out as a Bitmap, to its own BitmapUtils for motion
 * and low-light tracking.
 */
package com.elderex.camera2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.TextureView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.concurrent.CompletableFuture;

/** The preview: the camera opens on its surface, and each frame drawn goes to bitmapUtils. */
public class Camera2View extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Camera2View";
    private static Camera2View ourInstance;

    /**
     * Starts as the capture singleton's current future and is swapped for the one openCamera
     * returns when the surface becomes available.
     */
    public CompletableFuture<Boolean> cameraReadyFuture = Camera2Capture.getInstance().cameraReadyFuture;
    public BitmapUtils bitmapUtils = new BitmapUtils();

    public Camera2View(Context context) {
        super(context);
        ourInstance = this;
        setSurfaceTextureListener(this);
    }

    /** The latest view made. */
    public static Camera2View getInstance() {
        return ourInstance;
    }

    public static WritableArray getCameraIds(ReactApplicationContext context) {
        WritableArray ids = new WritableNativeArray();
        try {
            for (String id : ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()) {
                ids.pushString(id);
            }
        } catch (CameraAccessException e) {
            // On an access error, the failure is logged and the ids gathered so far are returned.
            Log.e(TAG, e.getMessage());
        }
        return ids;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        cameraReadyFuture = Camera2Capture.getInstance().openCamera(getContext(), surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the SurfaceTexture be released once this callback returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs on the UI thread for each new frame; getBitmap copies the frame at the view's size,
        // and addFrame then shrinks it to 32×32.
        bitmapUtils.addFrame(getBitmap());
    }
}
