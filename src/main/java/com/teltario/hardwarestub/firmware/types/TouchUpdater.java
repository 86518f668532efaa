/*
 * Binds type code 3 to its progress file, tool name and feature name; its check command becomes
 * "/system/bin/touch_fw_update -c".
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class TouchUpdater extends FirmwareUpdater {
    
    public TouchUpdater(Intent params) {
        super(3, params);
    }

    public TouchUpdater(String rom) {
        super(3, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/touch_update_progress";
    }

    @Override
    public final String getToolName() {
        return "touch_fw_update";
    }

    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.touch";
    }

}
