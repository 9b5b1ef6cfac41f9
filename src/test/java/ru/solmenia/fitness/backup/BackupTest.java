/*
 * Drives the backup screen as a user would and compares the diary before and after each job. Each
 * test opens BackupActivity through the drawer row labelled with the backup string and builds a
 * known diary through the program and statistics services. It then runs a server backup, a server
 * restore, a file backup restored through the file picker, or a statistics clear. diary() turns
 * the data into text, so two equal snapshots mean the programs, workouts, exercises, template
 * sets, performed sets, workout statistics and latest body measures all match. freshInstall
 * reinstalls the app within one test. until polls like waitUntil, but fails through assertTrue.
 */
package ru.solmenia.fitness.backup;

import android.app.AlertDialog;
import android.app.Application;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.obnolio.utilcommons.filesystem.filedialog.FileDialog;
import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.synchronize.sd.BackupSDMaker;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.BackupActivity;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;
import ru.solmenia.passport.service.AuthentificateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup screen from the drawer: server backup and restore, file backup and restore, clearing
 * the statistics.
 */
public class BackupTest extends AppTestBase {

    /**
     * Shared by register and logIn, so the account registered earlier in a test can be signed into
     * again after freshInstall.
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void serverBackupUploadsDiaryAndMarksItSynchronized() {
        BackupActivity screen = openBackup(startApp());
        register(screen);
        makeDiary();

        // The backup runs signed in. Afterwards every not-synced list must be empty, which means
        // each diary row was marked as synchronized.
        backUpToServer(screen);

        ProgramManagementService p = programMS();
        StatisticsManagementService s = statisticMS();
        assertTrue(p.getNotSyncPrograms().isEmpty());
        assertTrue(p.getNotSyncWorkouts().isEmpty());
        assertTrue(p.getNotSyncProgramWorkouts().isEmpty());
        assertTrue(p.getNotSyncWorkoutExercises().isEmpty());
        assertTrue(p.getNotSyncWorkoutExerciseSets().isEmpty());
        assertTrue(s.getNotSyncWorkoutStatistic().isEmpty());
        assertTrue(s.getNotSyncWorkoutExerciseSetStatistics().isEmpty());
        assertTrue(s.getNotSyncWorkoutExerciseInfo().isEmpty());
        assertTrue(s.getNotSynchronizedBodyStatistic().isEmpty());
        // The backup info line ends with the success string once the upload has finished.
        assertTrue(text(screen, R.id.backupInfo).endsWith(screen.getString(R.string.success)));
    }

    @Test
    public void restoreFromServerOnFreshInstallBringsTheDiaryBack() {
        BackupActivity screen = openBackup(startApp());
        // The login is kept so the same account can be signed into after the reinstall.
        String login = register(screen);
        makeDiary();
        String diary = diary();
        backUpToServer(screen);

        freshInstall();
        screen = openBackup(startApp());
        logIn(screen, login);
        // Before the restore, the reinstalled app's diary differs from the saved one, so the
        // equality checked afterwards can only come from the restore.
        assertNotEquals(diary, diary());
        restoreFromServer(screen);

        assertEquals(diary, diary());
        assertTrue(text(screen, R.id.restoreInfo).endsWith(screen.getString(R.string.success)));
    }

    /** Nothing on the server: the code's message, and the diary on the device stays as it is. */
    @Test
    public void restoreWithNothingOnServerKeepsTheDiary() {
        BackupActivity screen = openBackup(startApp());
        register(screen);
        makeDiary();
        String diary = diary();

        // This fresh account has no server backup, so the restore must report empty data with a
        // toast.
        restoreFromServer(screen);

        assertTrue(ShadowToast.showedToast(screen.getString(R.string.data_on_server_is_empty)));
        assertEquals(diary, diary());
    }

    /** Signed out: the results show, and after the backup the next start recommends none. */
    @Test
    public void fileBackupRestoredThroughFileDialogAndMissingFileToast() {
        BackupActivity screen = openBackup(startApp());
        makeDiary();
        String diary = diary();
        screen.findViewById(R.id.backupSDBtn).performClick();
        // The wait treats the restore button becoming visible as the end of the file backup,
        // allowing up to 20 seconds.
        until(() -> screen.findViewById(R.id.restoreSDBtn).getVisibility() == View.VISIBLE, 20000);
        // The newest backup file; its name must end with .jumplbackup.
        File backup = BackupSDMaker.getLastBackupFile();
        assertTrue(backup.getName().endsWith(".jumplbackup"));
        assertTrue(screen.findViewById(R.id.backupInfo).isShown());
        assertTrue(text(screen, R.id.backupInfo).endsWith(screen.getString(R.string.success)));
        // A start right after the backup must show no recommendation dialog.
        assertNull(startApp().getSupportFragmentManager().findFragmentByTag("recommendation_dialog"));

        programMS().createProgram("Made after the backup");
        // The program made after the backup makes the diary differ, so the restore must bring it
        // back to the saved text.
        assertNotEquals(diary, diary());

        // Called directly with a null view, as the button's click handler would be, to open the
        // file picker for result.
        screen.getFileSDClick(null);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
        String start = picker.getTitle() + "/";
        assertTrue(backup.getPath().startsWith(start));
        // The picker's title is its start directory. The path below it, for example
        // a/b/x.jumplbackup, is clicked one name at a time: directories first, then the file.
        String below = backup.getPath().substring(start.length());
        for (String name : below.split("/")) {
            click(picker, name);
        }
        assertEquals(FileDialog.RESULT_OK, shadowOf(picker).getResultCode());
        // Choosing the file ends the picker with RESULT_OK, and its result intent is handed to the
        // backup screen as the pick's result.
        shadowOf(screen).receiveResult(pick.intent, FileDialog.RESULT_OK, shadowOf(picker).getResultIntent());
        until(() -> text(screen, R.id.restoreInfo).length() > 0, 20000);

        assertTrue(screen.findViewById(R.id.restoreInfo).isShown());
        assertTrue(text(screen, R.id.restoreInfo).endsWith(screen.getString(R.string.success)));
        assertEquals(diary, diary());

        assertTrue(backup.delete());
        screen.findViewById(R.id.restoreSDBtn).performClick();
        // With the file deleted, the restore button shows the not-found toast at once, with no
        // wait.
        assertEquals(screen.getString(R.string.backup_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearStatisticsKeepsProgramsAndWorkouts() {
        BackupActivity screen = openBackup(startApp());
        makeDiary();
        String before = diary();

        shadowOf(screen).clickMenuItem(R.id.clear_statistic);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(screen.getString(R.string.clear_statistic_success)), 20000);

        assertEquals(0, statisticMS().getWorkoutsCount());
        assertTrue(statisticMS().getLastBodyMeasures().isEmpty());
        // The statistics are gone, while the diary text before the statistics marker is unchanged.
        // That text covers programs, workouts, exercises and template sets.
        assertEquals(before.substring(0, before.indexOf("statistics")), diary().substring(0, diary().indexOf("statistics")));
    }

    // ----- the steps, as a user takes them -----

    private BackupActivity openBackup(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_list);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built from the adapter, and its visible texts, trimmed, are
            // compared with the backup label.
            View row = adapter.getView(i, null, drawer);
            if (texts(row).trim().equals(main.getString(R.string.backup_menu_label))) {
                drawer.performItemClick(row, i, adapter.getItemId(i));
                // A click on the matching row starts BackupActivity, whose intent is awaited for
                // up to 5 seconds.
                return Robolectric.buildActivity(BackupActivity.class, waitForStarted(main, 5000)).setup().get();
            }
        }
        throw new AssertionError("no backup item in the drawer");
    }

    private String register(BackupActivity screen) {
        String login = "backup" + System.nanoTime() + "@example.com";
        screen.findViewById(R.id.registrationBtn).performClick();
        View form = dialog(screen, "Registration account fragment");
        // The form's ids come from the passport module's R, not the app's.
        type(form, ru.solmenia.passport.R.id.login, login);
        type(form, ru.solmenia.passport.R.id.password, PASSWORD);
        type(form, ru.solmenia.passport.R.id.password_repeat, PASSWORD);
        type(form, ru.solmenia.passport.R.id.name, "Backup tester");
        form.findViewById(ru.solmenia.passport.R.id.registerBtn).performClick();
        until(() -> AuthentificateService.getInstance(context()).getUser() != null, 20000);
        return login;
    }

    private void logIn(BackupActivity screen, String login) {
        // Called directly, as the enter button's click handler would be, to open the fragment
        // tagged Login dialog.
        screen.onEnterClick(null);
        View form = dialog(screen, "Login dialog");
        type(form, ru.solmenia.passport.R.id.login, login);
        type(form, ru.solmenia.passport.R.id.password, PASSWORD);
        form.findViewById(ru.solmenia.passport.R.id.loginBtn).performClick();
        until(() -> AuthentificateService.getInstance(context()).getUser() != null, 20000);
    }

    private void backUpToServer(BackupActivity screen) {
        screen.findViewById(R.id.backupBtn).performClick();
        // Done when backupInfo has text and the progress bar is GONE; the upload gets up to 30
        // seconds.
        until(() -> text(screen, R.id.backupInfo).length() > 0
                && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE, 30000);
    }

    private void restoreFromServer(BackupActivity screen) {
        screen.findViewById(R.id.restoreBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finished when the local context records a last backup load date and the progress block
        // is GONE.
        until(() -> lContext().getLastBackupLoadDate() != null
                && screen.findViewById(R.id.restoreProgressBlock).getVisibility() == View.GONE, 30000);
    }

    /** The app removed and installed again: no database, no settings, no account; the app starts anew. */
    private void freshInstall() {
        // dropSingletons idles, clears the harness's service map and nulls the listed singletons,
        // so the onCreate below builds new ones.
        dropSingletonsQuietly();
        // The Fitness database, the default settings and every account are removed, as an
        // uninstall would remove them.
        context().deleteDatabase("Fitness");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        AccountManager accounts = AccountManager.get(context());
        for (Account account : accounts.getAccounts()) {
            accounts.removeAccountExplicitly(account);
        }
        ((Application) context()).onCreate();
    }

    /** Idles the main looper (AsyncTasks and threads run for real) until cond holds. */
    private void until(java.util.concurrent.Callable<Boolean> cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!cond.call()) {
                // The condition is checked before the deadline, so a condition that already holds
                // passes even after the timeout. On timeout, assertTrue throws an AssertionError,
                // an Error the catch below does not wrap. Exceptions thrown by cond are wrapped in
                // a RuntimeException.
                assertTrue("condition not met in " + timeoutMs + " ms", System.currentTimeMillis() < end);
                idle();
                sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void dropSingletonsQuietly() {
        try {
            // The @After cleanup, wrapped in a RuntimeException so it can be used inside a test.
            dropSingletons();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void click(FileDialog picker, String name) {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picker rows are maps whose text entry is the shown name. performItemClick gets a
            // null view and i as both the position and the id.
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("text"))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not in " + picker.getTitle());
    }

    private View dialog(BackupActivity screen, String tag) {
        // idle lets the fragment transaction run so the dialog's view exists. An unknown tag gives
        // a NullPointerException.
        idle();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String text(BackupActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // ----- the diary -----

    /** Two programs with three workouts, two exercises with two sets each, a finished workout, a body measure. */
    private void makeDiary() {
        ProgramManagementService p = programMS();
        StatisticsManagementService s = statisticMS();
        List<IExercise> catalogue = new ArrayList<IExercise>();
        // Flattens the catalogue. It needs at least two exercises for subList(0, 2).
        for (List<IExercise> group : p.getAllExercisesWithGroups(Location.ENGLISH).values()) {
            catalogue.addAll(group);
        }
        IProgram strength = p.createProgram("Strength");
        // Workouts get positions 0 and 1 in Strength, and 0 in Cardio. Only Legs gets exercises.
        IWorkout legs = p.createWorkout("Legs", strength, 0);
        p.createWorkout("Arms", strength, 1);
        p.createWorkout("Run", p.createProgram("Cardio"), 0);
        p.addExercisesToWorkout(legs, catalogue.subList(0, 2), false);

        // Dated two hours ago (7200000 ms) with a one-hour duration (3600000 ms), so the session
        // lies wholly in the past.
        Date date = new Date(System.currentTimeMillis() - 7200000);
        int statisticId = (int) s.createWorkoutStatistic(date, legs, "Fine", 3600000);
        for (WorkoutExercise exercise : p.getExercises(legs, Location.ENGLISH)) {
            Set set = p.getTemplateSet(exercise, 60.0, Location.ENGLISH);
            WorkoutExerciseItem item = exercise.getItems().get(0);
            Map<Measure, Double> values = set.getExerciseMeasures().get(item);
            for (Measure m : values.keySet()) {
                // Template values are 10 plus the measure id, and performed values are 20 plus it.
                // For measure id 3 that gives 13.0 and 23.0, recorded as set 1.
                values.put(m, 10.0 + m.getId());
                s.saveSet(item, 1, m, 20.0 + m.getId(), date, statisticId);
            }
            // The same set is saved twice, giving each exercise two identical sets.
            p.saveSets(exercise, Arrays.asList(set, set));
            s.saveWorkoutExerciseNote(statisticId, exercise, "Felt good");
        }
        // Ordered by measure id. Only the first body measure gets a value, 80.0, on the session's
        // date.
        Map<BodyMeasure, Double> body = new TreeMap<BodyMeasure, Double>((a, b) -> a.getId() - b.getId());
        body.put(s.getBodyMeasures(Location.ENGLISH).get(0), 80.0);
        s.saveBodyStatistic(date, body);
    }

    /** The programs, workouts, exercises, sets, and then the statistics, as text. */
    private String diary() {
        ProgramManagementService p = programMS();
        StatisticsManagementService s = statisticMS();
        // The period runs from the epoch to one day ahead (86400000 ms), catching every statistic.
        // A null result is treated as none.
        List<WorkoutStatisticHelper> statistics = s.getWorkoutStatisticsForPeriod(new Date(0),
                new Date(System.currentTimeMillis() + 86400000), Location.ENGLISH);
        if (statistics == null) {
            statistics = new ArrayList<WorkoutStatisticHelper>();
        }
        StringBuilder programs = new StringBuilder();
        StringBuilder done = new StringBuilder("statistics\n");
        // The program text has one line per program, for example Strength:
        // Legs(E1[..][..]E2[..][..]) Arms().
        for (IProgram program : p.getAllComplexes(Location.ENGLISH)) {
            programs.append(program.getName()).append(':');
            for (IWorkout workout : p.getWorkouts(program, Location.ENGLISH)) {
                programs.append(' ').append(workout.getName()).append('(');
                for (WorkoutExercise exercise : p.getExercises(workout, Location.ENGLISH)) {
                    WorkoutExerciseItem item = exercise.getItems().get(0);
                    programs.append(exercise.getName());
                    for (Set set : p.getMeasureSets(exercise, Location.ENGLISH)) {
                        for (Map<Measure, Double> values : set.getExerciseMeasures().values()) {
                            programs.append(values(values));
                        }
                    }
                    // Pairs every exercise with every workout statistic and appends set 1's
                    // recorded values to the statistics section.
                    for (WorkoutStatisticHelper h : statistics) {
                        done.append(exercise.getName()).append(values(
                                s.getWorkoutExerciseSetStatistic(item.getWorkoutExerciseId(), h.getWorkoutStatisticId(), 1)));
                    }
                }
                programs.append(')');
            }
            programs.append('\n');
        }
        for (WorkoutStatisticHelper h : statistics) {
            done.append(h.getProgramName()).append(' ').append(h.getWorkoutName()).append(' ')
                    .append(h.getWorkoutDate().getTime()).append(' ').append(h.getTrainingDuration()).append('\n');
        }
        List<String> body = new ArrayList<String>();
        for (Map.Entry<BodyMeasure, Double> e : s.getLastBodyMeasures().entrySet()) {
            body.add(e.getKey().getId() + "=" + e.getValue());
        }
        // Sorted as id=value strings, so the text doesn't depend on the map's iteration order.
        Collections.sort(body);
        return programs.append(done).append(body).toString();
    }

    private static String values(Map<Measure, Double> values) {
        StringBuilder sb = new StringBuilder("[");
        // Copied into a TreeMap in Measure's natural order. For example, values of 12.0 for id 2
        // and 11.0 for id 1 give [1=11.0 2=12.0 ].
        for (Map.Entry<Measure, Double> e : new TreeMap<Measure, Double>(values).entrySet()) {
            sb.append(e.getKey().getId()).append('=').append(e.getValue()).append(' ');
        }
        return sb.append(']').toString();
    }

    private ProgramManagementService programMS() {
        // Fetched from the factory on every call, so after freshInstall these return the new
        // instances.
        return FactoryService.getInstance(context()).getProgramMS();
    }

    private StatisticsManagementService statisticMS() {
        return FactoryService.getInstance(context()).getStatisticsMS();
    }

    private ru.solmenia.fitness.impl.services.LocalContext lContext() {
        return FactoryService.getInstance(context()).getContext();
    }
}
