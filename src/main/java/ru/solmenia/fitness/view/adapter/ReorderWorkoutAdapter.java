/*
 * Adapts a caller-owned list of workouts for reordering, showing each workout's name; getWorkouts
 * returns that same list, so changes made to it are what the caller reads back.
 */
package ru.solmenia.fitness.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.Workout;

public class ReorderWorkoutAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Workout> workouts;
	
	public ReorderWorkoutAdapter(LayoutInflater inflater, ArrayList<Workout> workouts) {
		super();
		this.inflater = inflater;
		this.workouts = workouts;
	}

	@Override
	public int getCount() {
		return workouts.size();
	}
	
	@Override
	public Workout getItem(int position) {
		return workouts.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup group) {
    	ViewHolder holder;
    	
    	// Rows are recycled: a new row is inflated only when none is given, and its TextView is
    	// cached in a ViewHolder tag so reused rows skip findViewById.
    	if (row == null) {
        	row = inflater.inflate(R.layout.reorder_simple_list_item, null);
        	holder = new ViewHolder();
        	holder.nameTV = (TextView)
        			row.findViewById(R.id.name);
        	row.setTag(holder);
    	} else {
    		holder = (ViewHolder)row.getTag();
    	}
        
		Workout workout = getItem(position);
		holder.nameTV.setText(workout.getName());
		
		return row;
	}

	/**
	 * @return the workouts
	 */
	public ArrayList<Workout> getWorkouts() {
		return workouts;
	}

	/**
	 * Holds the name view of one row and is stored as that row's tag.
	 */
	private class ViewHolder {
		TextView nameTV;
	}
}
