package com.lanvaro.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for what Android itself does with what the app starts, which Robolectric only records:
 * it creates, starts and destroys services (also one that stopped itself), launches started
 * activities over the current one and destroys finished ones, lets alarms fire as the clock moves,
 * runs the main looper, and tells ActivityManager which services run. Everything runs on the main
 * (test) thread, one pass at a time.
 */
public class AndroidSystem {

    /** What VpnService.prepare answers until the user has allowed the app. */
    static final ComponentName VPN_DIALOG = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    static final String STOP = "com.lanvaro.vpn.host.STOP";
    static final ConcurrentLinkedQueue<Intent> requests = new ConcurrentLinkedQueue<>();
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Started intents no activity of the app answers (links, dialling). */
    public static final List<Intent> externalIntents = new ArrayList<>();
    private static int startId;

    /** Forgets the previous test's components. */
    static void reset() {
        ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_DIALOG));
        requests.clear();
        services.clear();
        stack.clear();
        externalIntents.clear();
    }

    static boolean isRunning(ComponentName name) {
        return services.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        return c == null ? null : (T) c.get();
    }

    /** Kills a running service as Android does when it reclaims the process: gone, without onDestroy. */
    public static void kill(Class<? extends Service> cls) {
        services.remove(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        tellActivityManager();
    }

    /** The activity on top of the stack, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the app's launcher activity, as the home screen does. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    /** One pass of the system's work. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                tellActivityManager();
            }
        }
        Intent request;
        while ((request = requests.poll()) != null) {
            ComponentName name = request.getComponent();
            ServiceController c = services.get(name);
            if (request.getBooleanExtra(STOP, false)) {
                if (c != null) {
                    services.remove(name);
                    c.destroy();
                }
            } else {
                if (c == null) {
                    try {
                        c = Robolectric.buildService((Class) Class.forName(name.getClassName()), request).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, c);
                }
                c.withIntent(request).startCommand(0, ++startId);
            }
            tellActivityManager();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            launch(started);
        }
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() instanceof ActivityGroup) {
                ShadowTabs.Activities.finishFromChildren((ActivityGroup) c.get());
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                boolean wasTop = c == stack.get(stack.size() - 1);
                stack.remove(c);
                c.pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void launch(Intent intent) {
        ComponentName name = intent.getComponent();
        if (VPN_DIALOG.equals(name)) {
            // The system's VPN consent dialog: the user allows this app, once.
            ShadowActivity caller = shadowOf(top());
            caller.receiveResult(caller.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            ShadowVpnService.setPrepareResult(null);
            return;
        }
        if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            externalIntents.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        try {
            stack.add(Robolectric.buildActivity((Class) Class.forName(name.getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    /** Edits the system's running-service list in place, so a service thread reading it never misses one that runs. */
    private static void tellActivityManager() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
        running.removeIf(info -> !services.containsKey(info.service));
        for (ComponentName name : services.keySet()) {
            if (running.stream().noneMatch(info -> info.service.equals(name))) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                running.add(info);
            }
        }
    }

    /** Runs passes until the condition holds; false if timeoutMs of real time pass first. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Moves the device clock forward in steps of one second, letting due alarms fire on the way. */
    public static void advance(Duration time) {
        for (long s = 0; s < time.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            step();
        }
    }
}
