package ru.solmenia.fitness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.solmenia.fitness.view.LoaderActivity;
import ru.solmenia.fitness.view.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in runs (AppTestRunner), each test starts with a
 * fresh app (the app's process-wide singletons are dropped after each test).
 */
@RunWith(AppTestRunner.class)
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

    /** As on a phone, the sticky connectivity broadcast tells the app's receiver the network state. */
    @Before
    public void announceNetwork() {
        context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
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

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    @After
    public void dropSingletons() throws Exception {
        idle();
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
