/*
 * Binds type code 4 to a fixed progress file, update tool name and system feature name; its update
 * command becomes "/system/bin/scalar_fw_update -u".
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class ScalarUpdater extends FirmwareUpdater {
    
    public ScalarUpdater(Intent params) {
        super(4, params);
    }

    public ScalarUpdater(String rom) {
        super(4, rom);
    }
    
    @Override
    public final String getProgressFile() {
        return "/data/scalar_update_progress";
    }

    @Override
    public final String getToolName() {
        return "scalar_fw_update";
    }

    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.scalar";
    }

}
