/*
 * Robolectric UI tests that start the app through AppTestBase and drive its screens. They cover
 * the balance screen and a purchase against a StubServer account, and the effect of settings on
 * the rest timer and on catalogue language. They also cover the welcome, what's-new and about
 * dialogs, and the backup recommendation. Helpers sign an account in, follow the intent one
 * activity started into the next activity, click drawer entries by id and read the newest alert.
 * Database and preferences carry over between startApp calls within a test, which is how the
 * first-start and later-start cases are produced.
 */
package ru.solmenia.fitness.mainui;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.annotation.Config;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.UUID;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.billing.util.PaidIabHelper;
import ru.solmenia.fitness.billing.util.PurchaseHelper;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.BackupActivity;
import ru.solmenia.fitness.view.BalanceActivity;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.PreparationActivity;
import ru.solmenia.fitness.view.SettingsActivity;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.adapter.ContextMenuAdapter;
import ru.solmenia.fitness.view.fragment.RecommendationFragment;
import ru.solmenia.fitness.view.fragment.addexercise.AllExercisesFragment;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.executor.Logginner;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.view.RegistrationAccountFragment;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9 from the app's start: balance, settings, the main screen's dialogs.
 */
public class MainUiTest extends AppTestBase {

    /** Drawer item ids of MainActivity. */
    private static final int SHOW_PREFERENCES = 4;
    /**
     * Both constants are compared with MenuItem ids in clickDrawer, not with list positions, so
     * header rows or reordering do not shift them.
     */
    private static final int SHOW_ABOUT = 5;

    /** A server account with this balance, signed in through the app's own login executor. */
    private StubServer.Account signIn(int balance) {
        StubServer.Account a = new StubServer.Account();
        // The id is 900000 plus the remainder of nanoTime divided by 100000, e.g. nanoTime ending
        // in 12345 gives 912345. The login is built from it, so accounts differ unless those
        // digits repeat.
        a.id = 900000 + (int) (System.nanoTime() % 100000);
        a.login = "buyer" + a.id + "@example.com";
        a.password = "secret1";
        a.name = "Buyer";
        a.token = UUID.randomUUID().toString();
        a.balance = balance;
        // The account is added while holding the StubServer class lock, so it does not interleave
        // with other code that locks the class around ACCOUNTS.
        synchronized (StubServer.class) {
            StubServer.ACCOUNTS.add(a);
        }
        // The listener ignores every callback; completion is detected by polling for the stored
        // user below.
        new Logginner(a.login, a.password, context(), new Logginner.LoginAccountListener() {
            public void successLogin(User user) {
            }

            public void errorLogin(AbstractAuthentificateException exception) {
            }

            public void startLoginProcess() {
            }
        }).execute();
        // Waits up to 10000 ms for the login to store a user, then returns the account so tests
        // can read its server-side balance.
        waitUntil(() -> AuthentificateService.getInstance(context()).getUser() != null, 10000);
        return a;
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent the source activity started within 5000 ms and checks its target class.
        // The activity is then built with that same intent, so the screen receives the caller's
        // extras.
        Intent intent = waitForStarted(from, 5000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void clickDrawer(MainActivity main, int itemId) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_list);
        // List positions include header views, so the scan starts after them. No match for the id
        // fails the test with an AssertionError.
        for (int p = drawer.getHeaderViewsCount(); p < drawer.getCount(); p++) {
            if (((ContextMenuAdapter.MenuItem) drawer.getItemAtPosition(p)).getId() == itemId) {
                drawer.performItemClick(drawer.getAdapter().getView(p, null, drawer), p, 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    private static String balanceShown(MainActivity main) {
        return ((TextView) main.findViewById(R.id.balance)).getText().toString();
    }

    private static String lastAlertMessage() {
        // Reads whichever alert dialog was created last, so it must be called right after the
        // action that shows the expected dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signed in with 250 on the server: the main screen's balance opens the balance screen, a pack is bought. */
    private BalanceActivity buyFromBalanceScreen() {
        MainActivity main = startApp();
        // The balance is asserted only after PurchaseHelper has its money data, waiting up to
        // 10000 ms.
        waitUntil(() -> PurchaseHelper.getInstance().getMoneys() != null, 10000);
        assertEquals("250 руб.", balanceShown(main));

        main.findViewById(R.id.balance).performClick();
        BalanceActivity balance = next(main, BalanceActivity.class);
        idle();
        String shown = texts(balance.getWindow().getDecorView());
        assertTrue(shown, shown.contains("250 рублей"));
        ListView packs = (ListView) balance.findViewById(R.id.list);
        // The server offers three packs. The texts checked next show two of them with the
        // description that sits between them.
        assertEquals(3, packs.getCount());
        assertTrue(shown, shown.contains("100 рублей\nAdds 100 roubles to the balance\n300 рублей"));

        // Clicks position 1. The paid test's 250 to 550 means this pack adds 300.
        packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
        idle();
        return balance;
    }

    @Test
    public void balanceListsServerPacksAndBuyingEndsUnpaid() {
        StubServer.Account account = signIn(250);
        BalanceActivity balance = buyFromBalanceScreen();
        // Without the billing shadow the purchase is not credited: after a pause and idling, both
        // the local user and the stub account still hold 250.
        sleep(500);
        idle();
        assertEquals(250, AuthentificateService.getInstance(context()).getUser().getBalance());
        assertEquals(250, account.balance);
        assertTrue(texts(balance.getWindow().getDecorView()).contains("250 рублей"));
    }

    /** Only a test switches billing to paid: the same purchase is then credited and shown. */
    @Test
    @Config(shadows = PaidIabHelper.class, instrumentedPackages = "ru.solmenia.fitness.billing.util")
    public void paidPurchaseIsCreditedAndShown() {
        StubServer.Account account = signIn(250);
        BalanceActivity balance = buyFromBalanceScreen();
        // With PaidIabHelper the purchase succeeds at once, so the screen must reach 250 + 300 =
        // 550 and the stub account must hold the same.
        waitUntil(() -> texts(balance.getWindow().getDecorView()).contains("550 рублей"), 10000);
        assertEquals(550, account.balance);
    }

    @Test
    public void balanceWithoutAccountAsksToRegister() {
        MainActivity main = startApp();
        // No account is signed in, so the balance click opens the registration fragment and starts
        // no activity.
        main.findViewById(R.id.balance).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Registration account fragment")
                instanceof RegistrationAccountFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void changedRestTimeIsUsedByTheNextSetsTimer() {
        MainActivity main = startApp();
        clickDrawer(main, SHOW_PREFERENCES);
        SettingsActivity settings = next(main, SettingsActivity.class);
        ((EditTextPreference) settings.findPreference("default_approach_pause")).setText("45");

        ProgramManagementService programMS = FactoryService.getInstance(context()).getProgramMS();
        IProgram program = programMS.createProgram("Strength");
        IWorkout workout = programMS.createWorkout("Day A", program, 1);
        // The workout needs an exercise, here catalogue exercise 1, so that starting a training
        // opens the preparation screen.
        programMS.addExercisesToWorkout(workout, Arrays.asList(programMS.getExercise(1, Location.ENGLISH)), false);

        main.findViewById(R.id.main_start_training_btn).performClick();
        PreparationActivity prep = next(main, PreparationActivity.class);
        for (int i = 0; i < 2; i++) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) prep.findViewById(R.id.list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            idle();
        }
        prep.findViewById(R.id.startBtn).performClick();
        WorkoutActivity w = next(prep, WorkoutActivity.class);
        w.getTimerButton().performClick();
        // The timer shows the 45 seconds set in the preference as "0:45", after the slash.
        assertEquals("/ 0:45", ((TextView) w.findViewById(R.id.pauseValue)).getText().toString());
    }

    @Test
    public void changedLanguageShowsCatalogueInThatLanguage() {
        MainActivity main = startApp();
        clickDrawer(main, SHOW_PREFERENCES);
        SettingsActivity settings = next(main, SettingsActivity.class);
        ((ListPreference) settings.findPreference("app_language")).setValue("ru");
        // Setting the preference alone must mark the language change in the app context, before
        // any screen is rebuilt.
        assertTrue(FactoryService.getInstance(context()).getContext().isAppLanguageChange());

        Intent intent = new Intent(context(), AddExerciseActivity.class).putExtra(AddExerciseActivity.ADD_EXERCISE_TYPE_PARAM, 0);
        AddExerciseActivity add = Robolectric.buildActivity(AddExerciseActivity.class, intent).setup().get();
        String names = "";
        // Gathers the text of every child row in every group of the all-exercises list.
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllExercisesFragment) {
                ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.list);
                ExpandableListAdapter adapter = list.getExpandableListAdapter();
                for (int g = 0; g < adapter.getGroupCount(); g++) {
                    for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                        names += texts(adapter.getChildView(g, c, false, null, list));
                    }
                }
            }
        }
        // Exercise 1 appears under its Russian name only; the English name must be gone.
        assertTrue(names, names.contains("Жим штанги лёжа"));
        assertFalse(names, names.contains("Bench press"));
    }

    @Test
    public void welcomeOnFirstStartWhatsNewAfterUpdateAboutFromDrawer() {
        // A first start shows the welcome dialog and not the what's-new one.
        MainActivity first = startApp();
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("welcome_dialog"));
        assertNull(first.getSupportFragmentManager().findFragmentByTag("new_function_dialog"));
        assertEquals(first.getString(R.string.welcome_text), lastAlertMessage());

        // An older version was installed before.
        FactoryService.getInstance(context()).getContext().setProgrammVersion(0);
        // With the stored version set to 0, this start is treated as an update, so what's-new
        // replaces the welcome dialog.
        MainActivity updated = startApp();
        assertNotNull(updated.getSupportFragmentManager().findFragmentByTag("new_function_dialog"));
        assertNull(updated.getSupportFragmentManager().findFragmentByTag("welcome_dialog"));
        assertEquals(updated.getString(R.string.new_function_text), lastAlertMessage());

        // The about entry opens its fragment on the same activity and shows the about text as the
        // latest alert.
        clickDrawer(updated, SHOW_ABOUT);
        idle();
        assertNotNull(updated.getSupportFragmentManager().findFragmentByTag("about_fragment"));
        assertEquals(updated.getString(R.string.about_text), lastAlertMessage());
    }

    /**
     * Returns the first RecommendationFragment attached to the main screen, or null when none is
     * shown.
     */
    private static RecommendationFragment recommendation(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecommendationFragment) return (RecommendationFragment) f;
        }
        return null;
    }

    @Test
    public void signedOutWithoutBackupRecommendsBackupWhoseActionOpensBackupScreen() {
        // The first start shows the welcome dialog instead.
        assertNull(recommendation(startApp()));

        // On the second start, signed out with no backup, the backup recommendation is shown.
        MainActivity main = startApp();
        RecommendationFragment r = recommendation(main);
        assertTrue(texts(r.getView()).contains(main.getString(R.string.recommendation_need_make_backup_text)));
        // The recommendation's OK button must start BackupActivity, which next() asserts.
        r.getView().findViewById(R.id.okBtn).performClick();
        next(main, BackupActivity.class);
    }

    @Test
    public void recommendationCancelledWithNotShowLaterStaysAway() {
        // The first start shows the welcome dialog, so the recommendation only appears from the
        // second start.
        startApp();
        MainActivity main = startApp();
        View dialog = recommendation(main).getView();
        // The not-show-later option is ticked before cancelling, so the cancel records the choice.
        dialog.findViewById(R.id.notShowLater).performClick();
        dialog.findViewById(R.id.cancelBtn).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // A further start must show no recommendation, proving the choice persisted.
        assertNull(recommendation(startApp()));
    }
}
