/*
 * Sets up the environment the screen tests run in. The constructor clears static state, mounts
 * storage, makes media report a fixed duration, runs AsyncTask work on the calling thread, creates
 * the two long-lived services and registers their binders, then pumps. After any action that
 * starts services, tests call pump(), which alternates idling the main looper with delivering
 * queued start intents through deliver(). All services live in one name-keyed map, so every intent
 * for a class reaches the same instance.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stands in for the system's service handling in tests: binds the screens to real AudioService and
 * AudioCacheService instances and delivers every started intent to its service, as the system
 * would, until nothing is left to do. External storage is mounted; media files play for 60 s.
 */
final class ServiceRig {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    /**
     * Keyed by class name. It starts with the two bound services; other services are added when
     * their first intent arrives.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    ServiceRig() {
        try {
            // Each test starts as a new process would: no cache maps in memory and no receivers
            // left registered by an earlier test's screens and services.
            java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
            java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs each AsyncTask's background work on the calling thread, so a task's work is done
        // when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registers the binder Robolectric hands over when a screen binds with an equal intent.
        // The audio service is bound by its START action intent, and the cache service by a plain
        // component intent.
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent("com.Soldeno.AWholeNewWorldSong.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        services.put(AudioCacheService.class.getName(), cache);
        services.put(AudioService.class.getName(), audio);
        // Delivers anything the two onCreate calls started.
        pump();
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Runs the main looper and hands each started intent to its service until both are idle. A
     * CANCEL action goes first, as a worker service takes it on the main thread ahead of its queue.
     */
    void pump() {
        // Caps pumping at 100 rounds, so services that keep starting each other fail the test
        // instead of hanging it.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<Intent>();
            // Drains the whole queue before delivering anything. Intents started during delivery
            // wait for the next round, after the looper has idled again.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                started.add(intent);
            }
            // An empty queue right after idling means both the looper and the services have
            // nothing left to do.
            if (started.isEmpty()) {
                return;
            }
            for (Intent intent : started) {
                if (isCancel(intent)) {
                    deliver(intent);
                }
            }
            for (Intent intent : started) {
                if (!isCancel(intent)) {
                    deliver(intent);
                }
            }
        }
        throw new IllegalStateException("Services never settle");
    }

    private static boolean isCancel(Intent intent) {
        // Matches the suffix, so a CANCEL action in any package counts.
        return intent.getAction() != null && intent.getAction().endsWith(".CANCEL");
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A cache-service intent with no action can only come from a bind, so it is not delivered.
        if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
            // Robolectric lists a bind among the started services; binding starts nothing.
            return;
        }
        try {
            Service service = services.get(name);
            if (service == null) {
                // A service first seen here is built and created once, then reused for later
                // intents.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            // The two bound services and every cancel go through onStartCommand with startId 1.
            // Other services have onHandleIntent called directly, so their work runs on this
            // thread before deliver returns.
            if (service == audio || service == cache || isCancel(intent)) {
                service.onStartCommand(intent, 0, 1);
            } else {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
