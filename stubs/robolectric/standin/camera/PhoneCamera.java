/*
 * Stand-in for the phone's camera (a device) under Robolectric: plugIn() adds it, the shadows run it.
 * A request on an ImageReader gets a JPEG as bright as exposure x ISO make the scene, both in its
 * EXIF; other targets are the display (the latest TextureView).
 */
package standin.camera;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneCamera {
    /** The scene's luminance (0-255) in a frame taken at 1/100 s and ISO 100. */
    public static volatile int sceneLight = 120;
    public static CaptureRequest repeatingRequest;
    private static final float APERTURE = 1.8f;
    private static final Map<Surface, ImageReader> READERS = new WeakHashMap<>();
    private static Display display;

    /** Plugs in back camera "0" and front camera "1". */
    public static void plugIn(Context context) {
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics(new Size(3264, 2448)));
        manager.addCamera("1", characteristics(new Size(1600, 1200)));
    }

    private static CameraCharacteristics characteristics(Size jpegSize) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        shadow.set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(LENS_INFO_AVAILABLE_APERTURES, new float[] {APERTURE});
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, jpegSize).build());
        return characteristics;
    }

    private static Bitmap frame(int width, int height, long exposure, int iso) {
        int level = (int) Math.min(255, sceneLight * (exposure / 1e7) * (iso / 100.0));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(level, level, level));
        return frame;
    }

    private static byte[] jpeg(int width, int height, long exposure, int iso) throws Exception {
        File file = File.createTempFile("still", ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame(width, height, exposure, iso).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, Double.toString(exposure / 1e9));
            exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, Integer.toString(iso));
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** Takes requests on the callback's handler, the repeating one every 50 ms; the latest session to repeat replaces others. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private static Session active;
        @RealObject private CameraCaptureSession session;
        private Runnable repeating;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            if (active != null) {
                active.repeating = null;
            }
            active = this;
            repeatingRequest = request;
            repeating = new Runnable() {
                @Override
                public void run() {
                    if (repeating == this) {
                        take(request, callback);
                        handler.postDelayed(this, 50);
                    }
                }
            };
            handler.post(repeating);
            // Always 0 here, whereas the platform returns a new capture sequence id for each call.
            return 0;
        }

        @Implementation protected void stopRepeating() { repeating = null; }

        @Implementation
        protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            handler.post(() -> {
                for (CaptureRequest request : requests) {
                    take(request, callback);
                }
                if (callback != null) {
                    // Reports sequence 0 and the request count as the last frame number, whereas
                    // the platform passes the real sequence id and the last frame's number.
                    callback.onCaptureSequenceCompleted(session, 0, requests.size());
                }
            });
            return 0;
        }

        private void take(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
            boolean manual = Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AE_MODE));
            long exposure = manual ? request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) : 10_000_000L;
            int iso = manual ? request.get(CaptureRequest.SENSOR_SENSITIVITY) : 100;
            boolean shown = false;
            for (Surface surface : request.getTargets()) {
                ImageReader reader = READERS.get(surface);
                if (reader != null) {
                    try {
                        ((Reader) Shadow.extract(reader)).deliver(jpeg(reader.getWidth(), reader.getHeight(), exposure, iso));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                } else if (!shown && display != null) {
                    display.show(frame(320, 240, exposure, iso));
                    shown = true;
                }
            }
            if (callback != null) {
                // Only onCaptureCompleted is called, with just exposure, ISO and aperture set; the
                // platform first calls onCaptureStarted and fills many more result keys.
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                        .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                        .set(CaptureResult.LENS_APERTURE, APERTURE).build());
            }
        }
    }

    /** An ImageReader of the JPEGs the session delivers, in place of the native one. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class Reader {
        @RealObject private ImageReader reader;
        private final Queue<Image> images = new ConcurrentLinkedQueue<>();

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = new Surface();
            READERS.put(surface, reader);
            return surface;
        }

        /**
         * There is no maxImages limit here, whereas the platform's reader throws
         * IllegalStateException once maxImages images are acquired and not closed.
         */
        @Implementation protected Image acquireNextImage() { return images.poll(); }

        void deliver(byte[] jpeg) {
            long timestamp = System.nanoTime();
            images.add(new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return reader.getWidth(); }
                @Override public int getHeight() { return reader.getHeight(); }
                @Override public long getTimestamp() { return timestamp; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() {
                    return new Plane[] {new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
                    }};
                }
                // Frees nothing; the platform's Image releases its buffer, and any later call on
                // it throws IllegalStateException.
                @Override public void close() { }
            });
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }
    }

    /** The display: the latest TextureView attached gets its surface and the preview frames. */
    @Implements(value = TextureView.class, isInAndroidSdk = false)
    public static class Display extends ShadowTextureView {
        @RealObject private TextureView view;
        private SurfaceTexture texture;
        private Bitmap bitmap;

        @Implementation
        protected void onAttachedToWindow() {
            texture = new SurfaceTexture(0);
            display = this;
            // Calls onSurfaceTextureAvailable as soon as the view is attached, whereas the
            // platform does so when the view first draws and creates its texture.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }

        /**
         * Returns the same Bitmap object each time, or null before the first frame; the platform's
         * getBitmap copies the content into a new Bitmap on every call.
         */
        @Implementation protected Bitmap getBitmap() { return bitmap; }

        void show(Bitmap frame) {
            bitmap = frame;
            view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        }
    }
}
