/*
 * Hands out integers from one process-wide atomic counter, so callers on any thread never get the
 * same value twice.
 */
package com.Soldeno.AWholeNewWorldSong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification ids and PendingIntent request codes, each one new.
 */
public final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
