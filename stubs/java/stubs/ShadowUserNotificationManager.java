package stubs;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Stand-in for the system's per-user notification calls, which Robolectric does not record: a
 * notification posted or cancelled for a user is recorded by its tag and id as notify and cancel do.
 */
@Implements(NotificationManager.class)
public class ShadowUserNotificationManager extends ShadowNotificationManager {

    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        // The user is ignored here, while Android posts the notification for that user only.
        notify(tag, id, notification);
    }

    @Implementation
    protected void cancelAsUser(String tag, int id, UserHandle user) {
        cancel(tag, id);
    }
}
