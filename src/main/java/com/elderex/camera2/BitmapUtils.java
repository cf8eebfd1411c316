package com.elderex.camera2;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Analyses preview frames: motion between them, and whether the scene stays dark (low light). */
public class BitmapUtils {
    private static final int SAMPLE_SIZE = 32;
    /** Mean difference of a sample's luminance, 0-255, above which the scene is moving. */
    private static final double MOVING_THRESHOLD = 8;
    private static final double DARK_LUMINANCE = 40;
    /** Consecutive dark frames after which the scene is judged low-light. */
    private static final int LOW_LIGHT_FRAMES = 10;

    private int[] mLastSample;
    private boolean mIsMoving;
    private int mDarkFrames;
    private boolean mLowLight;

    public synchronized void addFrame(Bitmap frame) {
        Bitmap scaled = Bitmap.createScaledBitmap(frame, SAMPLE_SIZE, SAMPLE_SIZE, true);
        int[] sample = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        double total = 0;
        double difference = 0;
        for (int i = 0; i < sample.length; i++) {
            int pixel = scaled.getPixel(i % SAMPLE_SIZE, i / SAMPLE_SIZE);
            sample[i] = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
            total += sample[i];
            if (mLastSample != null) {
                difference += Math.abs(sample[i] - mLastSample[i]);
            }
        }
        mIsMoving = mLastSample != null && difference / sample.length > MOVING_THRESHOLD;
        mLastSample = sample;
        mDarkFrames = total / sample.length < DARK_LUMINANCE ? mDarkFrames + 1 : 0;
        if (mDarkFrames >= LOW_LIGHT_FRAMES) {
            mLowLight = true;
        }
    }

    public synchronized boolean getIsMoving() {
        return mIsMoving;
    }

    /** Starts the low-light tracking again; returns whether the scene had been judged low-light. */
    public synchronized boolean resetLowLightProcess() {
        boolean wasLowLight = mLowLight;
        mLowLight = false;
        mDarkFrames = 0;
        return wasLowLight;
    }

    @Override
    public synchronized String toString() {
        return "moving=" + mIsMoving + " darkFrames=" + mDarkFrames + " lowLight=" + mLowLight;
    }
}
