/*
 * Replaces ShadowActivity's showDialog(int, Bundle) and removeDialog with calls that go straight
 * to Activity's own code, so the framework's managed-dialog bookkeeping runs in tests.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog keeps its own map: it prepares a dialog only when it creates it,
 * removeDialog leaves it on screen and nothing is saved for recreation. A device's managed
 * dialogs do all three; this puts them back, for every test (robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
