/*
 * Binds type code 2 to its fixed progress file, update tool name and system feature name;
 * FirmwareUpdater builds the tool path and the check and update commands from these.
 */
package com.teltario.hardwarestub.firmware.types;

import android.content.Intent;

public final class CameraIspUpdater extends FirmwareUpdater {
    
    public CameraIspUpdater(Intent params) {
        super(2, params);
    }

    public CameraIspUpdater(String rom) {
        super(2, rom);
    }

    @Override
    public final String getProgressFile() {
        return "/data/isp_fw_update_progress";
    }

    @Override
    public final String getToolName() {
        return "isp_fw_update";
    }
    
    @Override
    public final String getFeatureName() {
        return "asus.hardware.fw.camera_isp";
    }

}
