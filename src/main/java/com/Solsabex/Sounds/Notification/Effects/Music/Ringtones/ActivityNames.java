/*
 * Looks up the manifest label of one of the app's screens from its position in the
 * activity_000_classes array, by turning the array entry into a full component name and asking the
 * package manager for that activity's label.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the screen at index of activity_000_classes (class names relative to
     * the package).
     */
    static String getTitle(Context context, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException before any lookup is
        // made.
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = context.getPackageManager();
        try {
            // Entries are relative to the package, so an entry "Player" in package p becomes the
            // component p.Player.
            return pm.getActivityInfo(new ComponentName(context,
                    context.getPackageName() + "." + className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Every class in the array is a screen of the manifest.
            throw new IllegalStateException(e);
        }
    }
}
