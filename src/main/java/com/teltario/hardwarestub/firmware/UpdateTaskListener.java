/*
 * Callbacks from UpdateTask: onTaskStarted comes before the update runs, and onTaskDone comes
 * afterwards with its integer result.
 */
package com.teltario.hardwarestub.firmware;

import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;

public interface UpdateTaskListener {
    public abstract void onTaskStarted(FirmwareUpdater updater);
    public abstract void onTaskDone(FirmwareUpdater updater, int result);
}
