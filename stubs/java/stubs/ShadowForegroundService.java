package stubs;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the device's startForeground: like the device, it takes a null notification and
 * then shows none, where Robolectric's own shadow throws.
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {

    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (notification != null) {
            super.startForeground(id, notification);
        }
    }
}
