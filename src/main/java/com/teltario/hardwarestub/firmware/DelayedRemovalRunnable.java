/*
 * Runnable that removes pending progress messages for one type, keyed as the type shifted left
 * eight bits plus the progress command.
 */
package com.teltario.hardwarestub.firmware;

final class DelayedRemovalRunnable implements Runnable {
    private FirmwareUpdateService service;
    private int type;

    DelayedRemovalRunnable(FirmwareUpdateService service, int type) {
        this.service = service;
        this.type = type;
    }

    @Override
    public final void run() {
        service.uiHandler.removeMessages((this.type << 8) + FirmwareUpdateService.MSG_FW_PROGRESS);
    }
}
