package com.teltario.hardwarestub.firmware;

import com.teltario.servicescommon.Logger;

/**
 * Formats updater progress as a localized message and hands it to its manager.
 */
class PreBootUpdateCallback implements ProgressListener {
    final PreBootUpdateManager manager;
    
    PreBootUpdateCallback(PreBootUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onProgress(int type, int progress) {
        Logger.debug("FirmwareManager", "PreBootUpdateCallback onUpdateProgress");
        // Types 8 and 9 (gauge IC updates) show their message without a percentage
        if (type == 8 || type == 9)
        {
        	PreBootUpdateManager.showBootMessage(this.manager.mContext.getString(PreBootUpdateManager.bootMessageIds[type]));
            return;
        }
        // type indexes bootMessageIds, so it must be a valid index there. Progress 40 yields
        // the message followed by " 40%".
        PreBootUpdateManager.showBootMessage(String.format("%s %d%%", this.manager.mContext.getString(PreBootUpdateManager.bootMessageIds[type]), progress));
    }

}
