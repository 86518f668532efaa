/*
 * Background looper thread whose Handler, made once its looper is ready, becomes the observer's
 * crashHandler for starting and stopping warnings.
 */
package com.teltario.hardwarestub.dock;

import android.os.Handler;
import android.os.HandlerThread;

final class PadCrashThread extends HandlerThread {
    private PadDockObserver observer;
    PadCrashThread(PadDockObserver dockObserver, String name) {
        super(name);
        observer = dockObserver;
    }

    @Override
    protected final void onLooperPrepared() {
        // onLooperPrepared runs on this thread, so the Handler binds to its looper; until then
        // crashHandler stays null.
        this.observer.crashHandler = new Handler();
    }
}
