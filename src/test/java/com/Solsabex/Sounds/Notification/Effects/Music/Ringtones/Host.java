/*
 * Stands in for the device around the app, so tests can drive the real services end to end. The
 * constructor clears static state and runs AsyncTasks inline. It also gives the shadow player
 * every bundled track and registers each service's binder for bindService. Services live in a map
 * keyed by class, built on first use and reused until destroy. Started services run only inside
 * pump and pumpFor, which drain the main looper, queued startService intents and other loopers
 * until a round finds nothing.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out, for the start and the tests: one instance of each
 * service, which gets the intents the app starts and is handed to its bindService calls; AsyncTasks
 * run inline; the device's decoder knows the bundled sounds (ShadowMediaPlayer stands in for it).
 */
final class Host {
    /** Length of each bundled tone, as the decoder reports it. */
    static final int TONE_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so binds and starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents registered for binding, kept so start() can skip them when Robolectric lists them
     * among the starts.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host() {
        // One process a test: the support library's broadcast manager and the app's static
        // slots start empty, as in a newly started app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio522787_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Set before the services are built below, so AsyncTasks they run from here on finish
        // inline.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The shadow player plays only sources that were given media info; each bundled file gets
        // TONE_MILLIS of length and no preparation delay.
        for (String file : app.getResources().getStringArray(R.array.Audio522787_track_files)) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd),
                        new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
            } catch (IOException e) {
                // A bundled file that cannot be opened fails the test at setup.
                throw new IllegalStateException(e);
            }
        }
        connect(AudioService.class);
        connect(AudioCacheService.class);
    }

    /** Adds the local broadcasts of the given actions to into, as they arrive. */
    void record(final List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter rejects any category it lacks; this lets broadcasts that carry the
        // default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; it lasts until the next Host drops the manager. sendBroadcast
        // delivers only when the main looper runs, so read into after pump.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls).get());
    }

    /** Destroys a service; the next bind or start gets a new instance. */
    void destroy(Class<? extends Service> cls) {
        // connect builds the replacement at once, because its binder must be registered before the
        // next bindService.
        ServiceController<? extends Service> c = services.remove(cls);
        if (c != null) {
            c.destroy();
        }
        connect(cls);
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return c;
    }

    /** bindService calls for the service get its binder (AudioService also for any other intent). */
    private void connect(Class<? extends Service> cls) {
        ComponentName name = new ComponentName(app, cls);
        Intent intent = new Intent(app, cls);
        if (cls == AudioService.class) {
            intent.setAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START");
            shadowOf(app).setComponentNameAndServiceForBindService(name,
                    controller(cls).get().onBind(intent));
        }
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                controller(cls).get().onBind(intent));
    }

    /** Runs what is due: main looper tasks, started services and their worker threads. */
    void pump() {
        for (int round = 0; round < 200; round++) {
            // A main looper that had work makes the round busy, so another round catches what that
            // work posted or started.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                start(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            // An idle round ends the pump; after 200 busy rounds it returns anyway.
            if (!busy) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper, running what the services start meanwhile. */
    void pumpFor(long millis) {
        // Time moves in 100 ms steps with a full pump after each, so a timer set in one step fires
        // in a later one. millis rounds up to the step: 250 runs t = 0, 100, 200, which is three
        // steps and 300 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pump();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Robolectric lists bindService intents among the started ones: those are no starts.
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, component and categories, not extras.
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            // onStartCommand gets this intent with flags 0; startId is pre-incremented, so ids
            // start at 1.
            controller(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
