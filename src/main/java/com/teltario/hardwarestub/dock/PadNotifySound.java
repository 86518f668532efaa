/*
 * Wraps one PadNotifyPlayer, created on the first play and dropped on release, so a play after
 * release gets a new player and thread.
 */
package com.teltario.hardwarestub.dock;

import android.content.Context;

final class PadNotifySound {
    private Context mContext;
    private PadNotifyPlayer soundPlayer;
    public PadNotifySound(Context context) {
        mContext = context;
    }

    public final void play() {
        if (this.soundPlayer == null) {
            this.soundPlayer = new PadNotifyPlayer(mContext);
        }
        this.soundPlayer.play();
    }

    public final void release() {
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
            this.soundPlayer = null;
        }
    }

}
