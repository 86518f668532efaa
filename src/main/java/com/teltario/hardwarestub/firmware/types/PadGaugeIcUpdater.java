/*
 * Binds type code 8 to its progress file, tool name and feature name; like type 9, its boot
 * message is shown without a percentage.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class PadGaugeIcUpdater extends FirmwareUpdater {
    
    public PadGaugeIcUpdater(Intent params) {
        super(8, params);
    }

    public PadGaugeIcUpdater(String rom) {
        super(8, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/pad_gic_update_progress";
    }

    @Override
    public final String getToolName() {
        return "pad_gic_fw_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.pad_gaugel_ic";
    }

}
