/*
 * Shows a grid of shared programs fetched in the background by a SharedProgramsLoader, with this
 * fragment acting as the loader's listener. onCreateView builds the adapter and starts the loader
 * only the first time, because the retained instance keeps both across activity recreation. The
 * loader's three callbacks post to the UI thread, and each one switches which of the grid,
 * progress bar and error block is visible. Tapping a cell opens SharedProgramActivity with the
 * chosen program passed as the EXTRA_SUBJECT extra.
 */
package ru.solmenia.fitness.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.executor.SharedProgramsLoader;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.SharedProgramActivity;
import ru.solmenia.fitness.view.utils.ImageLoaderUtils;
import ru.solmenia.passport.AuthURLHolder;
import ru.obnolio.utilcommons.StringUtils;

public class NewProgramsFragment extends Fragment implements SharedProgramsLoader.SharedProgramsLoadListener {

	private NetworkManagementService netwrokMS;

	private ImageLoader imageLoader;

	private GridView newProgramBlock;
	private View errorBlock;
	private View progressBar;
	private NewProgramsAdapter adapter;

	private SharedProgramsLoader newProgramLoader;

	/**
	 * Built once in onCreate from the localized date_format resource and used by every grid cell
	 * to print a program's modification date.
	 */
	private SimpleDateFormat dateFormat;

	public static NewProgramsFragment getInstance() {
		NewProgramsFragment fragment = new NewProgramsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		netwrokMS = FactoryService.getInstance(getActivity()).getNetworkMS();

		dateFormat = new SimpleDateFormat(getString(R.string.date_format));

		imageLoader = ImageLoader.getInstance();

		// Retaining the instance keeps adapter and newProgramLoader alive across configuration
		// changes, which is what the null checks in onCreateView rely on to avoid starting the
		// load again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_programs_fragment_layout, container, false);

		newProgramBlock = (GridView) view.findViewById(R.id.newProgramsBlock);
		newProgramBlock.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// getItemAtPosition reads from this grid's adapter, so the object comes from
				// NewProgramsAdapter.getItem.
				SharedProgram program = (SharedProgram) adapter.getItemAtPosition(position);
				Intent sharedProgramActivity = new Intent(NewProgramsFragment.this.getActivity(), SharedProgramActivity.class);
				sharedProgramActivity.putExtra(Intent.EXTRA_SUBJECT, program);
				startActivity(sharedProgramActivity);
			}
		});

		// Runs only for the first view of this retained instance; on later recreations the
		// existing, already filled adapter is reattached below without reloading.
		if (adapter == null) {
			// The adapter starts with an empty list and a count capped by the num_new_programs
			// resource; setPrograms lowers that cap when fewer programs arrive.
			adapter = new NewProgramsAdapter(new ArrayList<SharedProgram>(), getResources().getInteger(R.integer.num_new_programs));

			if (newProgramLoader == null) {
				newProgramLoader = new SharedProgramsLoader(netwrokMS, this);
				newProgramLoader.start();
			} else {
				// Points the existing loader's callbacks at this fragment.
				newProgramLoader.setListener(this);
			}
		}
		newProgramBlock.setAdapter(adapter);

		errorBlock = view.findViewById(R.id.errorBlock);
		progressBar = view.findViewById(R.id.progressBar);

		return view;
	}

	/**
	 * Grid adapter that shows at most count programs from its own list, which setPrograms refills
	 * in place.
	 */
	private class NewProgramsAdapter extends BaseAdapter {

		private int count;
		private List<SharedProgram> programs;

		public NewProgramsAdapter(List<SharedProgram> programs, int count) {
			this.programs = programs;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public SharedProgram getItem(int position) {
			return programs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<SharedProgram> getPrograms() {
			return programs;
		}

		/**
		 * Shrinks count when the new list is shorter but never raises it: a cap of 6 with 4
		 * programs gives 4 cells. The contents are copied into the existing list rather than
		 * replacing the reference.
		 */
		public void setPrograms(List<SharedProgram> programs) {
			if (programs.size() < count) {
				count = programs.size();
			}

			this.programs.clear();
			this.programs.addAll(programs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_new_program_item_layout, parent, false);
			SharedProgram program = getItem(position);

			TextView nameTV = (TextView) view.findViewById(R.id.name);

			// Uses the Russian or English name when the current location matches and that name is
			// non-empty, otherwise falls back to getName.
			String name = program.getName();
			if (Location.getCurrentLocation(getActivity()).equals(Location.RUSSIAN) && !StringUtils.isEmpty(program.getNameRus())) {
				name = program.getNameRus();
			} else if (Location.getCurrentLocation(getActivity()).equals(Location.ENGLISH) && !StringUtils.isEmpty(program.getNameEng())) {
				name = program.getNameEng();
			}

			nameTV.setText(name);

			TextView userTV = (TextView) view.findViewById(R.id.user);
			userTV.setText(program.getUser().getName());

			TextView dateTV = (TextView) view.findViewById(R.id.date);
			dateTV.setText(dateFormat.format(program.getModificationDate()));

			ImageView avatarIV = (ImageView) view.findViewById(R.id.avatar);
			// The avatar view is optional in the item layout, so the image is loaded only when the
			// layout has one. Its address is the AuthURLHolder host plus the user's avatar file
			// name.
			if (avatarIV != null) {
				imageLoader.displayImage(
					AuthURLHolder.url("http://app-host.example") + "/public_images/users/" + program.getUser().getAvatar(),
					avatarIV,
					ImageLoaderUtils.OPTIONS
				);
			}

			return view;
		}
	}

	@Override
	public void sharedProgramsLoadSuccess(final List<SharedProgram> programs) {
		// getActivity is null once the fragment is detached, and then the result is dropped;
		// otherwise the work is posted to the UI thread because view changes must happen there.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null or empty list is shown the same way as a load error.
					if (programs != null && programs.isEmpty() == false) {
						errorBlock.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						adapter.setPrograms(programs);
						adapter.notifyDataSetChanged();
						newProgramBlock.setVisibility(View.VISIBLE);
					} else {
						newProgramBlock.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						errorBlock.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void sharedSourceLoadError() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					newProgramBlock.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					errorBlock.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void sharedSourceLoadProcess() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					newProgramBlock.setVisibility(View.GONE);
					errorBlock.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
