/*
 * Binds type code 0 to a fixed progress file, tool name and system feature name, which
 * FirmwareUpdater turns into paths and commands.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class PadEcUpdater extends FirmwareUpdater {
    
    public PadEcUpdater(Intent params) {
        super(0, params);
    }

    public PadEcUpdater(String rom) {
        super(0, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/pad_update_progress";
    }

    @Override
    public final String getToolName() {
        return "pad_fw_update";
    }

    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.pad_ec";
    }

}
