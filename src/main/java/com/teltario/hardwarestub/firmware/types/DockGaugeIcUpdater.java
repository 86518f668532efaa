/*
 * Binds type code 9 to its progress file, tool name and feature name; for this type,
 * PreBootUpdateCallback shows the boot message without a percentage.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class DockGaugeIcUpdater extends FirmwareUpdater {
    
    public DockGaugeIcUpdater(Intent params) {
        super(9, params);
    }

    public DockGaugeIcUpdater(String rom) {
        super(9, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/dock_gic_update_progress";
    }

    @Override
    public final String getToolName() {
        return "dock_gic_fw_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.dock_gaugel_ic";
    }

}
