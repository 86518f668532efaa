/*
 * Runs on crashHandler to start a pad warning. It clears any running warning, vibrates in a
 * repeating pattern and, on non-user builds, plays the looping notify sound.
 */
package com.teltario.hardwarestub.dock;

import android.content.Context;
import android.os.SystemProperties;
import android.os.Vibrator;

final class PadWarningStarter implements Runnable {
    private PadDockObserver observer;
    PadWarningStarter(PadDockObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        this.observer.stopWarning();
        this.observer.vibrator = (Vibrator)this.observer.mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {0, 600, 3000} with repeat index 0 means no delay, 600 ms on, 3000 ms off,
        // looping from the start until stopWarning cancels it.
        this.observer.vibrator.vibrate(new long[]{0L, 600L, 3000L}, 0);
        String value = SystemProperties.get("ro.build.type", "eng");
        if (!value.equals("user")) {
            this.observer.padSoundPlayer = new PadNotifySound(this.observer.mContext);
            this.observer.padSoundPlayer.play();
        }
    }
}
