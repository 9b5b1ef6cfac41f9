/*
 * Displays the workouts of a program and keeps them in the list object passed to the constructor,
 * changing that object in place. loadWorkouts starts a background thread that fetches workouts
 * from ProgramManagementService. It then posts to the activity's UI thread to replace the list
 * contents and notify the ListView. addTraining and delete change the same list directly. Each row
 * shows the workout name and tags its popup wrapper with the workout.
 */
package ru.solmenia.fitness.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;

public class WorkoutListAdapter extends BaseAdapter {
    /**
     * This is the caller's list, not a copy; add, delete and rewrite change it, and getWorkouts
     * hands back the same object.
     */
    private List<IWorkout> trainings;
    private LayoutInflater mInflater;

    public WorkoutListAdapter(LayoutInflater inflater, List<IWorkout> trainings) {
        this.mInflater = inflater;
        this.trainings = trainings;
    }

    public void addTraining(IWorkout training) {
        this.trainings.add(training);
        // Notifying right after the append makes the new workout appear immediately.
        notifyDataSetChanged();
    }

    /**
     * Removal relies on equals, and this method does not notify observers.
     */
    public void delete(IWorkout training) {
        this.trainings.remove(training);
    }

    public int getCount() {
        return trainings.size();
    }

    public IWorkout getItem(int position) {
        return trainings.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View row, final ViewGroup parent) {
        // Every call inflates a new row and ignores the recycled one.
        View view = mInflater.inflate(R.layout.abstract_simple_name_list_item, null);

        TextView nameTV = (TextView) view.findViewById(R.id.name_complex);
        IWorkout training = getItem(position);
        nameTV.setText(training.getName());

        View popupBtn = view.findViewById(R.id.popupWrapper);
        // The workout is stored on the wrapper so click handling attached elsewhere can read it
        // from the tag.
        popupBtn.setTag(training);
        return view;
    }

    public List<IWorkout> getWorkouts() {
        return this.trainings;
    }

    /**
     * Returns at once; the list changes later, when the loader's result reaches the UI thread.
     */
    public void loadWorkouts(IProgram program, ProgramManagementService programMS, Activity activity, Location location) {
        (new Loader(program, programMS, activity, location)).start();
    }

    /**
     * Clearing and refilling keeps the same list object, so anyone holding it through getWorkouts
     * sees the new contents.
     */
    private void rewrite(List<IWorkout> trainings) {
        this.trainings.clear();
        this.trainings.addAll(trainings);
    }

    private class Loader extends Thread {

        private IProgram program;
        private ProgramManagementService programMS;
        private Activity activity;
        private Location location;

        public Loader(IProgram complex, ProgramManagementService complexMS,
                      Activity activity, Location location) {
            program = complex;
            programMS = complexMS;
            this.activity = activity;
            this.location = location;
        }

        @Override
        public void run() {
            super.run();
            // The service call runs on the loader thread, so a slow fetch does not block the UI.
            final List<IWorkout> workouts = programMS.getWorkouts(program, location);
            // The list is changed and observers notified on the UI thread, where the ListView
            // reads the adapter.
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    rewrite(workouts);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
