package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code on every call, so that no two PendingIntents of the app are taken for one.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return last.incrementAndGet();
    }
}
