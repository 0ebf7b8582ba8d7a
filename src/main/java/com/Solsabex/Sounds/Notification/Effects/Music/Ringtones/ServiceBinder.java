/*
 * Lets a bound client reach the local service object without holding it strongly.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service's onBind returns; weak, so a leaked connection keeps no destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected, so every use needs a null check.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
