/*
 * Ends the pad warning when its dialog closes by rescheduling the observer's stop runnable on
 * crashHandler, then clears the observer's dialog reference.
 */
package com.teltario.hardwarestub.dock;

import android.content.DialogInterface;
import android.util.Log;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private PadDockObserver observer;

    DialogDismissListener(PadDockObserver dockObserver) {
        observer = dockObserver;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (PadDockObserver.DEBUG) {
            Log.d(PadDockObserver.TAG, "onDismiss()");
        }
        // Removing before posting leaves one pending stop: the delayed one queued by
        // showPadWarning is dropped and an immediate one takes its place.
        this.observer.crashHandler.removeCallbacks(this.observer.dismissRunnable);
        this.observer.crashHandler.post(this.observer.dismissRunnable);
        this.observer.warningDialog = null;
    }
}
