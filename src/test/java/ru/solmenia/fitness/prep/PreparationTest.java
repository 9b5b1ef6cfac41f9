/*
 * Drives the planning screens from the main screen's start button under Robolectric, acting as a
 * user would: toolbar items, name and confirm dialogs, row popup menus, list taps, drags in the
 * reorder dialog and touches on the number wheel. After each step it checks both what the screen
 * shows and what ProgramManagementService returns in English. openPreparation must run first in
 * every test, because it sets the shared fields programMS and prep, and most helpers act on the
 * fragment prep currently shows. The exercise catalogue is a separate AddExerciseActivity built
 * from the intent prep starts for a result. Its result is handed back to prep, which is how picked
 * exercises reach the workout.
 */
package ru.solmenia.fitness.prep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.PreparationActivity;
import ru.solmenia.fitness.view.WebActivity;
import ru.solmenia.fitness.view.fragment.addexercise.AddExerciseHelper;
import ru.solmenia.fitness.view.fragment.addexercise.AllExercisesFragment;
import ru.solmenia.fitness.view.fragment.addexercise.CheckedExercisesFragment;
import ru.solmenia.fitness.view.fragment.preparation.ProgramsFragment;
import ru.solmenia.fitness.view.fragment.preparation.SetsFragment;
import ru.solmenia.fitness.view.fragment.preparation.WorkoutExercisesFragment;
import ru.solmenia.fitness.view.fragment.preparation.WorkoutsFragment;
import ru.obnolio.viewcommons.views.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Planning from the main screen's start button: programs, workouts, exercises, the catalogue, sets.
 */
public class PreparationTest extends AppTestBase {

    /**
     * Read-back of the stored plan, used to check the screens against what was actually saved.
     */
    private ProgramManagementService programMS;
    /**
     * The preparation activity under test; a test may replace it with one built from a different
     * intent.
     */
    private PreparationActivity prep;

    @Test
    public void programsAreCreatedRenamedAndDeleted() {
        openPreparation();
        ProgramsFragment programs = (ProgramsFragment) current();

        toolbar(R.id.addItem);
        // A name made only of spaces is refused, so no program is stored.
        enterName("get_name_dialog", "   ");
        assertEquals(0, programNames().size());

        toolbar(R.id.addItem);
        enterName("get_name_dialog", "Strength");
        assertEquals("[Strength]", programNames().toString());

        // Program rows open their menu from popupWrapper; the rename is checked both in storage
        // and in the row's own text.
        popup(row(0).findViewById(R.id.popupWrapper), R.id.renameItem);
        enterName("rename_dialog", "Power");
        assertEquals("[Power]", programNames().toString());
        assertEquals("Power", ((TextView) row(0).findViewById(R.id.name)).getText().toString());

        // Deleting goes through a confirm dialog; afterwards both the store and the list adapter
        // are empty.
        popup(row(0).findViewById(R.id.popupWrapper), R.id.deleteItem);
        confirm("delete_dialog");
        assertEquals(0, programNames().size());
        assertEquals(0, list(programs).getCount());
    }

    @Test
    public void workoutsAreCreatedRenamedDeletedAndReordered() {
        openPreparation();
        IProgram program = openNewProgram("Split");
        // The four workouts become rows 0 to 3 in the order they were created.
        for (String name : new String[]{"A", "B", "C", "D"}) {
            toolbar(R.id.addItem);
            enterName("get_name_dialog", name);
        }
        // Row 1 is B and row 3 is D, so after the rename and the delete the order is [A, Back day,
        // C].
        popup(row(1).findViewById(R.id.popupWrapper), R.id.renameItem);
        enterName("rename_dialog", "Back day");
        popup(row(3).findViewById(R.id.popupWrapper), R.id.deleteItem);
        confirm("delete_dialog");
        assertEquals("[A, Back day, C]", workoutNames(program).toString());

        toolbar(R.id.reorderItem);
        View reorder = ((DialogFragment) prep.getSupportFragmentManager().findFragmentByTag("reorder_fragment")).getView();
        // Dragging row 0 (A) onto row 2 moves it to the end, so [A, Back day, C] becomes [Back
        // day, C, A], and Save stores that order.
        drag((ListView) reorder.findViewById(R.id.list), 0, 2);
        reorder.findViewById(R.id.saveBtn).performClick();
        idle();
        assertEquals("[Back day, C, A]", workoutNames(program).toString());
        assertEquals("C", ((TextView) row(1).findViewById(R.id.name)).getText().toString());

        // Cancel after a drag leaves the order as it was: the first row still opens the workout it shows.
        toolbar(R.id.reorderItem);
        reorder = ((DialogFragment) prep.getSupportFragmentManager().findFragmentByTag("reorder_fragment")).getView();
        drag((ListView) reorder.findViewById(R.id.list), 0, 2);
        reorder.findViewById(R.id.cancelBtn).performClick();
        idle();
        assertEquals("Back day", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
        // Tapping the first row opens that workout's exercises, whose toolbar subtitle names the
        // workout that was opened.
        click(0);
        assertEquals("Back day", ((Toolbar) current().getView().findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("[Back day, C, A]", workoutNames(program).toString());
    }

    @Test
    public void exercisesAndASupersetAreAddedRenamedDeletedAndReordered() {
        openPreparation();
        IWorkout workout = openNewWorkout();

        // In plain mode each picked exercise becomes its own entry in the workout.
        Intent request = openCatalogue(AddExerciseActivity.ADD_EXERCISES_TYPE);
        AddExerciseActivity add = catalogue(request);
        pick(add, "Bench press");
        pick(add, "Squat");
        pick(add, "Lunges");
        returnFromCatalogue(add, request);

        // In superset mode the two picks become one entry, which exerciseNames reports as
        // "Pull-ups+Deadlift".
        request = openCatalogue(AddExerciseActivity.ADD_SUPER_EXERCISES_TYPE);
        add = catalogue(request);
        pick(add, "Pull-ups");
        pick(add, "Deadlift");
        returnFromCatalogue(add, request);
        assertEquals("[Bench press, Squat, Lunges, Pull-ups+Deadlift]", exerciseNames(workout).toString());
        // Four rows: three plain entries plus one superset.
        assertEquals(4, list(current()).getCount());

        // Exercise rows open their menu from popupBtnWrapper, unlike the popupWrapper of program
        // and workout rows.
        popup(row(0).findViewById(R.id.popupBtnWrapper), R.id.renameItem);
        enterName("rename_dialog", "Barbell bench press");
        // Row 2 is Lunges.
        popup(row(2).findViewById(R.id.popupBtnWrapper), R.id.deleteItem);
        confirm("delete_dialog");
        assertEquals("[Barbell bench press, Squat, Pull-ups+Deadlift]", exerciseNames(workout).toString());

        toolbar(R.id.reorderItem);
        View reorder = ((DialogFragment) prep.getSupportFragmentManager().findFragmentByTag("reorder_fragment")).getView();
        // Dragging the superset from row 2 onto row 0 gives [Pull-ups+Deadlift, Barbell bench
        // press, Squat].
        drag((ListView) reorder.findViewById(R.id.list), 2, 0);
        reorder.findViewById(R.id.saveBtn).performClick();
        idle();
        assertEquals("[Pull-ups+Deadlift, Barbell bench press, Squat]", exerciseNames(workout).toString());

        // "edit" of the next workout on the main screen opens the workout's exercises at once
        Intent edit = new Intent(context(), PreparationActivity.class).putExtra("workout", (java.io.Serializable) workout);
        // Built from an intent that carries the workout, so it opens straight on that workout's
        // three remaining exercises.
        prep = Robolectric.buildActivity(PreparationActivity.class, edit).setup().get();
        assertTrue(current() instanceof WorkoutExercisesFragment);
        assertEquals(3, list(current()).getCount());
    }

    @Test
    public void catalogueSelectsCreatesRenamesAndDeletesExercises() {
        openPreparation();
        IWorkout workout = openNewWorkout();
        Intent request = openCatalogue(AddExerciseActivity.ADD_EXERCISES_TYPE);
        AddExerciseActivity add = catalogue(request);
        AllExercisesFragment all = fragment(add, AllExercisesFragment.class);
        // The selection list is fetched once and checked again after each later action.
        List<IExercise> selected = AddExerciseHelper.getInstance().getSelectedExercises();
        // Size of the catalogue across all groups, read from storage; it is the baseline for the
        // create and delete checks.
        int catalogueSize = catalogueNames().size();

        // Select all ticks every exercise in the catalogue.
        toolbar(all, R.id.selectAllItem);
        assertEquals(catalogueSize, selected.size());
        ((ViewGroup) ((ViewGroup) add.findViewById(R.id.slidingTabs)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, ((android.support.v4.view.ViewPager) add.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(catalogueSize, ((ListView) fragment(add, CheckedExercisesFragment.class).getView()
                .findViewById(R.id.list)).getAdapter().getCount());
        toolbar(all, R.id.unselectAllItem);
        assertEquals(0, selected.size());
        // After unselect all only Squat is ticked, so the exercise created next is added after it.
        pick(add, "Squat");

        toolbar(all, R.id.addItem);
        View create = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("create_exercise_fragment")).getView();
        ((EditText) create.findViewById(R.id.name)).setText("Farmer walk");
        ListView measures = (ListView) create.findViewById(R.id.measures);
        String measureNames = texts(measures);
        assertTrue(measureNames, measureNames.contains("Duration in seconds") && measureNames.contains("Duration in minutes"));
        // Ticks the second measure row; the dialog refuses to save without a measure.
        measures.getChildAt(1).performClick();
        create.findViewById(R.id.saveBtn).performClick();
        idle();
        assertTrue(catalogueNames().contains("Farmer walk"));
        // Saving stores the new exercise in the catalogue and also adds it to the selection.
        assertEquals("[Squat, Farmer walk]", names(selected).toString());

        popup(catalogueRow(add, "Farmer walk").findViewById(R.id.popupBtnWrapper), R.id.renameItem);
        enterName(add, "rename_dialog", "Farmer carry");
        assertTrue(catalogueNames().contains("Farmer carry"));
        popup(catalogueRow(add, "Farmer carry").findViewById(R.id.popupBtnWrapper), R.id.deleteItem);
        confirm(add, "delete_dialog");
        // Create followed by delete brings the catalogue back to its starting size.
        assertEquals(catalogueSize, catalogueNames().size());
        assertFalse(catalogueNames().contains("Farmer carry"));

        returnFromCatalogue(add, request);
        // Only Squat reaches the workout, because deleting Farmer carry also dropped it from the
        // selection.
        assertEquals("[Squat]", exerciseNames(workout).toString());
    }

    @Test
    public void setsAreEnteredByKeyboardAndWheelAndShownAgain() {
        openPreparation();
        IWorkout workout = openNewWorkout();
        Intent request = openCatalogue(AddExerciseActivity.ADD_EXERCISES_TYPE);
        AddExerciseActivity add = catalogue(request);
        pick(add, "Bench press");
        returnFromCatalogue(add, request);

        // With the preference at "1", the set fields below are filled by setText.
        numberInputMode("1");
        openSets();
        // Three adds and one remove give two sets more than the screen started with.
        final int count = sets().getChildCount() + 2;
        for (int i = 0; i < 3; i++) toolbar(R.id.addItem);
        toolbar(R.id.removeItem);
        assertEquals(count, sets().getChildCount());
        // Set 0 and set 1 are the first two panels in the set list.
        field(0, "Repetitions").setText("12");
        field(1, "Repetitions").setText("10");

        numberInputMode("0");
        // With the preference at "0", clicking the field opens the numeric_dialog wheels instead.
        field(1, "Weight").performClick();
        idle();
        View wheels = ((DialogFragment) prep.getSupportFragmentManager().findFragmentByTag("numeric_dialog")).getView();
        WheelView integer = (WheelView) wheels.findViewById(R.id.integer_wheel);
        // The test expects the wheel to move two items. row assumes three visible rows: with a
        // height of 300, row is 100, and the finger goes down at 250 and moves to 0, two and a
        // half rows up.
        int weight = integer.getCurrentItem() + 2;
        int row = integer.getHeight() / 3;
        touch(integer, MotionEvent.ACTION_DOWN, row * 5 / 2);
        touch(integer, MotionEvent.ACTION_MOVE, 0);
        wheels.findViewById(R.id.save_button).performClick();
        idle();
        // On this screen the field shows two decimals, so a weight of 7 reads "7.00".
        assertEquals(weight + ".00", field(1, "Weight").getText().toString());

        prep.onBackPressed();
        final WorkoutExercise we = programMS.getExercises(workout, Location.ENGLISH).get(0);
        // Leaving the screen saves the sets; storage is polled for up to 10000 ms until it holds
        // count sets, so the checks do not depend on when the save completes.
        waitUntil(() -> programMS.getMeasureSets(we, Location.ENGLISH).size() == count, 10000);
        List<Set> sets = programMS.getMeasureSets(we, Location.ENGLISH);
        assertEquals(12.0, value(sets.get(0), "Repetitions"), 0);
        assertEquals(10.0, value(sets.get(1), "Repetitions"), 0);
        assertEquals(weight, value(sets.get(1), "Weight"), 0);

        // Reopening loads the values back from storage, now shown with one decimal, for example
        // "12.0".
        openSets();
        assertEquals("12.0", field(0, "Repetitions").getText().toString());
        assertEquals(weight + ".0", field(1, "Weight").getText().toString());
    }

    @Test
    public void exerciseInfoOpensItsPage() {
        openPreparation();
        IWorkout workout = openNewWorkout();
        Intent request = openCatalogue(AddExerciseActivity.ADD_EXERCISES_TYPE);
        AddExerciseActivity add = catalogue(request);
        pick(add, "Deadlift");
        returnFromCatalogue(add, request);

        // The about item starts WebActivity with a url ending in /phone/exercise/ and the stored
        // exercise's id; building that activity shows its WebView loaded the same url.
        popup(row(0).findViewById(R.id.popupBtnWrapper), R.id.aboutItem);
        Intent web = shadowOf(prep).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        long id = programMS.getExercises(workout, Location.ENGLISH).get(0).getExercise().getId();
        assertTrue(web.getStringExtra("url").endsWith("/phone/exercise/" + id));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void planRulesRefuseBadInput() {
        openPreparation();
        IWorkout workout = openNewWorkout();

        // a superset of one exercise is refused
        Intent request = openCatalogue(AddExerciseActivity.ADD_SUPER_EXERCISES_TYPE);
        AddExerciseActivity add = catalogue(request);
        pick(add, "Squat");
        returnFromCatalogue(add, request);
        // The refusal shows a toast and leaves the workout empty.
        assertEquals(add.getString(R.string.count_of_gymnastic_is_low), ShadowToast.getTextOfLatestToast());
        assertEquals(0, exerciseNames(workout).size());

        // a new exercise needs a name and a measure; the refused pick is not kept
        request = openCatalogue(AddExerciseActivity.ADD_EXERCISES_TYPE);
        add = catalogue(request);
        assertTrue(AddExerciseHelper.getInstance().getSelectedExercises().isEmpty());
        int catalogueSize = catalogueNames().size();
        toolbar(fragment(add, AllExercisesFragment.class), R.id.addItem);
        View create = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("create_exercise_fragment")).getView();
        // The name is checked before the measures: with neither given the name error shows, and
        // with a name but no measure the measures error shows.
        create.findViewById(R.id.saveBtn).performClick();
        assertEquals(add.getString(R.string.empty_name_field_error), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.name)).setText("Plank");
        create.findViewById(R.id.saveBtn).performClick();
        assertEquals(add.getString(R.string.empty_measures_list), ShadowToast.getTextOfLatestToast());
        // Neither refused save added anything to the catalogue.
        assertEquals(catalogueSize, catalogueNames().size());
        pick(add, "Squat");
        returnFromCatalogue(add, request);
        assertEquals("[Squat]", exerciseNames(workout).toString());

        // the last set is never removed
        openSets();
        toolbar(R.id.addItem);
        // Starting from one set, one add and two removes end at one; the second remove has no
        // effect.
        toolbar(R.id.removeItem);
        toolbar(R.id.removeItem);
        assertEquals(1, sets().getChildCount());
    }

    // ---- the way there ----

    private void openPreparation() {
        // Sets programMS and prep; every test calls this first.
        FragmentActivity main = startApp();
        programMS = FactoryService.getInstance(context()).getProgramMS();
        main.findViewById(R.id.main_start_training_btn).performClick();
        // The start button starts PreparationActivity; its intent is taken from the main
        // activity's shadow and built through the full lifecycle.
        prep = Robolectric.buildActivity(PreparationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private IProgram openNewProgram(String name) {
        toolbar(R.id.addItem);
        enterName("get_name_dialog", name);
        // Tapping row 0 opens the new program's workouts. The value returned is the first stored
        // program, which is this one only while it is the only program.
        click(0);
        assertTrue(current() instanceof WorkoutsFragment);
        return programMS.getAllComplexes(Location.ENGLISH).get(0);
    }

    private IWorkout openNewWorkout() {
        IProgram program = openNewProgram("Program");
        toolbar(R.id.addItem);
        enterName("get_name_dialog", "Monday");
        // Opens the new workout's exercises; as in openNewProgram, element 0 of storage is
        // returned.
        click(0);
        assertTrue(current() instanceof WorkoutExercisesFragment);
        return programMS.getWorkouts(program, Location.ENGLISH).get(0);
    }

    private void openSets() {
        click(0);
        assertTrue(current() instanceof SetsFragment);
    }

    /** Asks for plain exercises or a superset; returns the intent that opens the catalogue. */
    private Intent openCatalogue(int type) {
        toolbar(R.id.addItem);
        // The clicked list position is the type constant itself, so ADD_EXERCISES_TYPE and
        // ADD_SUPER_EXERCISES_TYPE must equal the positions of their rows in type_choise_dialog.
        dialog(prep, "type_choise_dialog").getListView().performItemClick(null, type, 0);
        idle();
        // The catalogue is started for a result, and its intent is kept so the reply can be
        // matched to this request.
        return shadowOf(prep).getNextStartedActivityForResult().intent;
    }

    private AddExerciseActivity catalogue(Intent request) {
        AddExerciseActivity add = Robolectric.buildActivity(AddExerciseActivity.class, request).setup().get();
        idle();
        return add;
    }

    private void returnFromCatalogue(AddExerciseActivity add, Intent request) {
        // Save must finish the catalogue. Its result code and intent are then handed to prep as
        // the reply to request, and that reply adds the picks to the workout.
        add.findViewById(R.id.saveBtn).performClick();
        assertTrue(add.isFinishing());
        shadowOf(prep).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    /** Finds the exercise in the catalogue, opens its group and ticks it. */
    private void pick(AddExerciseActivity add, String name) {
        // catalogueRow has already expanded the group and brought the row on screen, so the click
        // lands on a visible view.
        View row = catalogueRow(add, name);
        row.performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.gymnasticChbx)).isChecked());
    }

    private View catalogueRow(AddExerciseActivity add, String name) {
        // Searches every group's children by name and expands the group that holds the match. The
        // packed child position is turned into a flat list position, and the first visible
        // position is subtracted to get the on-screen view: flat 7 with first visible 5 is child
        // view 2. A name that is not found fails the test.
        ExpandableListView list = (ExpandableListView) fragment(add, AllExercisesFragment.class).getView().findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((IExercise) adapter.getChild(g, c)).getName().equals(name)) {
                    list.expandGroup(g);
                    list.setSelectedChild(g, c, true);
                    idle();
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    return list.getChildAt(flat - list.getFirstVisiblePosition());
                }
            }
        }
        throw new AssertionError(name + " is not in the catalogue");
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, or fails
     * the test if none is there.
     */
    private static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // ---- what the plan holds ----

    private List<String> programNames() {
        List<String> names = new ArrayList<>();
        for (IProgram p : programMS.getAllComplexes(Location.ENGLISH)) names.add(p.getName());
        return names;
    }

    private List<String> workoutNames(IProgram program) {
        List<String> names = new ArrayList<>();
        for (IWorkout w : programMS.getWorkouts(program, Location.ENGLISH)) names.add(w.getName());
        return names;
    }

    /**
     * Item names are joined with "+" in item order, so Pull-ups and Deadlift give
     * "Pull-ups+Deadlift". Each entry must report itself a superset exactly when it has more than
     * one item.
     */
    private List<String> exerciseNames(IWorkout workout) {
        List<String> names = new ArrayList<>();
        for (WorkoutExercise we : programMS.getExercises(workout, Location.ENGLISH)) {
            StringBuilder name = new StringBuilder();
            for (WorkoutExerciseItem item : we.getItems()) {
                name.append(name.length() > 0 ? "+" : "").append(item.getExercise().getName());
            }
            assertEquals(we.getItems().size() > 1, we.isSuperset());
            names.add(name.toString());
        }
        return names;
    }

    private List<String> catalogueNames() {
        List<IExercise> all = new ArrayList<>();
        // Flattens every group of the catalogue into one list.
        for (List<IExercise> group : programMS.getAllExercisesWithGroups(Location.ENGLISH).values()) all.addAll(group);
        return names(all);
    }

    private static List<String> names(List<IExercise> exercises) {
        List<String> names = new ArrayList<>();
        for (IExercise e : exercises) names.add(e.getName());
        return names;
    }

    private static double value(Set set, String measure) {
        // Scans each item's measure map and returns the first value whose measure has the given
        // name; fails the test if none matches.
        for (Map<Measure, Double> values : set.getExerciseMeasures().values()) {
            for (Map.Entry<Measure, Double> v : values.entrySet()) {
                if (v.getKey().getName().equals(measure)) return v.getValue();
            }
        }
        throw new AssertionError("no " + measure);
    }

    // ---- the screen ----

    private Fragment current() {
        // The fragment in the fragmentView container, which changes as the screens move from
        // programs to workouts, exercises and sets.
        return prep.getSupportFragmentManager().findFragmentById(R.id.fragmentView);
    }

    private void toolbar(int itemId) {
        toolbar(current(), itemId);
    }

    private void toolbar(Fragment f, int itemId) {
        ((Toolbar) f.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static AdapterView<?> list(Fragment f) {
        return (AdapterView<?>) f.getView().findViewById(R.id.list);
    }

    private View row(int position) {
        // Idles first so the list is laid out. Subtracting the first visible position turns an
        // adapter position into a child index, so a row that is off screen yields null.
        idle();
        AdapterView<?> list = list(current());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void click(int position) {
        AdapterView<?> list = list(current());
        // Passes the row view, the position and the adapter's id, as a real tap would.
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private ViewGroup sets() {
        return (ViewGroup) current().getView().findViewById(R.id.list);
    }

    /** The value field of a measure in the set panel number set of SetsFragment. */
    private EditText field(int set, String measure) {
        idle();
        // Each set has its own panel, and each panel has a table of measure rows.
        ViewGroup panel = (ViewGroup) sets().getChildAt(set);
        ViewGroup table = (ViewGroup) panel.findViewById(R.id.measures_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            View r = table.getChildAt(i);
            // the value field's id is renumbered by the screen, so it is found as the row's EditText
            if (measure.equals(((TextView) r.findViewById(R.id.measure_name)).getText().toString())) {
                // Relies on the value field being the row's second child.
                return (EditText) ((ViewGroup) r).getChildAt(1);
            }
        }
        throw new AssertionError("no " + measure);
    }

    private void numberInputMode(String mode) {
        // commit writes the value synchronously, so the next screen opened already reads the new
        // mode.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("number_input_mode", mode).commit();
    }

    private static AlertDialog dialog(FragmentActivity a, String tag) {
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void enterName(String tag, String name) {
        enterName(prep, tag, name);
    }

    private void enterName(FragmentActivity a, String tag, String name) {
        // Types into the dialog's name field and presses the positive button.
        AlertDialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.name)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirm(String tag) {
        confirm(prep, tag);
    }

    private void confirm(FragmentActivity a, String tag) {
        dialog(a, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the popup menu of a row's button and clicks its item itemId. */
    private void popup(View button, int itemId) {
        // The click shows a popup window. Its menu ListView is found inside the application's
        // latest popup window, and the item is chosen by its id rather than its position; no match
        // fails the test.
        button.performClick();
        idle();
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static ListView findList(View v) {
        // Searches depth first and returns the first ListView found, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Drags row from by the finger onto row to. */
    private void drag(ListView list, int from, int to) {
        idle();
        // from and to are child indexes, so only visible rows can be dragged. The finger goes
        // down, moves and lifts at each row's vertical middle, in that order.
        View a = list.getChildAt(from);
        touch(list, MotionEvent.ACTION_DOWN, a.getTop() + a.getHeight() / 2);
        View b = list.getChildAt(to);
        touch(list, MotionEvent.ACTION_MOVE, b.getTop() + b.getHeight() / 2);
        touch(list, MotionEvent.ACTION_UP, b.getTop() + b.getHeight() / 2);
        idle();
    }

    private static void touch(View v, int action, int y) {
        // Down time and event time are both now, x is the view's horizontal centre and y is
        // relative to the view; the event is recycled once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
