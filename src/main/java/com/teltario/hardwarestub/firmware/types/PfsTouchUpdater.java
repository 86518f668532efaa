/*
 * Binds type code 5 to its fixed progress file, update tool name and system feature name, which
 * FirmwareUpdater uses for commands and support checks.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class PfsTouchUpdater extends FirmwareUpdater {
    
    public PfsTouchUpdater(Intent params) {
        super(5, params);
    }

    public PfsTouchUpdater(String rom) {
        super(5, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/pfs_touch_update_progress";
    }

    @Override
    public final String getToolName() {
        return "pfs_touch_update";
    }

    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.pfs_touch";
    }

}
