package com.teltario.hardwarestub.firmware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Handles messages on the service's worker looper
final class ServiceLooperHandler extends Handler {
    private FirmwareUpdateService service;

    ServiceLooperHandler(FirmwareUpdateService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        // what 1 checks the int[] of types in obj; 3 starts the next queued task; other values get
        // the default Handler handling.
        switch (msg.what) {
        case FirmwareUpdateService.MSG_CONFIRM_UPDATE:
            FirmwareUpdateService.handleCheckFirmware(service, (int[]) msg.obj);
            break;

        case FirmwareUpdateService.MSG_START_UPDATE:
            FirmwareUpdateService.startNextTask(service);
            break;

        default:
            super.handleMessage(msg);
        }
    }
}
