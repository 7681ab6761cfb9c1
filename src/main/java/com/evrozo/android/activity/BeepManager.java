/*
 * Gives a short beep and a vibration on success. updatePrefs creates the tone generator and close
 * frees it; between those calls, playing without a generator only vibrates. The methods are
 * synchronized so they can share the generator across threads.
 */
package com.evrozo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * 识别成功时的提示音和振动。
 */
public class BeepManager {

    /**
     * Beep length in milliseconds, passed to startTone.
     */
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 准备提示音（相机打开时调用）
     */
    public synchronized void updatePrefs() {
        // Repeated calls reuse the existing generator instead of creating another.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void playBeepSoundAndVibrate() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service the vibration is skipped.
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    /**
     * 释放提示音（相机关闭时调用）
     */
    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Clearing the field lets the next updatePrefs create a fresh generator.
            toneGenerator = null;
        }
    }
}
