/*
 * Stands in for Android in Robolectric tests: each case makes one Host, whose constructor drops
 * the shared local broadcast manager. listen records matching broadcasts, service and bindable
 * create each service class once, and start delivers explicit intents to that same instance.
 * runUntil pumps the app until a condition holds: it delivers the service starts the app queued,
 * idles the main looper and sleeps, with a 15 s limit.
 */
package com.belridor.kpoplengkap;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in tests: it starts the services that the code starts, runs the main
 * looper, and records local broadcasts.
 */
final class Host {

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receivers from listen; find returns the earliest match, so
     * callers clear it when a later reply must be at index 0.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every intent passed to start, including those drained in runUntil, so a test can read the
     * last service start the app caused.
     */
    final List<Intent> startedServices = new ArrayList<>();
    /**
     * One controller per service class, so repeated starts and binds reach the instance created
     * first.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented on each start, so the first start id is 1.
     */
    private int startId;

    Host() {
        // LocalBroadcastManager is a process-wide singleton; each test is a new process here
        try {
            // Nulling the singleton field makes the next getInstance build a fresh manager, so
            // receivers from earlier cases no longer hear this case's broadcasts.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of these actions. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category of an intent to match it, so this lets broadcasts
        // tagged with the default category through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The create step runs only the first time a class is asked for; the cast holds because
        // each entry is built from the class that keys it.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Lets the app bind the service, as Android would, creating it once. */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // Maps the component to the binder from this instance's onBind, so a bindService call from
        // the app reaches this instance instead of a new one.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, type),
                service.onBind(new Intent(context, type)));
        return service;
    }

    /** The app's player service, ready to bind, with the host's player: every track lasts 30 s. */
    AudioService player() {
        // Every data source reports 30000 ms and no preparation delay, which is why screens later
        // show 0:30 and a seek bar maximum of 30000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        return bindable(AudioService.class);
    }

    /** Delivers an intent to its service as Android does, creating the service once. */
    void start(Intent intent) {
        startedServices.add(intent);
        try {
            // The intent must name its component; an implicit intent fails here with a null
            // pointer.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            service(type.asSubclass(Service.class));
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and the started services, at least once, until the condition holds. */
    void runUntil(BooleanSupplier done) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A wall-clock limit, so a condition that never holds fails with the broadcasts seen so
        // far instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        // The body runs before the first check, so runUntil(() -> true) performs exactly one pump
        // pass.
        do {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            // Services the app started are delivered here, and any they start in turn are drained
            // by the same loop.
            for (Intent intent; (intent = app.getNextStartedService()) != null; )
                start(intent);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives other threads time to post their results before the next
                // pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean());
    }

    /** The first recorded broadcast of the action, once it has come. */
    Intent await(String action) {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }
}
