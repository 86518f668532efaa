/*
 * Binds type code 1 to a fixed progress file, update tool name and system feature name, from which
 * FirmwareUpdater derives the tool path under /system/bin.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class DockEcUpdater extends FirmwareUpdater {
    
    public DockEcUpdater(Intent params) {
        super(1, params);
    }

    public DockEcUpdater(String rom) {
        super(1, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/dock_update_progress";
    }

    @Override
    public final String getToolName() {
        return "dock_fw_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.dock_ec";
    }

}
