/*
 * A callback that receives a progress value for a firmware type.
 */
package com.teltario.hardwarestub.firmware;

public interface ProgressListener {
    public void onProgress(int type, int progress);
}
