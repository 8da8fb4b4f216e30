/*
 * Keeps one service instance per class in a static map and delivers each request by calling
 * onStartCommand on it with a fresh start id. await is the loop the tests share: between checks it
 * starts whatever the app queued through startService and idles the main looper, failing after 20
 * seconds. Broadcasts builds on await, waiting until a recorded local broadcast exists before
 * taking it.
 */
package com.dalravik.djpengennangistapiisin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the services that the app asks for as Android does (one instance per service, created
 * once, then onStartCommand for each intent), and records local broadcasts.
 */
final class TestServices {
    /**
     * Static, so it lasts across tests until reset clears it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset and only incremented, so every start in the run has its own id.
     */
    private static int startId;

    private TestServices() {
    }

    /**
     * Forgets the services and the broadcast receivers of an earlier test.
     */
    static void reset() {
        services.clear();
        // The manager's singleton field is cleared by reflection, so the next getInstance builds a
        // new one with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The running service of that type, created if there is none.
     */
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate, which happens once per cached instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    static Service start(Intent intent) {
        try {
            // The intent must name a component; its class name picks the cached service.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Flags are 0; the id is pre-incremented, so the first start is 1.
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the services that the app asked for, and runs the main looper, until condition holds.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is tested before anything runs, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Intent intent;
            // Drains every intent queued by startService, including any that the services started
            // here queue in turn.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
            }
            // Runs posted main-thread work, such as local broadcast deliveries, before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Copy-on-write, so the iteration in find cannot fail with ConcurrentModificationException
         * if a broadcast is added meanwhile.
         */
        private final List<Intent> received = new CopyOnWriteArrayList<>();

        static Broadcasts listen(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // The filter also lists the default category, so broadcasts carrying it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Broadcasts broadcasts = new Broadcasts();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
            return broadcasts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Waits for a broadcast of that action, and takes it.
         */
        Intent next(String action) {
            // Only the first match is removed, so two broadcasts of one action are taken in
            // arrival order over two calls.
            await(() -> find(action) != null);
            Intent intent = find(action);
            received.remove(intent);
            return intent;
        }

        private Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }
}
