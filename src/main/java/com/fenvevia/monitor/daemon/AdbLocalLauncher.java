/*
 * Creates daemon threads named AdbLocalLauncher, which the JVM does not wait for when other
 * threads end.
 */
package com.fenvevia.monitor.daemon;

/** Threads for PublisherThreadFactory's other kinds. */
public final class AdbLocalLauncher {
    /** A daemon thread named for the launcher, so it never holds the process up. */
    public static Thread newThread(Runnable r) {
        Thread t = new Thread(r, "AdbLocalLauncher");
        t.setDaemon(true);
        return t;
    }
}
