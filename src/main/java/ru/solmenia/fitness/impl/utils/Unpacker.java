package ru.solmenia.fitness.impl.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.obnolio.utilcommons.StringUtils;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.gym.MuscleGroup;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;

/**
 * Fills the database on the first start (version -1) with the catalogue in
 * assets/initial_data.json: set measures, muscle groups, exercises with their measures and body
 * measures. It also puts the default end-of-rest sound (assets/gudok.mp3) into the files directory,
 * where WorkoutSetFragment plays it from. The schema of later versions is the DAOs' own, so an
 * update has nothing to unpack.
 */
public class Unpacker {

	private static final String DATA_FILE = "initial_data.json";
	private static final String PAUSE_SOUND_FILE = "gudok.mp3";

	private final Context context;

	public Unpacker(Context context) {
		this.context = context;
	}

	public void unpack(int oldVersion) throws IOException, JSONException {
		if (oldVersion != -1) {
			return;
		}
		copyPauseSound();
		JSONObject data;
		InputStream in = context.getAssets().open(DATA_FILE);
		try {
			data = new JSONObject(StringUtils.getStringFromInputStream(in));
		} finally {
			in.close();
		}
		FactoryService factory = FactoryService.getInstance(context);
		ProgramManagementService programMS = factory.getProgramMS();
		StatisticsManagementService statisticsMS = factory.getStatisticsMS();
		Date date = new Date();

		JSONArray measures = data.getJSONArray("measures");
		for (int i = 0; i < measures.length(); i++) {
			JSONObject m = measures.getJSONObject(i);
			programMS.addMeasure(m.getInt("id"), m.getString("name"), m.getString("name_ENGLISH"), m.getString("name_RUSSIAN"),
					m.getString("shortName"), m.getString("shortName_ENGLISH"), m.getString("shortName_RUSSIAN"));
		}

		JSONArray groupsJ = data.getJSONArray("muscleGroups");
		List<IMuscleGroup> groups = new ArrayList<IMuscleGroup>();
		for (int i = 0; i < groupsJ.length(); i++) {
			JSONObject g = groupsJ.getJSONObject(i);
			groups.add(new MuscleGroup(g.getInt("id"), g.getString("name")));
		}
		programMS.addMuscleGroups(groups);

		JSONArray exercisesJ = data.getJSONArray("exercises");
		List<ExerciseForSync> exercises = new ArrayList<ExerciseForSync>();
		List<ExerciseMeasureForSync> exerciseMeasures = new ArrayList<ExerciseMeasureForSync>();
		for (int i = 0; i < exercisesJ.length(); i++) {
			JSONObject e = exercisesJ.getJSONObject(i);
			int id = e.getInt("id");
			exercises.add(new ExerciseForSync(id, e.getString("name"), e.getString("name_RUSSIAN"), e.getString("name_ENGLISH"),
					e.getInt("group"), false, date));
			JSONArray measureIds = e.getJSONArray("measures");
			for (int k = 0; k < measureIds.length(); k++) {
				exerciseMeasures.add(new ExerciseMeasureForSync(id, measureIds.getInt(k), date, false));
			}
		}
		programMS.syncExercise(exercises);
		programMS.syncExerciseMeasures(exerciseMeasures);

		JSONArray bodyJ = data.getJSONArray("bodyMeasures");
		List<BodyMeasure> body = new ArrayList<BodyMeasure>();
		List<BodyMeasure> bodyEnglish = new ArrayList<BodyMeasure>();
		List<BodyMeasure> bodyRussian = new ArrayList<BodyMeasure>();
		for (int i = 0; i < bodyJ.length(); i++) {
			JSONObject b = bodyJ.getJSONObject(i);
			int id = b.getInt("id");
			body.add(new BodyMeasure(id, b.getString("name"), b.getString("shortName")));
			bodyEnglish.add(new BodyMeasure(id, b.getString("name_ENGLISH"), b.getString("shortName_ENGLISH")));
			bodyRussian.add(new BodyMeasure(id, b.getString("name_RUSSIAN"), b.getString("shortName_RUSSIAN")));
		}
		statisticsMS.saveBodyMeasurement(body);
		statisticsMS.fillBodyMeasurement(bodyEnglish, Location.ENGLISH);
		statisticsMS.fillBodyMeasurement(bodyRussian, Location.RUSSIAN);
	}

	private void copyPauseSound() throws IOException {
		InputStream in = context.getAssets().open(PAUSE_SOUND_FILE);
		OutputStream out = new FileOutputStream(new File(context.getFilesDir(), PAUSE_SOUND_FILE));
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
