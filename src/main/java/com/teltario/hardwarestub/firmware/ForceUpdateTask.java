/*
 * Polls a progress file every two seconds and passes each reading, capped at 100, to a
 * ProgressListener tagged with the update type. It stops once a reading reaches 100 or stop() is
 * called from another thread.
 */
package com.teltario.hardwarestub.firmware;

import android.os.SystemClock;
import android.text.TextUtils;

import com.teltario.servicescommon.Logger;

public final class ForceUpdateTask implements Runnable {

    private ProgressListener progressCallback;
    private String progressPath;
    private int mType;
    /**
     * Volatile so that a stop() from another thread is seen here; the loop checks it only before
     * each pass, so it may be up to two seconds late.
     */
    private volatile boolean stopped;
    
    ForceUpdateTask(int type, String progressPath, ProgressListener listener) {
        mType = type;
        this.progressPath = progressPath;
        progressCallback = listener;
    }

    @Override
    public final void run() {
        int progress = 0;
        if (TextUtils.isEmpty(progressPath)) {
            Logger.error("FirmwareManager", "No Progress File path set");
            return;
        }
        
        progressCallback.onProgress(mType, 0);
        
        while (!stopped && progress < 100) {
            // The cap means a reading of 150 is reported as 100 and ends the loop after this pass.
            progress = Math.min(FirmwareHelper.readUpdateProgress(progressPath), 100);
            Logger.debug("FirmwareManager", "ForceUpdateRunnable, progress:" + progress);
            progressCallback.onProgress(mType, progress);
            
            // The sleep also runs after the final report, so run() returns about two seconds after
            // 100 is seen.
            SystemClock.sleep(2000);
        }
    
    }

    final void stop() {
        stopped = true;
    }

}
