package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ on every call within the process, such as PendingIntent request codes.
 */
final class UniqueIds {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
