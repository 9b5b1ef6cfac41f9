/*
 * Lists the exercises in AddExerciseHelper's shared selection, in the order they were added, with
 * each one's muscle group name. The adapter reads that list directly, so notifyDataSetChanged
 * after any change to the list is enough to redraw it. The toolbar clears the whole selection.
 * Each row's popup can rename the exercise (saved through the program service), drop it from the
 * selection or show its info. After each change, notifyDataChange refreshes the other listener
 * fragments in the same fragment manager.
 */
package ru.solmenia.fitness.view.fragment.addexercise;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.fragment.commons.RenameDialog;
import ru.solmenia.fitness.view.utils.ShowExerciseInfoUtils;
import ru.obnolio.utilcommons.StringUtils;

public class CheckedExercisesFragment extends Fragment implements AddExerciseActivity.NotifyDatasetChangeListener, RenameDialog.RenameListener<IExercise>{
	
	/**
	 * The shared list from AddExerciseHelper, not a copy, so ticks made in the other fragment show
	 * up here after dataChanged.
	 */
	private List<IExercise> selectedExercises;
	private ExercisesAdapter adapter;
	
	private ProgramManagementService programMS;

	protected IExercise exerciseForMenu;
	
    public static CheckedExercisesFragment getInstance(){
    	CheckedExercisesFragment fragment = new CheckedExercisesFragment();
    	return fragment;
    }
    
	@Override
	public void dataChanged() {
		// Called by the other fragment after it changes the selection; the adapter re-reads the
		// shared list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		programMS = FactoryService.getInstance(getActivity()).getProgramMS();
		selectedExercises = AddExerciseHelper.getInstance().getSelectedExercises();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.checked_exercises_fragment_layout, container,false);
		Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.selected_exercises_menu);
		toolbar.setOnMenuItemClickListener(menuClickListener);
		ListView list = (ListView) parent.findViewById(R.id.list);
		// The adapter holds no data of its own, so one instance can be reused across view
		// recreations.
		if(adapter == null){
			adapter = new ExercisesAdapter();
		}
		list.setAdapter(adapter);
		return parent;
	}
	
	private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()){
			case R.id.unselectAllItem:{
				// Clears the shared list, which also unticks every box in the full list once it is
				// refreshed.
				selectedExercises.clear();
				adapter.notifyDataSetChanged();
				notifyDataChange();
				break;
			}
			}
			return true;
		}
	};
	
	@Override
	public void renameSource(String name, IExercise renameObject) {
		// Empty names are ignored. The exercise object is renamed in place and saved, so the full
		// list shows the new name after the notification.
		if(!StringUtils.isEmpty(name)){
			renameObject.setName(name);
			programMS.updateExercise(renameObject);
			adapter.notifyDataSetChanged();
			notifyDataChange();
		}
	}
	
	private void notifyDataChange() {
		// Refreshes every other fragment in the manager that listens for changes. This fragment is
		// skipped because its caller has already refreshed it.
		List<Fragment> fragments = getFragmentManager().getFragments();
		for(Fragment f: fragments){
			if(f instanceof AddExerciseActivity.NotifyDatasetChangeListener && !f.equals(this)){
				((AddExerciseActivity.NotifyDatasetChangeListener) f).dataChanged();
			}
		}
	}
	
	/**
	 * Positions index straight into the shared selection list, so count, item and id always follow
	 * its current contents.
	 */
	private class ExercisesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return selectedExercises.size();
		}

		@Override
		public IExercise getItem(int position) {
			return selectedExercises.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder vh;
			if(row == null){
				LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
				row = lInflater.inflate(R.layout.exercise_list_item, null);
				vh = new ViewHolder();
				vh.gymnasticTV = (TextView)row.findViewById(R.id.name);
				vh.mGroupTV = (TextView) row.findViewById(R.id.nameGroup);
				vh.popupBtn = row.findViewById(R.id.popupBtnWrapper);
				row.setTag(vh);
			} else {
				vh = (ViewHolder) row.getTag();
			}
			IExercise e = getItem(position);
			// Each row shows the muscle group name as well, since this list is not grouped.
			vh.mGroupTV.setText(e.getMuscleGroup().getName());
			vh.gymnasticTV.setText(getItem(position).getName());
			vh.popupBtn.setTag(e);
			// The tag tells popupClickListener which exercise this row shows; it is reset on each
			// bind because rows are recycled.
			vh.popupBtn.setOnClickListener(popupClickListener);
			return row;
		}
		
		private class ViewHolder {
			TextView gymnasticTV;
			TextView mGroupTV;
			View popupBtn;
		}
	}
	
	public View.OnClickListener popupClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stored so the popup item handler knows which exercise was chosen.
			exerciseForMenu = (IExercise)v.getTag();
			PopupMenu popupMenu = new PopupMenu(getActivity(), v);
			popupMenu.inflate(R.menu.add_exercise_menu);
			popupMenu.setOnMenuItemClickListener(popupMenuClickListener);
			popupMenu.show();
		}
	};
	
	protected PopupMenu.OnMenuItemClickListener popupMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(exerciseForMenu != null){
				switch(item.getItemId()){
				case R.id.renameItem:{
					RenameDialog<IExercise> renameDialog = new RenameDialog<IExercise>();
					renameDialog.setName(exerciseForMenu.getName());
					renameDialog.setRenameObject(exerciseForMenu);
					renameDialog.setListener(CheckedExercisesFragment.this);
					renameDialog.show(getFragmentManager(), "rename_dialog");
					break;
				}
				case R.id.deleteItem:{
					// Deleting here only removes the exercise from the selection; nothing is
					// removed from storage. The full list then shows it unticked after the
					// notification.
					selectedExercises.remove(exerciseForMenu);
					adapter.notifyDataSetChanged();
					notifyDataChange();
					break;
				}
				case R.id.aboutItem:{
					ShowExerciseInfoUtils.showInfo(exerciseForMenu, getActivity());
					break;
				}
				}
			}
			return false;
		}
	};
}
