/*
 * Binds type code 7 to a fixed progress file, update tool name and system feature name; the tool
 * resolves to /system/bin/pfs_pad_ec_update.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class PfsPadEcUpdater extends FirmwareUpdater {
    
    public PfsPadEcUpdater(Intent params) {
        super(7, params);
    }

    public PfsPadEcUpdater(String rom) {
        super(7, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/pfs_pad_ec_update_progress";
    }

    @Override
    public final String getToolName() {
        return "pfs_pad_ec_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.pfs_pad_ec";
    }

}
