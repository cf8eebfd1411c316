/*
 * Decodes each JPEG handed to setData on the caller's thread and keeps the newest bitmap for
 * onDraw to stretch over the view. It also averages the luminance of a 32×32 downscale and
 * publishes it through PropertyChangeSupport.
 */
package com.elderex.trigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Shows each JPEG frame given to setData() and reports its mean luminance (0-255) as "luminance". */
public class MjpegView extends View {
    private static final int SAMPLE_SIZE = 32;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Written by setData's thread and read by onDraw on the UI thread, hence volatile.
     */
    private volatile Bitmap mFrame;

    public MjpegView(Context context) {
        super(context);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(prop, l);
    }

    /** Called from the trigger thread with each preview frame. */
    public void setData(byte[] jpeg) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Bytes that don't decode are dropped, with no redraw and no event.
        if (frame == null) {
            return;
        }
        mFrame = frame;
        postInvalidate();
        Bitmap sample = Bitmap.createScaledBitmap(frame, SAMPLE_SIZE, SAMPLE_SIZE, true);
        long total = 0;
        for (int i = 0; i < SAMPLE_SIZE * SAMPLE_SIZE; i++) {
            int pixel = sample.getPixel(i % SAMPLE_SIZE, i / SAMPLE_SIZE);
            // Weights are in thousandths; for example, RGB (200, 100, 50) gives (59,800 + 58,700 +
            // 5,700) / 1000 = 124.
            total += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        }
        // With a null old value, listeners are notified on every frame, even when the luminance
        // hasn't changed.
        pcs.firePropertyChange("luminance", null, (int) (total / (SAMPLE_SIZE * SAMPLE_SIZE)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
