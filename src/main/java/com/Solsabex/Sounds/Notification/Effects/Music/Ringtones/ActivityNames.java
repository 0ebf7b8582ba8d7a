package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as named in the activity_000_classes array.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the screen at index of activity_000_classes (class names relative to
     * the package); the app's label when the index is out of range or the screen is unknown.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length)) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
