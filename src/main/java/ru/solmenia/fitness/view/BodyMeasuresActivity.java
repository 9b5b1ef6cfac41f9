/*
 * Body-measurement entry screen. createView builds one table row per measure for the current
 * location and prefills it with the last stored values, or with values kept across recreation. The
 * user picks a date and enters numbers, either by typing or through a numeric dialog when the
 * input mode is 0. On save, every field is parsed into a measure-to-value map that the statistics
 * service stores under the chosen date. When Google Fit is enabled, measures 13 and 14 are also
 * sent there as weight and height.
 */
package ru.solmenia.fitness.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.GoogleFitClientUtils;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.passport.utils.LogUtil;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.fitness.view.fragment.DatePickerDialogFragment;
import ru.solmenia.fitness.view.fragment.NumericEnterDialogFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.obnolio.utilcommons.StringUtils;

public class BodyMeasuresActivity extends AppCompatActivity implements View.OnClickListener,
		NumericEnterDialogFragment.NumericEnterListener {

	private static final String PARAM_CURRENT_DATE = "current_date";

	private static final String PARAM_VALUES = "values";

	private StatisticsManagementService statisticMS;

	/**
	 * The value fields in row order; each carries its BodyMeasure as its tag, which saving, state
	 * saving and the numeric dialog read back.
	 */
	private final List<EditText> measureValues = new ArrayList<EditText>();

	private TextView bodyMeasureDate;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	/**
	 * Target of the numeric dialog's result; enterValueClick sets it before showing the dialog,
	 * and selectedValue writes into it.
	 */
	private EditText currentEditTextForEnter;

	private LocalContext lContext;

	private FactoryService factory;

	/**
	 * The Next action moves focus to the view whose id is one higher, which relies on createView
	 * giving the fields consecutive ids. When no such view exists, it returns false so the default
	 * handling runs.
	 */
	private TextView.OnEditorActionListener nextFocusActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				EditText nextET = (EditText) findViewById(v.getId() + 1);
				if (nextET != null) {
					nextET.requestFocus();
					return true;
				}
			}

			return false;
		}
	};

	private Date currentDate = new Date();

	private LayoutInflater inflater;

	private static final String NUMERIC_DIALOG = "numeric_dialog";

	public void enterValueClick(View view) {
		// Only input mode 0 opens the dialog; in other modes the fields are typed into directly
		// and a click does nothing here.
		switch (lContext.getNumberInputMode()) {
		case 0:
			currentEditTextForEnter = (EditText) view;
			String valueS = currentEditTextForEnter.getText().toString();
			double value = 0;
			if (!StringUtils.isEmpty(valueS)) {
				value = Double.parseDouble(valueS);
			}
			int intValue = (int) value;
			// округляем дробную часть
			int doubleValue = (int) ((value - intValue + 0.005) * 100);
			BodyMeasure bm = (BodyMeasure) view.getTag();
			NumericEnterDialogFragment numericEnterDialogFragment = NumericEnterDialogFragment
					.getInstance(bm.getName(), intValue,
							doubleValue);
			numericEnterDialogFragment.setListener(this);
			numericEnterDialogFragment.show(getSupportFragmentManager(), NUMERIC_DIALOG);
			break;
		}
	}

	public void onChangeDateClick(View v) {

		// The picker opens on the current date, and its callback updates both the stored date and
		// the label.
		DatePickerDialogFragment fragment = DatePickerDialogFragment
				.getInstanse(currentDate);
		fragment.setListener(new DatePickerDialogFragment.SelectDateListener() {

			@Override
			public void selectDate(Date date) {
				currentDate = date;
				bodyMeasureDate.setText(dateFormat.format(currentDate));
			}
		});
		fragment.show(getSupportFragmentManager(), "Date picker fragment");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveBtn:
			saveStatistic();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.body_measure_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.statisticsItem:
			Intent statisticIntent = new Intent(this, StatisticsActivity.class);
			startActivity(statisticIntent);
			break;
		case R.id.infoItem:
			Intent instructionsIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://instructions.example/instruction/fitness/body_measures_screen"));
			startActivity(instructionsIntent);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void selectedValue(String value) {
		// Relies on enterValueClick having set the target field before the dialog was shown.
		currentEditTextForEnter.setText(value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		ActivityUtils.setTheme(lContext, this);
		setContentView(R.layout.body_measures_layout);

		// Must follow setContentView, because it looks up views, and init, because it uses
		// statisticMS and lContext.
		createView(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each field is saved with its measure; empty or unparseable text becomes a null value.
		ArrayList<BodyMeasureHolder> holders = new ArrayList<BodyMeasureHolder>();

		for (EditText et : measureValues) {
			String valueS = et.getText().toString();
			Double value = null;
			if (!StringUtils.isEmpty(valueS)) {
				try {
					value = Double.parseDouble(valueS);
				} catch (NumberFormatException e) {
					// unparseable input is kept as no value
				}
			}
			BodyMeasureHolder h = new BodyMeasureHolder((BodyMeasure) et.getTag(),
					value);
			holders.add(h);
		}

		outState.putParcelableArrayList(PARAM_VALUES, holders);
		// The chosen date is kept too, so a changed date survives recreation.
		outState.putLong(PARAM_CURRENT_DATE, currentDate.getTime());
	}

	@SuppressLint("NewApi")
	private void createView(Bundle savedInstanceState) {
		inflater = getLayoutInflater();

		TableLayout measuresTable = (TableLayout) findViewById(R.id.measuresTable);

		Map<BodyMeasure, Double> savedMeasures;

		// A fresh start loads the last stored measures; a recreated activity restores what
		// onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			savedMeasures = statisticMS.getLastBodyMeasures();
		} else {
			savedMeasures = new HashMap<BodyMeasure, Double>();
			for (BodyMeasureHolder h : savedInstanceState.<BodyMeasureHolder> getParcelableArrayList(PARAM_VALUES)) {
				// The later get(m) lookup finds these entries only if a deserialized BodyMeasure
				// equals, and hashes like, the freshly loaded one.
				savedMeasures.put(h.measure, h.value);
			}
			currentDate = new Date(savedInstanceState.getLong(PARAM_CURRENT_DATE));
		}

		List<BodyMeasure> bodyMeasures = statisticMS.getBodyMeasures(Location.getCurrentLocation(getApplicationContext()));
		// Incremented before use, so ids run 1001, 1002, and so on in row order; the Next-focus
		// listener depends on this sequence.
		int editTextId = 1000;
		for (BodyMeasure m : bodyMeasures) {
			TableRow row = (TableRow) inflater.inflate(R.layout.measure, null);

			TextView nameTV = (TextView) row.findViewById(R.id.measure_name);
			nameTV.setText(m.getName());

			EditText measureValueET = (EditText) row.findViewById(R.id.measure_value);
			editTextId++;
			measureValueET.setId(editTextId);
			measureValueET.setOnEditorActionListener(nextFocusActionListener);

			Double value = savedMeasures.get(m);
			if (value != null) {
				// Double.toString is used, so a stored 70 shows as "70.0".
				measureValueET.setText(value.toString());
			}
			measureValueET.setTag(m);
			// Mode 0 makes the field non-focusable, so a tap opens the numeric dialog instead of
			// the keyboard.
			switch (lContext.getNumberInputMode()) {
			case 0:
				measureValueET.setFocusable(false);
				measureValueET.setFocusableInTouchMode(false);
				measureValueET.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						enterValueClick(v);
					}
				});
				break;
			default:
				measureValueET.setFocusable(true);
				measureValueET.setFocusableInTouchMode(true);
				break;
			}

			measureValues.add(measureValueET);

			TextView shortNameTV = (TextView) row.findViewById(R.id.measure_short_name);
			shortNameTV.setText(m.getShortName());

			measuresTable.addView(row);
		}

		for(EditText text : measureValues){
			LogUtil.logDebug(text.getId(), this);
		}
		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		ViewUtils.setGreenBackground(saveBtn, getApplicationContext());
		saveBtn.setOnClickListener(this);
		bodyMeasureDate = (TextView) findViewById(R.id.bodyMeasureDate);
		bodyMeasureDate.setText(dateFormat.format(currentDate));
		ViewUtils.setBlueBackground(findViewById(R.id.changeDateBtn), getApplicationContext());
	}

	private void init() {
		factory = FactoryService.getInstance(this);
		statisticMS = factory.getStatisticsMS();
		lContext = factory.getContext();
	}

	private void saveStatistic() {
		Map<BodyMeasure, Double> statistic = new HashMap<BodyMeasure, Double>();
		for (EditText et : measureValues) {
			String valueS = et.getText().toString();
			Double value = null;
			if (!StringUtils.isEmpty(valueS)) {
				try {
					value = Double.parseDouble(valueS);
				} catch (NumberFormatException e) {
					// unparseable input is kept as no value
				}
			}
			BodyMeasure measure = (BodyMeasure) et.getTag();
			if (lContext.googleFitEnabled()) {
				switch (measure.getId().intValue()) {
				case 13:
					try {
						GoogleFitClientUtils.getInstanse(this).saveBodyWeight(value,
								getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 14:
					try {
						// The centimetre value is divided by 100, so 180 is sent as 1.8. A null
						// value throws on unboxing, but the catch prints it and the local save
						// still goes ahead.
						GoogleFitClientUtils.getInstanse(this).saveBodyHeight(value / 100,
								getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			// Null values are stored as well, so empty fields still appear in the saved map.
			statistic.put(measure, value);
		}

		statisticMS.saveBodyStatistic(currentDate, statistic);

		Toast.makeText(this, R.string.success_save_statistic, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lContext.googleFitEnabled()) {
			GoogleFitClientUtils.getInstanse(this);
		}
	}

	/**
	 * Pairs a measure with its nullable value so that row contents fit into the instance-state
	 * bundle.
	 */
	private static class BodyMeasureHolder implements Parcelable {

		BodyMeasure measure;

		Double value;

		public BodyMeasureHolder(BodyMeasure measure, Double value) {
			this.measure = measure;
			this.value = value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Null is written as -1, so an entered value of exactly -1 reads back as empty.
			dest.writeDouble(value == null ? -1 : value);
			dest.writeSerializable(measure);
		}

		public static final Parcelable.Creator<BodyMeasureHolder> CREATOR = new Parcelable.Creator<BodyMeasureHolder>() {

			@Override
			public BodyMeasureHolder createFromParcel(Parcel source) {
				// Reads must follow the write order: the double first, then the serialized
				// measure.
				Double value = source.readDouble();
				if (value == -1) {
					value = null;
				}
				BodyMeasure measure = (BodyMeasure) source.readSerializable();
				return new BodyMeasureHolder(measure, value);
			}

			@Override
			public BodyMeasureHolder[] newArray(int size) {
				return new BodyMeasureHolder[size];
			}
		};

	}

}
