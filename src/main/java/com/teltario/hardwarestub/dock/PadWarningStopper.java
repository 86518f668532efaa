/*
 * Posted on crashHandler, delayed by showPadWarning and immediately by DialogDismissListener, to
 * stop vibration and sound.
 */
package com.teltario.hardwarestub.dock;

final class PadWarningStopper implements Runnable {
    private PadDockObserver observer;
    PadWarningStopper(PadDockObserver observer) {
        this.observer = observer;
    }
    @Override
    public final void run() {
        this.observer.stopWarning();
    }
}
