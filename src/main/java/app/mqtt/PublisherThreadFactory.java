/*
 * Builds threads for the publisher's executor: kind 0 yields a daemon thread named "mqtt-pub", so
 * it never keeps the process alive, and any other kind delegates thread creation to
 * AdbLocalLauncher.
 */
package app.mqtt;

import com.fenvevia.monitor.daemon.AdbLocalLauncher;

import java.util.concurrent.ThreadFactory;

/** Tipo 0: thread daemon "mqtt-pub"; os demais tipos delegam ao AdbLocalLauncher. */
public final class PublisherThreadFactory implements ThreadFactory {
    public final int kind;
    public PublisherThreadFactory(int k) { kind = k; }
    @Override public Thread newThread(Runnable r) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "mqtt-pub");
                t.setDaemon(true);
                return t;
            }
            default: return AdbLocalLauncher.newThread(r);
        }
    }
}
