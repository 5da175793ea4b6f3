package com.caldalix.ncstrapmusicstreaming;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a device would: every service intent that the app starts goes
 * to its service, one instance per service class, created on first use, and the main looper runs
 * what was posted to it.
 */
final class Device {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every service intent handed on, in order.
     */
    final List<Intent> started = new ArrayList<>();
    private final List<Intent> returned = new ArrayList<>();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /**
     * A fresh process: no local broadcast receivers left from an earlier run.
     */
    Device() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type).create());
        return (T) services.get(type).get();
    }

    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                started.add(intent);
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type);
                    services.get(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records every local broadcast of these actions, in the order they come.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs until a broadcast of the action has come that no earlier call returned, and returns it.
     */
    Intent next(List<Intent> received, String action) {
        runUntil(() -> Device.count(received, action) > Device.count(returned, action));
        for (Intent intent : received) {
            if (action.equals(intent.getAction()) && !returned.contains(intent)) {
                returned.add(intent);
                return intent;
            }
        }
        throw new AssertionError(action);
    }

    /**
     * How many of the intents have the action, or are for the service class of that name.
     */
    static int count(List<Intent> intents, String actionOrClass) {
        int n = 0;
        for (Intent intent : intents) {
            if (actionOrClass.equals(intent.getAction())
                    || (intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())))
                n++;
        }
        return n;
    }
}
