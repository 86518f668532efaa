/*
 * Checks that the boot-completed broadcast ends with DockManagerService started. The broadcast
 * reaches the receivers the manifest declares, the main looper runs them, and every recorded
 * service start is collected so the assertion can look for the dock service among them.
 */
package com.teltario.hardwarestub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.teltario.hardwarestub.dock.DockManagerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootCompletedStartsTheDockService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper, so no receiver has run until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        List<ComponentName> started = new ArrayList<>();
        // getNextStartedService removes one recorded start per call and returns null once none are
        // left, so the loop collects every start whatever its order. The list doubles as the
        // failure message and shows what did start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent());
        }
        assertTrue(started.toString(),
                started.contains(new ComponentName(app, DockManagerService.class)));
    }
}
