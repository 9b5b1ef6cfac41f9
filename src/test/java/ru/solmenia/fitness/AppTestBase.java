package ru.solmenia.fitness;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import ru.solmenia.fitness.view.LoaderActivity;
import ru.solmenia.fitness.view.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in runs (AppTestRunner), each test starts with a
 * fresh app (the app's process-wide singletons are dropped after each test). It does the part a
 * phone does by itself: the services the app starts run, and sound files play.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AppTestBase.BindingContextImpl.class)
public abstract class AppTestBase {

    /** Classes whose static singletons live as long as the process does on a phone. */
    private static final String[] SINGLETONS = {
            "ru.solmenia.fitness.impl.services.FactoryService",
            "ru.solmenia.fitness.impl.services.WorkoutManagementService",
            "ru.solmenia.fitness.billing.util.PurchaseHelper",
            "ru.solmenia.passport.service.AuthentificateService",
            "ru.solmenia.passport.service.AuthNetworkManagementService",
            "ru.solmenia.fitness.view.fragment.WorkoutSetFragment",
            "ru.obnolio.utilcommons.dao.BaseDao",
            "ru.solmenia.fitness.view.fragment.addexercise.AddExerciseHelper",
    };

    /** The services the app has started or bound, by component, as long as the app's process lives. */
    private static final Map<ComponentName, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    /**
     * As on a phone, binding creates the service if it isn't running, and the connection gets
     * its binder. Robolectric also records a bind among the started services; the bind's intent
     * is noted so that the harness doesn't start the service for it.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class BindingContextImpl extends ShadowContextImpl {
        static final Set<Intent> BINDS = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            service(intent);
            BINDS.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** As on a phone, the sticky connectivity broadcast tells the app's receiver the network state. */
    @Before
    public void announceNetwork() {
        context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * As on a phone, a sound file that exists can be prepared and played, and a player used in a
     * wrong state (started without a sound) reports an error event instead of throwing.
     */
    @Before
    public void playSoundFiles() throws Exception {
        final Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new File((String) path.get(source)).isFile() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher intent and returns the main screen LoaderActivity opens. */
    protected MainActivity startApp() {
        Context c = context();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity loader = Robolectric.buildActivity(LoaderActivity.class, launch).setup().get();
        Intent next = waitForStarted(loader, 30000);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Idles the main looper until the activity starts another one; returns that intent. */
    protected Intent waitForStarted(Activity from, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(20);
        }
        throw new AssertionError("no activity started by " + from);
    }

    /** Runs what background threads have posted to the main thread, until cond holds. */
    protected void waitUntil(java.util.concurrent.Callable<Boolean> cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in " + timeoutMs + " ms");
                }
                idle();
                sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs what the main thread has to do, and, as a phone does, the services started meanwhile. */
    protected void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runStartedServices());
    }

    /** Hands each started service its start's intent; returns whether any service was started. */
    private boolean runStartedServices() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!BindingContextImpl.BINDS.remove(intent)) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
                started = true;
            }
        }
        return started;
    }

    /** The running service the intent names, created the first time; binding reaches that service. */
    private static ServiceController<? extends Service> service(Intent intent) {
        ServiceController<? extends Service> service = SERVICES.get(intent.getComponent());
        if (service == null) {
            service = Robolectric.buildService(serviceClass(intent), intent).create();
            SERVICES.put(intent.getComponent(), service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(intent.getComponent()), intent.getComponent(), service.get().onBind(intent));
        }
        return service;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** All texts shown under a view, in order. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The app's process ends: its singletons and its services are gone. */
    @After
    public void dropSingletons() throws Exception {
        idle();
        SERVICES.clear();
        BindingContextImpl.BINDS.clear();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        for (String name : SINGLETONS) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : cls.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
