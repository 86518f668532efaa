package com.teltario.hardwarestub.firmware;

import android.os.Handler;
import android.os.Message;

import com.teltario.hardwarestub.firmware.types.FirmwareUpdater;
import com.teltario.servicescommon.Logger;

// Handles UI messages for FirmwareUpdateService; the low byte of "what" is the command
final class ServiceMessageHandler extends Handler {
    private FirmwareUpdateService service;

    ServiceMessageHandler(FirmwareUpdateService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Bits above the low byte carry the type. For example, what 0x304 is command 4 for type 3,
        // matching (type << 8) + MSG_FW_PROGRESS in DelayedRemovalRunnable.
        int what = msg.what & 0xFF;
        Logger.debug("FirmwareManager", "handleMessage for " + what);
        // Commands not listed are ignored.
        switch (what) {
        case FirmwareUpdateService.MSG_FW_PROGRESS:
            FirmwareUpdateService.showUpdateProgress(service, msg.arg1, (String) msg.obj);
            break;

        case FirmwareUpdateService.MSG_PROMPT_UPDATE:
            FirmwareUpdateService.handleConfirmUpdate(service, (FirmwareUpdater) msg.obj);
            break;

        case FirmwareUpdateService.MSG_FINISHED_UPDATE:
            FirmwareUpdateService.handleConfirmFailed(service, (FirmwareUpdater) msg.obj);
            break;

        case FirmwareUpdateService.MSG_REMOVE_TYPE:
            FirmwareUpdateService.stopIfIdle(service);
            break;
        }
    }
}
