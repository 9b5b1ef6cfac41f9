/*
 * Shows every exercise for the current location, grouped under the group names returned by the
 * program service, with a checkbox per row that adds or removes the exercise in the shared
 * selection list from AddExerciseHelper. The toolbar creates a new exercise or selects or
 * unselects everything, and each row's popup opens rename, delete or info actions, whose dialogs
 * call back into renameSource, deleteSource and newExercise. After any change, notifyDataChange
 * asks every other NotifyDatasetChangeListener fragment in the same fragment manager to refresh.
 * dataChanged lets those fragments refresh this list in return. onCreate must run before
 * onCreateView, because building the adapter needs programMS and the selection list.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.fragment.commons.CreateExerciseFragment;
import ru.solmenia.fitness.view.fragment.commons.DeleteSourceDialog;
import ru.solmenia.fitness.view.fragment.commons.RenameDialog;
import ru.solmenia.fitness.view.utils.ShowExerciseInfoUtils;
import ru.obnolio.utilcommons.StringUtils;

public class AllExercisesFragment extends Fragment implements AddExerciseActivity.NotifyDatasetChangeListener, RenameDialog.RenameListener<IExercise>, DeleteSourceDialog.DeleteSourceListener<IExercise>, CreateExerciseFragment.CreateNewExerciseListener{
	
	/**
	 * The same list object that AddExerciseHelper holds, so a tick here is seen by the other
	 * fragment without copying.
	 */
	private List<IExercise> selectedExercises;
	private ExpandableListView list;
	/**
	 * Kept across onCreateView calls, so a recreated view reuses the grouping already built
	 * instead of querying the service again.
	 */
	private ExercisesListAdapter adapter;

	/**
	 * Set by popupClickListener from the tapped row before the popup opens, and read by
	 * popupMenuClickListener when an item is chosen.
	 */
	private IExercise exerciseForMenu;

	private ProgramManagementService programMS;
	
    protected PopupMenu.OnMenuItemClickListener popupMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(exerciseForMenu != null){
				switch(item.getItemId()){
				case R.id.renameItem:{
					RenameDialog<IExercise> renameDialog = new RenameDialog<IExercise>();
					renameDialog.setName(exerciseForMenu.getName());
					renameDialog.setRenameObject(exerciseForMenu);
					renameDialog.setListener(AllExercisesFragment.this);
					renameDialog.show(getFragmentManager(), "rename_dialog");
					break;
				}
				case R.id.deleteItem:{
					DeleteSourceDialog<IExercise> deleteDialog = new DeleteSourceDialog<IExercise>();
					deleteDialog.setOptionString(getString(R.string.delete_exercise_warning));
					deleteDialog.setDeleteObject(exerciseForMenu);
					deleteDialog.setListener(AllExercisesFragment.this);
					deleteDialog.show(getFragmentManager(), "delete_dialog");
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
	
	public View.OnClickListener popupClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the exercise bound to this row in getChildView, so the menu acts on that
			// row's exercise.
			exerciseForMenu = (IExercise)v.getTag();
			PopupMenu popupMenu = new PopupMenu(getActivity(), v);
			popupMenu.inflate(R.menu.add_exercise_menu);
			popupMenu.setOnMenuItemClickListener(popupMenuClickListener);
			popupMenu.show();
		}
	};
	
	@Override
	public void dataChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void deleteSource(IExercise source) {
		// The adapter holds a snapshot of the grouped map and of its flat list, so after deleting
		// from storage and from the selection it is rebuilt from a fresh query. The other
		// fragments are told, so a checked list drops the deleted entry too.
		programMS.delete(source);
		AddExerciseHelper.getInstance().getSelectedExercises().remove(source);
		Map<String, List<IExercise>> allExercises = programMS.getAllExercisesWithGroups(Location.getCurrentLocation(getActivity()));
		adapter = new ExercisesListAdapter(allExercises);
		list.setAdapter(adapter);
		notifyDataChange();
	}
	
	@Override
	public void newExercise(IExercise exercise) {
		// A newly created exercise starts out selected. The adapter is then rebuilt so the
		// exercise appears under its group.
		selectedExercises.add(exercise);
		Map<String, List<IExercise>> allExercises = programMS.getAllExercisesWithGroups(Location.getCurrentLocation(getActivity()));
		adapter = new ExercisesListAdapter(allExercises);
		list.setAdapter(adapter);
		notifyDataChange();
	}
	
    public static AllExercisesFragment getInstance(){
    	AllExercisesFragment fragment = new AllExercisesFragment();
    	return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedExercises = AddExerciseHelper.getInstance().getSelectedExercises();
		programMS = FactoryService.getInstance(getActivity()).getProgramMS();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.choice_exercises_layout, container, false);
		Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.all_exercises_menu);
		toolbar.setOnMenuItemClickListener(menuClickListener);
		list = (ExpandableListView) parent.findViewById(R.id.list);
		// The service is queried only when this fragment instance has no adapter yet.
		if(adapter == null){
			Map<String, List<IExercise>> allExercises = programMS.getAllExercisesWithGroups(Location.getCurrentLocation(getActivity()));
			adapter = new ExercisesListAdapter(allExercises);
		}
		list.setAdapter(adapter);
		return parent;
	}
	
	@Override
	public void renameSource(String name, IExercise renameObject) {
		// Empty names are ignored. The name is set on the exercise object itself, so the same
		// object in the shared selection shows the new name once the other fragments refresh.
		if(!StringUtils.isEmpty(name)){
			renameObject.setName(name);
			programMS.updateExercise(renameObject);
			adapter.notifyDataSetChanged();
			notifyDataChange();
		}
	}
	
	private void notifyDataChange() {
		// Every fragment in the manager that listens for changes is refreshed, except this one,
		// whose caller has already refreshed its own list. dataChanged does not notify in turn, so
		// the refresh cannot loop.
		List<Fragment> fragments = getFragmentManager().getFragments();
		for(Fragment f: fragments){
			if(f instanceof AddExerciseActivity.NotifyDatasetChangeListener && !f.equals(this)){
				((AddExerciseActivity.NotifyDatasetChangeListener) f).dataChanged();
			}
		}
	}
	
	private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()){
			case R.id.addItem:{
				CreateExerciseFragment createExerciseFragment = CreateExerciseFragment.getInstance();
				createExerciseFragment.setListener(AllExercisesFragment.this);
				createExerciseFragment.show(getFragmentManager(), "create_exercise_fragment");
				break;
			}
			case R.id.selectAllItem:{
				// The list is cleared before addAll so that exercises already selected are not
				// added a second time.
				selectedExercises.clear();
				selectedExercises.addAll(adapter.getAllExercises());
				adapter.notifyDataSetChanged();
				notifyDataChange();
				break;
			}
			case R.id.unselectAllItem:{
				selectedExercises.clear();
				adapter.notifyDataSetChanged();
				notifyDataChange();
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * Adapts the grouped map to the expandable list. mGroups fixes the group order from the map's
	 * key order, and group positions index into it. The constructor also flattens all groups into
	 * allExercises, which select-all uses.
	 */
	private class ExercisesListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

		private List<IExercise> allExercises = new ArrayList<>();

		private List<String> mGroups;
	    private Map<String, List<IExercise>> mChildren;
	    
	    public ExercisesListAdapter(Map<String, List<IExercise>> exercises){
	    	mGroups = new ArrayList<>();
	    	mGroups.addAll(exercises.keySet());
	    	mChildren = exercises;
	    	for(List<IExercise> e : exercises.values()){
	    		allExercises.addAll(e);
	    	}
	    }
		
	    public List<IExercise> getAllExercises(){
	    	return allExercises;
	    }
		
		@Override
		public IExercise getChild(int groupPos, int childPos) {
	        // The group position picks a name from mGroups, and that name picks the child list
	        // from the map.
	        return mChildren.get(mGroups.get(groupPos)).get(childPos);
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			// Ids are plain positions, which agrees with hasStableIds returning false.
			return childPos;
		}

		@Override
		public int getChildrenCount(int groupPos) {
	        return mChildren.get(mGroups.get(groupPos)).size();
		}

		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View row, ViewGroup parent) {
			ViewHolder holder;
	        if(row == null){
	            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_gymnastic_list_item, null);
	            holder = new ViewHolder();
	            holder.name = (CheckBox) row.findViewById(R.id.gymnasticChbx);
	            holder.popup = (LinearLayout) row.findViewById(R.id.popupBtnWrapper);
	            row.setTag(holder);
	        } else {
	        	holder = (ViewHolder) row.getTag();
	        }
	        IExercise e = this.getChild(groupPos, childPos);
	        holder.name.setText(e.getName());
	        // Rows are recycled, so the checked state is worked out on every bind from whether the
	        // exercise is in the shared selection.
	        holder.name.setChecked(selectedExercises.contains(e));
	        holder.name.setOnClickListener(this);
	        // The tag is reset on each bind, so a recycled checkbox points at the exercise now
	        // shown and not the one shown before.
	        holder.name.setTag(e);
	        holder.popup.setTag(e);
	        holder.popup.setOnClickListener(popupClickListener);
	        row.setOnClickListener(this);
	        return row;
		}

		public Map<String, List<IExercise>> getData() {
			return mChildren;
		}
		
		@Override
		public Object getGroup(int groupPos) {
			return mGroups.get(groupPos);
		}

		@Override
		public int getGroupCount() {
	        return mGroups.size();
		}

		@Override
		public long getGroupId(int groupPos) {
			return groupPos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View row, ViewGroup parent) {
	        if(row == null){
	            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_exercise_group_list_item, null);
	        }
	        TextView txtView = (TextView) row.findViewById(R.id.group_name);
	        txtView.setText(mGroups.get(groupPos));
	        return row;
		}

		@Override
		public boolean hasStableIds() {
	        return false;
		}

		@Override
		public boolean isChildSelectable(int groupPos, int childPos) {
			return true;
		}

		@Override
		public void onClick(View v) {
			// A CheckBox has already toggled itself when onClick runs, so isChecked is the new
			// state. A tap elsewhere on the row does not toggle anything. For example, if the box
			// is checked, the exercise is removed and the box is then unchecked by hand.
			if(v instanceof CheckBox){
				CheckBox cb = (CheckBox) v;
				if(cb.isChecked()){
					selectedExercises.add((IExercise) cb.getTag());
				} else {
					selectedExercises.remove(cb.getTag());
				}
			} else {
				// A tap on the row itself reaches this branch; the row's tag is the ViewHolder set
				// in getChildView.
				CheckBox cb = ((ViewHolder) v.getTag()).name;
				if(cb.isChecked()){
					selectedExercises.remove(cb.getTag());
				} else {
					selectedExercises.add((IExercise) cb.getTag());
				}
				cb.setChecked(!cb.isChecked());
			}
			// Only the other fragments are refreshed, because the checkbox here already shows the
			// new state.
			notifyDataChange();
		}
		
		private class ViewHolder {
			CheckBox name;
			LinearLayout popup;
		}
	}

}
