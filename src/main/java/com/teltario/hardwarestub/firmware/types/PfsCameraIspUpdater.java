/*
 * Binds type code 6 to its fixed progress file, update tool name and system feature name, which
 * the shared FirmwareUpdater logic uses for paths and support checks.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class PfsCameraIspUpdater extends FirmwareUpdater {
    
    public PfsCameraIspUpdater(Intent params) {
        super(6, params);
    }

    public PfsCameraIspUpdater(String rom) {
        super(6, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/pfs_camera_isp_update_progress";
    }

    @Override
    public final String getToolName() {
        return "pfs_camera_isp_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.pfs_camera_isp";
    }

}
