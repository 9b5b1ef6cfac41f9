/*
 * Shows the user's training programs in a grid and lets the user add, rename, delete or open one.
 * The grid's list is loaded once from the program management service for the current location and
 * kept in an adapter that outlives the view. The add and info actions are reachable from both the
 * toolbar listener and onOptionsItemSelected. Each cell's popup button records its program in a
 * shared field before opening a rename/delete menu, and the chosen dialog calls back into this
 * fragment. Every callback saves through the service first, then edits the adapter's list in place
 * and calls notifyDataSetChanged. Tapping a cell replaces this fragment with the workouts screen
 * for that program and adds it to the back stack.
 */
package ru.solmenia.fitness.view.fragment.preparation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.fragment.commons.DeleteSourceDialog;
import ru.solmenia.fitness.view.fragment.commons.GetNameDialog;
import ru.solmenia.fitness.view.fragment.commons.RenameDialog;
import ru.solmenia.passport.service.AuthentificateService;
import ru.obnolio.utilcommons.StringUtils;

public class ProgramsFragment extends Fragment implements RenameDialog.RenameListener<IProgram>, DeleteSourceDialog.DeleteSourceListener<IProgram>, GetNameDialog.GetNameListener {

    /**
     * Built only in onCreateView when still null, so a fragment coming back from the back stack
     * reuses the list it already loaded and edited instead of querying the service again.
     */
    private ProgramsAdapter adapter;

    private ProgramManagementService programMS;
    private LocalContext lContext;
    private AuthentificateService authService;

    /**
     * Written by a cell's popup button just before its menu is shown and read by
     * popupMenuLickListener, so it always refers to the program whose menu was opened most
     * recently.
     */
    private IProgram programForPopupMenu;

    private PopupMenu.OnMenuItemClickListener popupMenuLickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Before any popup has opened there is no target, so the click is reported as not
            // handled.
            if(programForPopupMenu == null) return false;
            switch(item.getItemId()) {
                case R.id.renameItem:
                    RenameDialog<IProgram> renameDialog = new RenameDialog<>();
                    renameDialog.setName(programForPopupMenu.getName());
                    renameDialog.setRenameObject(programForPopupMenu);
                    renameDialog.setListener(ProgramsFragment.this);
                    renameDialog.show(getFragmentManager(), "rename_dialog");
                    break;
                case R.id.deleteItem:
                    DeleteSourceDialog<IProgram> deleteDialog = new DeleteSourceDialog<>();
                    deleteDialog.setDeleteObject(programForPopupMenu);
                    deleteDialog.setListener(ProgramsFragment.this);
                    deleteDialog.show(getFragmentManager(), "delete_dialog");
                    break;
            }
            // Returns true for every item id, including ones not matched above, so the click is
            // always consumed.
            return true;
        }
    };

    /**
     * Listener for the menu inflated into the fragment's own toolbar in onCreateView; it offers
     * the same add and info actions as onOptionsItemSelected.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.addItem:
                    GetNameDialog renameDialog = GetNameDialog.getInstance();
                    renameDialog.setListener(ProgramsFragment.this);
                    renameDialog.show(getFragmentManager(), "get_name_dialog");
                    break;
                case R.id.showInfo:
                    // Hands the instructions URI to whatever activity handles ACTION_VIEW for it,
                    // normally a browser.
                    Intent instructionsIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://fitness-app.example/instruction/fitness-app/complexes_screen"));
                    startActivity(instructionsIntent);
                    break;
            }
            return true;
        }
    };

    /**
     * No argument bundle is set; the fragment gets its services in onCreate instead.
     */
    public static ProgramsFragment getInstance(){
        ProgramsFragment fragment = new ProgramsFragment();
        return fragment;
    }

    @Override
    public void deleteSource(IProgram source) {
        // The deletion is saved for the current location before the same object is removed from
        // the adapter's list, so the grid only changes after the service call returns.
        programMS.delete(source, Location.getCurrentLocation(getActivity()));
        adapter.getPrograms().remove(source);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services must be set here because onCreateView reads programMS to load the list, and
        // the framework calls onCreate before onCreateView.
        FactoryService fs = FactoryService.getInstance(getActivity());
        programMS = fs.getProgramMS();
        lContext = fs.getContext();
        authService = AuthentificateService.getInstance(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.addItem:
                GetNameDialog renameDialog = GetNameDialog.getInstance();
                renameDialog.setListener(ProgramsFragment.this);
                renameDialog.show(getFragmentManager(), "get_name_dialog");
                break;
            case R.id.showInfo:
                Intent instructionsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://fitness-app.example/instruction/fitness-app/complexes_screen"));
                startActivity(instructionsIntent);
                break;
        }
        // After handling the item, the result still comes from the superclass rather than
        // returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.programs_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.programs_menu);
        toolbar.setTitle(R.string.programs);

        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        GridView list = (GridView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The item comes from ProgramsAdapter.getItem, so the cast matches what the
                // adapter stores.
                IProgram program = (IProgram) adapter.getItemAtPosition(position);
                WorkoutsFragment workoutsFragment = WorkoutsFragment.getInstance(program);
                // Because of addToBackStack, pressing back returns to this fragment, and its
                // adapter field still holds the edited list.
                getFragmentManager().beginTransaction().replace(R.id.fragmentView, workoutsFragment).addToBackStack("workouts_fragment").commit();
            }
        });

        // On a first view the adapter is built from the service; on a rebuilt view the existing
        // adapter keeps local additions and deletions.
        if( adapter == null) adapter = new ProgramsAdapter(programMS.getAllComplexes(Location.getCurrentLocation(getActivity())));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void renameSource(String newName, IProgram source) {
        // An empty name is ignored. Otherwise the program object held by the adapter is changed in
        // place, so after the update call, notifying redraws the new name without touching the
        // list.
        if( !StringUtils.isEmpty(newName) ) {
            source.setName(newName);
            programMS.updateProgram(source);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setNameValue(String name) {
        if (!StringUtils.isEmpty(name)) {
            IProgram program = programMS.createProgram(name);
            // A null result from createProgram is treated as failure and shown as a generic error
            // toast; the list is left unchanged.
            if(program == null) {
                Toast.makeText(getActivity(), R.string.abstract_error, Toast.LENGTH_LONG).show();
            } else {
                // Inserting at index 0 puts the new program first in the grid. For example, with
                // programs [A, B], creating C gives [C, A, B].
                adapter.getPrograms().add(0, program);
                adapter.notifyDataSetChanged();
            }

        }
    }

    private class ProgramsAdapter extends BaseAdapter {

        /**
         * The list passed in is the one the fragment edits through getPrograms(), so it must
         * support add and remove.
         */
        private List<IProgram> programs;
        public ProgramsAdapter(List<IProgram> programs ) {
            this.programs = programs;
        }

        @Override
        public int getCount() {
            return programs.size();
        }

        @Override
        public IProgram getItem(int position) {
            return programs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the program's id passed through intValue() before widening to long.
            return programs.get(position).getId().intValue();
        }

        public List<IProgram> getPrograms() {
            return programs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.abstract_simple_name_list_item, null);

            TextView t = (TextView) view.findViewById(R.id.name);
            final IProgram program = getItem(position);
            t.setText(program.getName());

            // The popup button carries its program so the menu listener knows which one to act on
            View popupBtn = view.findViewById(R.id.popupWrapper);
            // The tag is read back in the click handler, so each button resolves its own program
            // when tapped.
            popupBtn.setTag(program);
            popupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the menu is shown, because popupMenuLickListener reads this
                    // field to pick the target for rename or delete.
                    programForPopupMenu = (IProgram) v.getTag();
                    PopupMenu menu = new PopupMenu(v.getContext(), v);
                    menu.inflate(R.menu.program_menu);
                    menu.setOnMenuItemClickListener(popupMenuLickListener);
                    menu.show();
                }
            });
            return view;
        }
    }
}
