/*
 * Plays a looping notification sound on its own thread until released. play starts that thread if
 * none is running. run prepares a MediaPlayer for a fixed file on the notification stream, starts
 * it, and waits on this object until release sets stopRequested and notifies. release then joins
 * the thread and frees the player.
 */
package com.teltario.hardwarestub.dock;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

final class PadNotifyPlayer implements Runnable {
    private int streamType = AudioManager.STREAM_NOTIFICATION;
    private Thread mThread;
    private MediaPlayer mediaPlayer;
    /**
     * Set under this object's monitor by release and checked by run's wait loop.
     */
    private boolean stopRequested;
    public PadNotifyPlayer(Context context) {
    }

    public final void play() {
        if (this.mThread == null) {
            this.mThread = new Thread(this);
            this.mThread.start();
        }
    }

    public final void release() {
        if (this.mThread != null) {
            synchronized (this) {
                // Setting the flag and notifying under the same monitor run waits on means the
                // wake-up cannot slip in between run's check and its wait().
                this.stopRequested = true;
                notifyAll();
            }
            try {
                // Joining first means run has finished with the player before it is released
                // below; an interrupt cuts the wait short.
                this.mThread.join();
            } catch (InterruptedException e) {
            }
            this.mThread = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public final void run() {
        // The player is created on the playing thread and released by release on the caller's
        // thread.
        mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setAudioStreamType(this.streamType);
            mediaPlayer.setDataSource("/system/media/audio/ui/PadNotify.ogg");
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // A setup failure ends the thread without sound; release still frees the player.
            Log.e("PadDockDeadSound", "Error setting up sound: /system/media/audio/ui/PadNotify.ogg", e);
            return;
        }

        while (true) {
            try {
                mediaPlayer.start();
                synchronized (this) {
                    while (!this.stopRequested) {
                        wait();
                    }
                    // Returning leaves the player looping; release stops it by releasing it.
                    return;
                }
            } catch (Exception e) {
                Log.e("PadDockDeadSound", "Error playing sound /system/media/audio/ui/PadNotify.ogg", e);
            }
        }
    }
}
