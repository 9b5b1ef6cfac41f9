/*
 * Base screen for statistics views. On creation it reads a start date and an end date from the
 * launching intent as epoch milliseconds, and fetches the statistics service from the
 * application-wide factory so that subclasses can query that period.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;

public abstract class AbstractStatisticsActivity extends AppCompatActivity {

	public static final String PARAM_END_DATE = "end_date";

	public static final String PARAM_START_DATE = "start_date";

	protected StatisticsManagementService statisticsMS;

	protected Date startDate;

	protected Date endDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// When an extra is absent, its default is read from the clock at that moment, so with no
		// extras both dates fall at nearly the same instant.
		this.startDate = new Date(intent.getLongExtra(PARAM_START_DATE, new Date().getTime()));
		this.endDate = new Date(intent.getLongExtra(PARAM_END_DATE, new Date().getTime()));

		this.statisticsMS = FactoryService.getInstance(getApplicationContext()).getStatisticsMS();
	}

}
