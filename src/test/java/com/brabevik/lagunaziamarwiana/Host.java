package com.brabevik.lagunaziamarwiana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: each started intent goes to the running instance
 * of its service, AudioCacheService is bound through its LocalBinder, and the main looper runs.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * Each test is a new process: statics left by an earlier test's components are cleared.
     */
    Host() throws ReflectiveOperationException {
        // Only non-final statics are nulled. A primitive static here would make set(null, null)
        // throw.
        for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * The running instance of a service, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Created only. Starts reach it through run(), never through the framework.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        // bindService on the app hands out this binder, so clients get the instance the test
        // holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Records the local broadcasts of the given actions, as a receiving component would get them.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // LocalBroadcastManager requires every category of an intent to be in the filter, so
        // broadcasts carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Delivers the started intents, then runs what is due on the main looper.
     */
    void run() throws ClassNotFoundException {
        // Drains the queue, so starts made while handling a start are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric records a bindService as a start too; the cache service's starts all
            // carry an action, its binds none.
            if (type == AudioCacheService.class && intent.getAction() == null) continue;
            service(type).onStartCommand(intent, 0, ++startId);
        }
        // Idled after delivery, so work posted by those starts runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the host until the condition holds, for ten seconds at most.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // 10000 ms is ten seconds. The condition is checked after each run, every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }
}
