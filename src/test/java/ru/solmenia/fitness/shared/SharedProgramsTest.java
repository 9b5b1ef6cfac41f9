/*
 * Runs the app against the stub server with a Google account on the device, so the first start
 * signs a user up. It then checks shared programs: the newest list on the main screen and on its
 * own screen, a program's title, workouts, exercises and sets, downloads free and paid, the news
 * dialog and the share intent. publish is the common setup: it builds a program locally, runs the
 * app's BackupMaker on its own thread, then shares the program through ShareProgramFragment.
 * Program names carry System.nanoTime(), so each test can tell its program from others already on
 * the server. Results that arrive later are awaited with waitUntil and a timeout.
 */
package ru.solmenia.fitness.shared;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.Solmenia;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.synchronize.BackupMaker;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.BalanceActivity;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.SharedProgramActivity;
import ru.solmenia.fitness.view.SharedProgramsActivity;
import ru.solmenia.fitness.view.fragment.ShareProgramFragment;
import ru.solmenia.fitness.view.fragment.shared.SharedProgramsFragment;
import ru.solmenia.passport.service.AuthentificateService;
import stubs.server.SharedApi;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared programs (made on the server by the app's own backup and ShareProgramFragment), browsing
 * them, downloading them, and the news on the main screen.
 */
@Config(application = SharedProgramsTest.SignedInApp.class)
public class SharedProgramsTest extends AppTestBase {

    /** A device with a Google account: the app's first start signs the user up with it. */
    public static class SignedInApp extends Solmenia {
        @Override
        public void onCreate() {
            // The account is added before super.onCreate, so the app's startup already finds it;
            // the time in the address makes each account distinct.
            shadowOf(AccountManager.get(this)).addAccount(new Account("sharer" + System.nanoTime() + "@gmail.example", "com.google"));
            super.onCreate();
        }
    }

    @Test
    public void mainScreenAndSharedProgramsScreenShowNewestSharedPrograms() {
        MainActivity main = startApp();
        String first = "Program " + System.nanoTime();
        publish(main, first);

        // The main screen is started again so its newest-programs block loads after the publish;
        // the newest program is row 0.
        main = startApp();
        GridView newest = main.getSupportFragmentManager().findFragmentByTag("new_programs").getView().findViewById(R.id.newProgramsBlock);
        waitUntil(() -> newest.getVisibility() == View.VISIBLE, 20000);
        assertTrue(row(newest, 0).contains(first));

        // The view argument is not needed to open the shared programs screen, so null is passed.
        main.showAllSharedPrograms(null);
        FragmentActivity all = Robolectric.buildActivity(SharedProgramsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView list = waitForList(all);
        assertTrue(row(list, 0).contains(first));

        String second = "Program " + System.nanoTime();
        publish(main, second);
        ((SharedProgramsFragment) all.getSupportFragmentManager().findFragmentById(R.id.fragment)).onRefresh();
        waitUntil(() -> list.getAdapter() != null && row(list, 0).contains(second), 20000);
        assertTrue(row(list, 1).contains(first));
    }

    @Test
    public void sharedProgramShowsTitleWorkoutsExercisesAndSets() {
        MainActivity main = startApp();
        String name = "Program " + System.nanoTime();
        publish(main, name);
        SharedProgramActivity screen = openShared(main, name);

        String title = texts(screen.findViewById(R.id.fragment));
        assertTrue(title.contains(name));
        // The description share() typed in, "Described " plus the name, is shown with the title.
        assertTrue(title.contains("Described " + name));
        // The author's avatar opens the author's details.
        screen.findViewById(R.id.avatar).performClick();
        idle();
        // The user_details fragment shows the signed-in user's name in nickName.
        assertEquals(user().getName(), text(screen.getSupportFragmentManager().findFragmentByTag("user_details"), R.id.nickName));

        screen.findViewById(R.id.viewButton).performClick();
        GridView workouts = waitForList(screen);
        // publish made Push at index 0 and Pull at index 1, so they appear in that order.
        assertEquals(2, workouts.getAdapter().getCount());
        assertTrue(row(workouts, 0).contains("Push"));
        assertTrue(row(workouts, 1).contains("Pull"));

        workouts.performItemClick(null, 0, 0);
        GridView exercises = waitForList(screen);
        List<IExercise> catalogue = catalogue();
        // A plain exercise and a superset of two: two entries, the superset one showing both.
        assertEquals(2, exercises.getAdapter().getCount());
        // Catalogue element 0 is the plain exercise, and elements 1 and 2 form the superset, so
        // row 1 shows both names.
        assertTrue(row(exercises, 0).contains(catalogue.get(0).getName()));
        assertTrue(row(exercises, 1).contains(catalogue.get(1).getName()));
        assertTrue(row(exercises, 1).contains(catalogue.get(2).getName()));

        exercises.performItemClick(null, 0, 0);
        GridView sets = waitForList(screen);
        // publish saved the same set twice. Each measure's value is 10 plus its id, so a measure
        // with id 3 must show "13.0".
        assertEquals(2, sets.getAdapter().getCount());
        String set = row(sets, 1);
        for (Measure m : programMS().getMeasures(catalogue.get(0))) {
            assertTrue(set, set.contains(m.getName()) && set.contains((10.0 + m.getId()) + ""));
        }
    }

    @Test
    public void downloadAddsFreeProgramAndPaidOneWithoutMoneyOpensBalance() {
        MainActivity main = startApp();
        String name = "Program " + System.nanoTime();
        IProgram original = publish(main, name);
        SharedProgramActivity screen = openShared(main, name);

        shadowOf(screen).clickMenuItem(R.id.download);
        // After the downloaded toast, the original and the downloaded copy share the name. Equal
        // trees mean the workouts, exercises and set values came across unchanged.
        waitUntil(() -> ShadowToast.showedToast(screen.getString(R.string.program_downloaded)), 20000);
        List<String> copies = new ArrayList<String>();
        for (IProgram p : programMS().getAllComplexes(Location.ENGLISH)) {
            if (p.getName().equals(name)) copies.add(tree(p));
        }
        assertEquals(2, copies.size());
        assertEquals(copies.get(0), copies.get(1));
        assertTrue(copies.get(1).contains("Push(") && copies.get(1).contains("Pull("));

        // Sets this program's price to 100 above the user's balance on the stub server, so the
        // second download starts BalanceActivity instead.
        SharedApi.setCost(user().getEmail(), original.getId(), StubServer.byLogin(user().getEmail()).balance + 100);
        shadowOf(screen).clickMenuItem(R.id.download);
        waitUntil(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next != null && BalanceActivity.class.getName().equals(next.getComponent().getClassName());
        }, 20000);
        sleep(300);
        // After a short pause and idle, no dialog is still showing, no download error toast
        // appeared, and no third copy was made.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.error_download_program)));
        int named = 0;
        for (IProgram p : programMS().getAllComplexes(Location.ENGLISH)) named += p.getName().equals(name) ? 1 : 0;
        assertEquals(2, named);
    }

    @Test
    public void newsShowOnFirstStartNotAfterOkAndNewerOnNextStart() throws Exception {
        MainActivity main = startApp();
        DialogFragment dialog = waitForNews(main);
        String count = text(dialog, R.id.count);
        assertTrue(count.startsWith("1/"));
        assertFalse(text(dialog, R.id.title).isEmpty());
        // The count reads "1/N", and N is parsed from after the slash, so "1/3" gives three
        // presses of OK, one for each news item.
        for (int i = Integer.parseInt(count.substring(2)); i > 0; i--) {
            dialog.getView().findViewById(R.id.okBtn).performClick();
            idle();
        }
        assertNull(main.getSupportFragmentManager().findFragmentByTag("news_dialog"));

        main = startApp();
        // Waits until no thread named "News Loader" is alive; every item was acknowledged, so no
        // dialog appears.
        waitUntil(() -> !newsLoading(), 20000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("news_dialog"));

        // Only the news added on the server is newer than those acknowledged, so the next start
        // shows "1/1". OK stores its id as the maximum news id.
        long id = SharedApi.addNews("News " + System.nanoTime(), "Newer");
        dialog = waitForNews(startApp());
        assertEquals("1/1", text(dialog, R.id.count));
        assertTrue(text(dialog, R.id.title).startsWith("News "));
        dialog.getView().findViewById(R.id.okBtn).performClick();
        assertEquals(id, FactoryService.getInstance(context()).getContext().getMaxNewsId());
    }

    @Test
    public void shareProgramFragmentSharesBackedUpProgramAndRefusesUnknownOne() {
        MainActivity main = startApp();
        String name = "Program " + System.nanoTime();
        IProgram program = publish(main, name);
        ShareProgramFragment fragment = (ShareProgramFragment) main.getSupportFragmentManager().findFragmentByTag("share");
        // Built from the server's user id and the local program id: user 7 and program 12 give
        // /users/share/programs/7-12.
        String link = "/users/share/programs/" + StubServer.byLogin(user().getEmail()).id + "-" + program.getId();
        assertTrue(text(fragment, R.id.successLabel).contains(name));
        assertTrue(text(fragment, R.id.successLabel).contains(link));

        fragment.getView().findViewById(R.id.shareBtn).performClick();
        Intent send;
        // Started intents are taken one by one until the send intent is reached.
        do {
            send = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_SEND.equals(send.getAction()));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // A program the server has no backup of.
        ShareProgramFragment unknown = share(main, programMS().createProgram("Not backed up"));
        waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.error_program_not_found)), 20000);
        assertEquals(View.GONE, unknown.getView().findViewById(R.id.step2).getVisibility());
    }

    /**
     * The signed-in user's program "name" (workout Push: a plain exercise and a superset of two, two
     * sets each; workout Pull), backed up by the app's BackupMaker and shared with ShareProgramFragment.
     */
    private IProgram publish(MainActivity main, String name) {
        // A user must exist before the program can be backed up and shared.
        waitUntil(() -> user() != null, 20000);
        ProgramManagementService p = programMS();
        List<IExercise> catalogue = catalogue();
        IProgram program = p.createProgram(name);
        IWorkout push = p.createWorkout("Push", program, 0);
        p.createWorkout("Pull", program, 1);
        // Catalogue element 0 becomes a plain exercise, and elements 1 and 2 become one superset.
        p.addExercisesToWorkout(push, catalogue.subList(0, 1), false);
        p.addSupersetExerciseToWorkout(push, catalogue.subList(1, 3), null, false);
        for (WorkoutExercise exercise : p.getExercises(push, Location.ENGLISH)) {
            Set set = p.getTemplateSet(exercise, 60.0, Location.ENGLISH);
            for (WorkoutExerciseItem item : exercise.getItems()) {
                Map<Measure, Double> values = set.getExerciseMeasures().get(item);
                // Every measure of every item is set to 10 plus the measure's id, the values the
                // set-screen check expects.
                for (Measure m : values.keySet()) values.put(m, 10.0 + m.getId());
            }
            // The same set is saved twice, giving two identical sets per exercise.
            p.saveSets(exercise, java.util.Arrays.asList(set, set));
        }
        Thread backup = new Thread(() -> {
            try {
                // BackupMaker runs on its own thread, and any exception is rethrown unchecked
                // inside that thread. The test waits up to 30000 ms for the thread to end, then
                // requires that no program is left unsynced.
                new BackupMaker(FactoryService.getInstance(context()), null).run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        backup.start();
        waitUntil(() -> !backup.isAlive(), 30000);
        assertTrue(p.getNotSyncPrograms().isEmpty());

        ShareProgramFragment fragment = share(main, program);
        // step2 becoming visible marks the share as accepted.
        waitUntil(() -> fragment.getView().findViewById(R.id.step2).getVisibility() == View.VISIBLE, 20000);
        return program;
    }

    private ShareProgramFragment share(MainActivity main, IProgram program) {
        ShareProgramFragment fragment = ShareProgramFragment.getInstance(program);
        fragment.show(main.getSupportFragmentManager(), "share");
        idle();
        ((EditText) fragment.getView().findViewById(R.id.description)).setText("Described " + program.getName());
        fragment.getView().findViewById(R.id.shareBtn).performClick();
        return fragment;
    }

    /** The shared programs screen from the main screen, then the program "name" tapped in it. */
    private SharedProgramActivity openShared(MainActivity main, String name) {
        main.showAllSharedPrograms(null);
        FragmentActivity all = Robolectric.buildActivity(SharedProgramsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView list = waitForList(all);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SharedProgram) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(SharedProgramActivity.class, shadowOf(all).getNextStartedActivity()).setup().get();
    }

    /** The list of the topmost shared-source fragment, once it has loaded. */
    private GridView waitForList(FragmentActivity activity) {
        idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is taken as the topmost screen; waits until its grid
        // has an adapter and is visible.
        GridView list = fragments.get(fragments.size() - 1).getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE, 20000);
        return list;
    }

    private DialogFragment waitForNews(MainActivity main) {
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("news_dialog") != null, 20000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("news_dialog");
    }

    private static boolean newsLoading() {
        // News loading is detected only by a live thread with this name.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("News Loader") && t.isAlive()) return true;
        }
        return false;
    }

    /** A program as text: workouts in order, each exercise with its planned sets. */
    private String tree(IProgram program) {
        ProgramManagementService p = programMS();
        StringBuilder sb = new StringBuilder();
        for (IWorkout workout : p.getWorkouts(program, Location.ENGLISH)) {
            sb.append(workout.getName()).append('(');
            for (WorkoutExercise exercise : p.getExercises(workout, Location.ENGLISH)) {
                for (WorkoutExerciseItem item : exercise.getItems()) {
                    sb.append(item.getExercise().getName()).append(':');
                    for (Set set : p.getMeasureSets(exercise, Location.ENGLISH)) {
                        // Each item's values are keyed by measure id in a TreeMap, so the text has
                        // a fixed order, for example "Push(A:{1=11.0}{1=11.0};B:...C:...;)Pull()".
                        // Each exercise ends with ';' and each workout with ')'.
                        sb.append(new java.util.TreeMap<Integer, Double>() {{
                            for (Map.Entry<Measure, Double> e : set.getExerciseMeasures().get(item).entrySet()) put(e.getKey().getId(), e.getValue());
                        }});
                    }
                }
                sb.append(';');
            }
            sb.append(')');
        }
        return sb.toString();
    }

    private static String row(GridView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Renders the item's view fresh, with no view to reuse, and collects its text.
        return texts(adapter.getView(position, null, list));
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private List<IExercise> catalogue() {
        List<IExercise> all = new ArrayList<IExercise>();
        // Flattens the groups in map order; publish and the checks both use this list, so their
        // indexes refer to the same exercises.
        for (List<IExercise> group : programMS().getAllExercisesWithGroups(Location.ENGLISH).values()) all.addAll(group);
        return all;
    }

    private ru.solmenia.passport.domain.User user() {
        return AuthentificateService.getInstance(context()).getUser();
    }

    private ProgramManagementService programMS() {
        return FactoryService.getInstance(context()).getProgramMS();
    }
}
