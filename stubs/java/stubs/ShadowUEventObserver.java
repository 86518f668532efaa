package stubs;

import android.os.UEventObserver;

import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the kernel's uevent socket behind UEventObserver's natives. A run or a test hands
 * uevents to the observer thread with send(); with no event the thread waits instead of spinning.
 */
@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class ShadowUEventObserver {
    private static final SynchronousQueue<String> EVENTS = new SynchronousQueue<>();

    /**
     * Sends one uevent made of KEY=VALUE pairs, each ended by a NUL as the kernel does, and returns
     * once the observer thread has handed it to every matching observer.
     */
    public static void send(String... pairs) throws InterruptedException {
        StringBuilder message = new StringBuilder();
        for (String pair : pairs) {
            message.append(pair).append('\0');
        }
        if (!EVENTS.offer(message.toString(), 5, TimeUnit.SECONDS)
                || !EVENTS.offer("", 5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no uevent observer is waiting");
        }
    }

    /**
     * Drops the observers that earlier runs in this JVM left on the shared uevent thread.
     */
    public static void reset() {
        Object thread = ReflectionHelpers.getStaticField(UEventObserver.class, "sThread");
        if (thread != null) {
            List<?> keysAndObservers = ReflectionHelpers.getField(thread, "mKeysAndObservers");
            synchronized (keysAndObservers) {
                keysAndObservers.clear();
            }
        }
    }

    @Implementation
    protected static void nativeSetup() {
    }

    /**
     * The empty hand-over that send() makes after each event only tells it that the thread is back
     * here, so the event before it has been dispatched.
     */
    @Implementation
    protected static String nativeWaitForNextEvent() {
        try {
            String message;
            do {
                message = EVENTS.take();
            } while (message.isEmpty());
            return message;
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected static void nativeAddMatch(String match) {
    }

    @Implementation
    protected static void nativeRemoveMatch(String match) {
    }
}
