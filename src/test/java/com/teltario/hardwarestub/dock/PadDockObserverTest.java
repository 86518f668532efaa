/*
 * Tests the uevent side of DockManagerService. The service is created with the pad feature on, and
 * ShadowUEventObserver feeds it uevent lines for the pfs_pad_ec and pad_notify switch paths.
 * Results are read back as the sticky PADDOCK_EVENT broadcast, the warning AlertDialog, the shadow
 * Vibrator and ShadowMediaPlayer.
 */
package com.teltario.hardwarestub.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.teltario.hardwarestub.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import stubs.ShadowUEventObserver;

@RunWith(RobolectricTestRunner.class)
public class PadDockObserverTest {
    private static final String PAD_EC = "DEVPATH=/devices/virtual/switch/pfs_pad_ec";
    private static final String PAD_NOTIFY = "DEVPATH=/devices/virtual/switch/pad_notify";
    private static final IntentFilter PADDOCK_EVENT =
            new IntentFilter("android.intent.action.PADDOCK_EVENT");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears ShadowUEventObserver's static state, so nothing from one test's service lingers into
     * the next test.
     */
    @After
    public void dropObservers() {
        ShadowUEventObserver.reset();
    }

    /**
     * The provisioned setting is written before create(), so the service sees it from the start.
     * Only create() runs, with no start command, so whatever observes uevents must be set up in
     * onCreate.
     */
    private void start(boolean provisioned) throws InterruptedException {
        Settings.Secure.putInt(app.getContentResolver(), "device_provisioned", provisioned ? 1 : 0);
        shadowOf(app.getPackageManager()).setSystemFeature(DockManagerServiceTest.PAD_EC, true);
        Robolectric.buildService(DockManagerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles every looper Robolectric tracks, once each, so work posted to loopers other than the
     * main one also runs.
     */
    private static void runLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void padEcUeventSendsTheStickyPadDockEvent() throws Exception {
        start(true);
        ShadowUEventObserver.send(PAD_EC, "SWITCH_STATE=1");
        // A repeat of the state, while the broadcast is still queued, keeps it.
        ShadowUEventObserver.send(PAD_EC, "SWITCH_STATE=1");
        shadowOf(Looper.getMainLooper()).idle();

        // Registering a null receiver returns the current sticky intent without registering
        // anything.
        Intent sticky = app.registerReceiver(null, PADDOCK_EVENT);
        // The default -1 makes a missing extra fail, rather than look like state 0.
        assertEquals(1, sticky.getIntExtra("android.intent.extra.PADDOCK_STATE", -1));
    }

    @Test
    public void nothingIsSentWhileTheDeviceIsNotProvisioned() throws Exception {
        start(false);
        ShadowUEventObserver.send(PAD_EC, "SWITCH_STATE=1");
        shadowOf(Looper.getMainLooper()).idle();

        // No sticky PADDOCK_EVENT exists, so the uevent sent while unprovisioned broadcast
        // nothing.
        assertNull(app.registerReceiver(null, PADDOCK_EVENT));
    }

    @Test
    public void padWarningVibratesAndSoundsUntilTheDialogIsDismissed() throws Exception {
        // Runs as a userdebug build; the expected message below then ends with the switch state in
        // brackets.
        ShadowSystemProperties.override("ro.build.type", "userdebug");
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. Here the
        // info is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/media/audio/ui/PadNotify.ogg"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The create listener and this test's polling loop may run on different threads, so the
        // list must tolerate concurrent adds and reads.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start(true);

        ShadowUEventObserver.send(PAD_NOTIFY, "SWITCH_STATE=3");
        shadowOf(Looper.getMainLooper()).idle();
        runLoopers();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pad_warning_message) + "[3]",
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The pattern starts at once, vibrates for 600 ms, then pauses for 3000 ms.
        assertArrayEquals(new long[] {0, 600, 3000}, shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The sound starts asynchronously, so the test polls for up to five seconds until the
        // first player reaches STARTED.
        long deadline = System.currentTimeMillis() + 5000;
        while (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED) {
            assertTrue("the sound never started", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        runLoopers();
        assertFalse(shadowOf(vibrator).isVibrating());
        // Dismissing the dialog stops the vibration and releases the player, which puts it in the
        // END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
