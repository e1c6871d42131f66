package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {}

    /**
     * The "<class>_activity_title" string of the activity at that index of activity_000_classes;
     * "" for an index outside it.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index < 0 || index >= classNames.length) {
            return "";
        }
        int titleRes = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return titleRes != 0 ? context.getString(titleRes) : "";
    }
}
