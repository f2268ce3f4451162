/*
 * Stands in for the Android runtime in the tests. Each test holds one Host, gets services from it,
 * starts intents through the application, and then calls run() to play out everything they cause.
 * The services map and the startId counter are its own state. The AsyncTask executor and the
 * LocalBroadcastManager singleton it resets are global, so a Host must be built before any
 * listener is registered.
 */
package com.alnerio.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part under Robolectric: it runs the services that the app starts, one instance a
 * class. Each start reaches onStartCommand on the main thread, then an IntentService's worker
 * handles the queued intents, then the local broadcasts are delivered. AsyncTasks run at once.
 */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * A new process: the LocalBroadcastManager of an earlier test is dropped with its receivers.
     */
    Host() {
        // Replaces the AsyncTask executor with Runnable::run, so doInBackground runs inline on the
        // thread that calls execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // Clearing the static mInstance makes the next getInstance build a new manager. If the
            // field is not found, construction fails with IllegalStateException.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) throws Exception {
        Service service = services.get(type);
        if (service == null) {
            // create() runs only onCreate; onStartCommand is called later, by run().
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // Pausing the IntentService worker looper keeps handed-over intents queued until
                // run() idles it, which is what lets a test cancel a download before it starts.
                shadowOf(worker(service)).pause();
            }
            services.put(type, service);
        }
        return (T) service;
    }

    void stop(Class<? extends Service> type) {
        // The type must already have been created through service(); otherwise remove returns null
        // and this throws.
        services.remove(type).onDestroy();
    }

    /**
     * Runs every service started so far, and those that they start in turn.
     */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        List<Intent> started = new ArrayList<>();
        // The loop ends after a pass that found no new started intent. For example, one SAVE
        // intent takes two passes, and the second confirms that nothing else was started.
        do {
            started.clear();
            // All pending starts are collected before any is dispatched, because dispatching can
            // start more services; those are picked up on the next pass.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(intent);
            }
            for (Intent intent : started) {
                // Class.forName on the component name means every started intent must name its
                // class explicitly, as setClass does. startId keeps rising across all services: 1,
                // 2, 3 and so on.
                service((Class<Service>) Class.forName(intent.getComponent().getClassName()))
                        .onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf(worker(service)).idle();
                }
            }
            // The main looper is idled last so that local broadcasts sent from the worker threads
            // are delivered before the pass ends.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!started.isEmpty());
    }

    /**
     * Keeps the local broadcasts of these actions.
     */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT in the filter, an intent that carries that category or no category
        // at all still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is live: the receiver appends to it when the main looper is idled, and callers
        // read and clear the same list.
        return received;
    }

    private static Looper worker(Service service) throws Exception {
        // mServiceLooper is set in IntentService.onCreate, so this is only read after create().
        java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }
}
