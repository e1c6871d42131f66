package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

final class ObjectUtils {

    private ObjectUtils() {}

    /**
     * Two nulls are equal; otherwise the first one's equals decides.
     */
    static boolean equal(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
