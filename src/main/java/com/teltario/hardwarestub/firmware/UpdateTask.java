/*
 * Runs one firmware update synchronously on the calling thread, tells the listener when it starts,
 * and then passes FirmwareHelper's integer result to onTaskDone.
 */
package com.teltario.hardwarestub.firmware;

import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.servicescommon.Logger;

public final class UpdateTask implements Runnable {

    FirmwareUpdater updater;
    private UpdateTaskListener listener;
    private boolean forced = false;
    
    UpdateTask(FirmwareUpdater updater, UpdateTaskListener listener, boolean forced) {
        this.updater = updater;
        // forced is also set whenever FirmwareHelper treats the updater's type as a debug type.
        this.forced = (forced || FirmwareHelper.isDebugType(updater.getType()));
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onTaskStarted(updater);
        int ret = FirmwareHelper.runFirmwareUpdate(updater);
        Logger.debug("FirmwareManager", "onTaskDone, ret = " + ret);
        listener.onTaskDone(updater, ret);
    }

}
