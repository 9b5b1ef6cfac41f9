/*
 * Client for a fitness server's JSON-over-HTTP API. It pushes local records for two-way
 * synchronization, downloads full or paged data sets, reads news, shared programs and purchasable
 * items, and reports purchases. Every remote call except postMoney first checks the
 * networkAvailable flag, which the observer callback sets. Each call then builds a path and sends
 * it through getGetResponse, postResponse or putResponse. Those helpers add a path signature and
 * optional token and device headers, run checkContentType before reading the body and
 * checkResponse after it, and so turn server-reported errors into exceptions. Replies are mapped
 * field by field into domain objects, and IO and JSON failures are wrapped in
 * SynchronizeProcessException.
 */
package ru.solmenia.fitness.impl.services;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solmenia.fitness.billing.util.FitnessMoney;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.impl.domain.gym.Program;
import ru.solmenia.fitness.impl.domain.news.News;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.domain.synchronize.BodyStatisticSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramWorkoutForSync;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.SharedMeasure;
import ru.solmenia.fitness.impl.domain.synchronize.SharedMuscleGroup;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedSet;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseInfoStatisticForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetStatisticForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutForSync;
import ru.solmenia.fitness.impl.services.exception.ContentTypeException;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.passport.utils.LogUtil;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.solmenia.passport.domain.Device;
import ru.solmenia.passport.AuthURLHolder;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.PassportNetworkException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.network.INetworkObserver;

/**
 * Holds two pieces of shared state used by every request: the availability flag, set through the
 * INetworkObserver callback, and an optional device whose hash goes into each request.
 */
public class NetworkManagementService implements INetworkObserver {
		/**
		 * Resolved once when the class loads. Every request URL is this base followed by a path,
		 * and only the path part is covered by the signature header.
		 */
		private static final String SERVER_URL = AuthURLHolder.url("https://fitness-api.example");
		/**
		 * Prefix used only when shared-program paths are assembled at run time. The fixed endpoint
		 * constants below spell out the same prefix literally.
		 */
		private static final String API_URL = "/android/v1_1";

		/**
		 * Synchronization endpoints. Each receives a POST whose body is a JSON array of local
		 * records and answers with a JSON array that is parsed back into the same record type.
		 */
		private static final String SYNCHRONIZE_EXERCISES_URL = "/android/v1_1/synchronize/gymnastics";
		private static final String SYNCHRONIZE_PROGRAMS_URL = "/android/v1_1/synchronize/complexes";
		private static final String SYNCHRONIZE_PROGRAM_WORKOUTS_URL = "/android/v1_1/synchronize/complexes-trainings";
		private static final String SYNCHRONIZE_WORKOUTS_URL = "/android/v1_1/synchronize/trainings";
		private static final String SYNCHRONIZE_WORKOUT_STATISTIC_URL = "/android/v1_1/synchronize/trainingStatistic";
		private static final String SYNCHRONIZE_WORKOUT_EXERCISES_URL = "/android/v1_1/synchronize/trainings-gymnastics";
		private static final String SYNCHRONIZE_WORKOUT_EXERCISE_SETS_URL = "/android/v1_1/synchronize/training-gymnastics-approach";
		private static final String SYNCHRONIZE_WORKOUT_EXERCISE_INFO_URL = "/android/v1_1/synchronize/training-gymnastic-info";
		private static final String SYNCHRONIZE_TRAININGS_GYMNASTICS_APPROACH_STATISTIC_URL = "/android/v1_1/synchronize/training-gymnastics-approach-statistic";
		private static final String SYNCHRONIZE_BODY_STATISTIC_URL = "/android/v1_1/synchronize/body-statistic";
		private static final String SYNCHRONIZE_EXERCISE_MEASURES_URL = "/android/v1_1/synchronize/gymnastics-measures";

		
		/**
		 * Download endpoints, called with GET. The program, program-workout and workout lists are
		 * fetched in one request. The others get a /count/offset suffix appended by the calling
		 * method.
		 */
		private static final String GET_ALL_EXERCISES_URL = "/android/v1_1/gymnastics";
		private static final String GET_ALL_PROGRAMS_URL = "/android/v1_1/complexes";
		private static final String GET_ALL_PROGRAM_WORKOUT_URL = "/android/v1_1/complexTrainings";
		private static final String GET_ALL_WORKOUT_EXERCISES_URL = "/android/v1_1/trainingGymnastics";
		private static final String GET_ALL_WORKOUT_EXERCISE_SETS_URL = "/android/v1_1/trainingGymnasticApproaches";
		private static final String GET_ALL_WORKOUT_EXERCISE_INFO_URL = "/android/v1_1/trainingGymnasticInfo";
		private static final String GET_ALL_EXERCISE_MEASURES_URL = "/android/v1_1/gymnasticMeasures";
		private static final String GET_ALL_WORKOUTS_URL = "/android/v1_1/trainings";
		private static final String GET_ALL_WORKOUT_STATISTICS_URL = "/android/v1_1/trainingStatistics";
		private static final String GET_ALL_BODY_STATISTICS_URL = "/android/v1_1/body-statistics";
		private static final String GET_ALL_WORKOUT_EXERCISE_SET_STATISTIC_URL = "/android/v1_1/trainingGymnasticApproachStatistics";

		/**
		 * Two pairs share a path and differ only by HTTP method: the money path is read with GET
		 * and written with POST, and the share path is read with GET and written with PUT.
		 */
		private static final String GET_MONEYS_URL = "/android/v1_1/money";
		private static final String GET_SHARED_PROGRAMS_URL = "/android/v1_1/complexes/share";
		private static final String SHARE_PROGRAMS_URL = "/android/v1_1/complexes/share";
		private static final String POST_MONEY_URL = "/android/v1_1/money";
		private static final String BLOCK_ACCOUNT_URL = "/android/v1_1/account/block";
		private static final String CHANGE_USER_DATA_URL = "/android/v1_1/userData";
		private static final String UPLOAD_AVATAR_URL = "/android/v1_1/account/avatar";
		private static final String LOGIN_URL = "/android/v1_1/login/";
		private static final String GET_USER_URL = "/android/v1_1/user";
		private static final String REGISTRATION_URL = "/android/v1_1/registration";
		private static final String GET_NEWS_URL = "/android/v1_1/news/";
		
		/**
		 * Header names written by addAuthHeaders. The signature header is sent on every request,
		 * while the token and device headers are sent only when a value is present.
		 */
		private static final String TOKEN_HEADER_PARAM = "token";
		private static final String SIGNATURE_HEADER_PARAM = "sign";
		private static final String DEVICE_HEADER_PARAM = "device";

		
		/**
		 * Page sizes meant for the count argument of the paged download methods. With 50 and an
		 * offset of 50, getAllExercises would request /android/v1_1/gymnastics/50/50.
		 */
		public static final int DEFAULT_COUNT_EXERCISES_FOR_LOAD_FROM_SERVER = 50;
		public static final int DEFAULT_COUNT_SETS_FOR_LOAD_FROM_SERVER = 100;

		/**
		 * The constructor performs no setup, so a new instance starts offline and without a device
		 * until setNetworkAvailable and setDevice are called.
		 */
		protected NetworkManagementService() {
		}

		/**
		 * Starts false. While it is false, every remote method except postMoney throws
		 * NetworkAvailableException before building any request.
		 */
		private boolean networkAvailable = false;
		
		/**
		 * Optional. When it is null, addAuthHeaders leaves out the device header and requests
		 * still go out.
		 */
		private Device device;
		
		public void setDevice(Device device) {
			this.device = device;
		}
		
		/**
		 * Both values are milliseconds and are applied to every connection: 10 s to wait for data
		 * and 15 s to establish the connection.
		 */
		private static final int READ_TIMEOUT = 10000;
		private static final int CONNECTED_TIMEOUT = 15000;

		/**
		 * Синхронизация программ
		 */
		public List<ProgramForSync> synchronizePrograms(String token, List<ProgramForSync> programs)
				throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {

			// The flag is checked before any JSON is built, so an offline call does no work and
			// leaves the input list untouched.
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}
			// One JSON object per input program. The localized names go under keys made of the
			// name_ prefix and the Location constants, and the reply is read back with the same
			// prefix.
			JSONArray arrayReq = new JSONArray();
			for (ProgramForSync c : programs) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", c.getId());
					obj.put("name", c.getName());
					obj.put("name_" + Location.ENGLISH, c.getNameEng());
					obj.put("name_" + Location.RUSSIAN, c.getNameRus());
					// Dates travel as epoch milliseconds. A program with a null modification date
					// throws NullPointerException here, which neither this loop nor the method
					// catches, so every item needs a date.
					obj.put("modificationDate", c.getModificationDate().getTime());
					obj.put("removed", c.isRemoved());

					arrayReq.put(obj);
				} catch (JSONException e) {
					// A JSONException drops only this one program from the request. The array
					// sent, and the count logged below, can therefore be shorter than the input
					// list.
					e.printStackTrace();
				}
			}

			printDebug("Synchronize programs: " + arrayReq.length());

			try {
				// TokenInvalidException from postResponse reaches the caller unchanged, while IO
				// and parse failures are wrapped below. The reply must be a JSON array of programs
				// in the same shape as the request.
				String dataRes = postResponse(SYNCHRONIZE_PROGRAMS_URL, token, arrayReq.toString());
				List<ProgramForSync> notSynchronize = new ArrayList<ProgramForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					boolean removed = obj.getBoolean("removed");
					String name = obj.getString("name");
					// optString gives an empty string for a missing key and the text null for a
					// JSON null. The two checks below map both cases to an empty name.
					String nameEng =  obj.optString("name_" + Location.ENGLISH.name());
					String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
					
					if( nameEng.equals("null") ) {
						nameEng = "";
					}
					if( nameRus.equals("null")) {
						nameRus = "";
					}
					// getString, getLong, getBoolean and getInt throw JSONException on a missing
					// or mistyped field. One bad entry therefore fails the whole call instead of
					// being skipped.
					int id = obj.getInt("id");

					ProgramForSync program = new ProgramForSync(id, name, nameRus,nameEng, removed, modificationDate);
					notSynchronize.add(program);
				}

				printDebug("Synchronize programs success.");

				// The list holds every program the server sent back, in reply order. An empty
				// reply array gives an empty list.
				return notSynchronize;
			} catch (IOException e) {
				// Both failure kinds are wrapped with the exception's class name as the message,
				// so callers only need to handle SynchronizeProcessException and
				// TokenInvalidException.
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация тренировок в программе
		 * 
		 * @throws NetworkAvailableException
		 * @throws SynchronizeProcessException
		 */
		public List<ProgramWorkoutForSync> synchronizeProgramWorkouts(String token,
				List<ProgramWorkoutForSync> programWorkouts) throws NetworkAvailableException,
				SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// A program-workout link has no id of its own. The complex id, training id and order
			// identify it, and a modification time travels with it.
			JSONArray arrayReq = new JSONArray();
			for (ProgramWorkoutForSync ct : programWorkouts) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("complexId", ct.getComplexId());
					obj.put("modificationDate", ct.getModificationDate().getTime());
					obj.put("order", ct.getOrder());
					obj.put("trainingId", ct.getTrainingId());

					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			printDebug("Synchronize program-workouts: " + arrayReq.length());
			try {
				String dataRes = postResponse(SYNCHRONIZE_PROGRAM_WORKOUTS_URL, token,
						arrayReq.toString());
				List<ProgramWorkoutForSync> notSynchronize = new ArrayList<ProgramWorkoutForSync>();
				// The reply is parsed with the same four keys the request uses, and all four are
				// required, so renaming a key on one side means renaming it on the other.
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					int complexId = obj.getInt("complexId");
					int trainingId = obj.getInt("trainingId");
					int order = obj.getInt("order");
					Date modificationDate = new Date(obj.getLong("modificationDate"));

					ProgramWorkoutForSync ct = new ProgramWorkoutForSync(complexId, trainingId, order,
							modificationDate);
					notSynchronize.add(ct);
				}

				printDebug("Synchronize program-workouts success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация тренировок
		 * 
		 * @throws NetworkAvailableException
		 * @throws SynchronizeProcessException
		 */
		public List<WorkoutForSync> synchronizeWorkouts(String token, List<WorkoutForSync> workouts)
				throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// Same layout as program synchronization: id, base name, two localized names,
			// modification time and removed flag.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutForSync t : workouts) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", t.getId());
					obj.put("name", t.getName());
					obj.put("name_" + Location.ENGLISH.name(), t.getNameEng());
					obj.put("name_" + Location.RUSSIAN.name(), t.getNameRus());
					obj.put("modificationDate", t.getModificationDate().getTime());
					obj.put("removed", t.isRemoved());

					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			printDebug("Synchronize workouts: " + arrayReq.length());
			try {
				String dataRes = postResponse(SYNCHRONIZE_WORKOUTS_URL, token, arrayReq.toString());
				List<WorkoutForSync> notSynchronize = new ArrayList<WorkoutForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					// removed is required here through getBoolean, whereas getAllWorkouts reads a
					// missing flag as false.
					boolean remove = obj.getBoolean("removed");
					String name = obj.getString("name");
					String nameEng = obj.optString("name_" + Location.ENGLISH.name());
					String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
					
					if( nameEng.equals("null") ) {
						nameEng = "";
					}
					if( nameRus.equals("null")) {
						nameRus = "";
					}
					
					
					// The id is read last but is still required; without it getInt throws and the
					// call fails.
					int id = obj.getInt("id");

					WorkoutForSync workout = new WorkoutForSync(id, name, nameRus,nameEng, remove, modificationDate);
					notSynchronize.add(workout);
				}

				printDebug("Synchronize workouts success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация упражнений в тренировках
		 * 
		 * @throws NetworkAvailableException
		 * @throws SynchronizeProcessException
		 */
		public List<WorkoutExerciseForSync> synchronizeWrokoutExercises(String token,
				List<WorkoutExerciseForSync> workoutExercises) throws NetworkAvailableException,
				SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// Each entry places a gymnastic id in a training at a given order. It also says
			// whether the entry belongs to a superset and, if so, its position inside that
			// superset.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutExerciseForSync g : workoutExercises) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", g.getId());
					obj.put("trainingId", g.getWorkoutId());
					obj.put("gymnasticId", g.getExerciseId());
					obj.put("modificationDate", g.getModificationDate().getTime());
					obj.put("removed", g.isRemoved());
					obj.put("order", g.getOrder());
					obj.put("superset", g.isSuperset());
					obj.put("supersetOrder", g.getSupersetOrder());

					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			printDebug("Synchronize workout-exercise: " + arrayReq.length());

			try {
				String dataRes = postResponse(SYNCHRONIZE_WORKOUT_EXERCISES_URL, token,
						arrayReq.toString());
				List<WorkoutExerciseForSync> notSynchronize = new ArrayList<WorkoutExerciseForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					// All eight reply fields are mandatory. A missing supersetOrder or superset
					// fails this call, while getAllWorkoutExercises defaults them to 0 and false.
					int id = obj.getInt("id");
					int supersetOrder = obj.getInt("supersetOrder");
					boolean superset = obj.getBoolean("superset");
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					int trainingId = obj.getInt("trainingId");
					int gymnasticId = obj.getInt("gymnasticId");
					int order = obj.getInt("order");
					boolean removed = obj.getBoolean("removed");
					WorkoutExerciseForSync tg = new WorkoutExerciseForSync(id, trainingId, gymnasticId, order,
							removed, modificationDate, superset, supersetOrder);
					notSynchronize.add(tg);
				}

				printDebug("Synchronize workout-exercises success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация подходов
		 */
		public List<WorkoutExerciseSetForSync> synchronizeWorkoutExerciseSets(String token,
				List<WorkoutExerciseSetForSync> sets) throws NetworkAvailableException,
				SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// A set entry is keyed by workout-exercise id, measure id and set number, which is
			// sent under the key approach. value holds the measured number and stretch is a flag.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutExerciseSetForSync tga : sets) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("approach", tga.getSet());
					obj.put("trainingGymnasticId", tga.getWorkoutExerciseId());
					obj.put("measureId", tga.getMeasureId());
					obj.put("modificationDate", tga.getModificationDate().getTime());
					obj.put("value", tga.getValue());
					obj.put("stretch", tga.isStretch());
					
					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			printDebug("Synchronize workout-exercise-sets: " + arrayReq.length());

			try {
				String dataRes = postResponse(SYNCHRONIZE_WORKOUT_EXERCISE_SETS_URL, token,
						arrayReq.toString());
				List<WorkoutExerciseSetForSync> notSynchronize = new ArrayList<WorkoutExerciseSetForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					int trainingGymnasticId = obj.getInt("trainingGymnasticId");
					int measureId = obj.getInt("measureId");
					int approach = obj.getInt("approach");
					boolean stretch = obj.getBoolean("stretch");
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					// value is read as a double, so an integer such as 10 in the reply becomes
					// 10.0 in the record.
					double value = obj.getDouble("value");

					WorkoutExerciseSetForSync tga = new WorkoutExerciseSetForSync(trainingGymnasticId,
							measureId, approach, value, modificationDate, stretch);
					notSynchronize.add(tga);
				}

				printDebug("Synchronize workout-exercise-sets success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация статистики тренировки
		 */
		public List<WorkoutStatistic> synchronizeWorkoutStatistic(String token,
				List<WorkoutStatistic> stats) throws NetworkAvailableException,
				SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}
			// Statistics carry their own id, the workout they belong to, start and optional end
			// times, and free text.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutStatistic s : stats) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", s.getId());
					obj.put("modificationDate", s.getModificationDate().getTime());
					obj.put("startDate", s.getStartDate().getTime());
					// An unfinished session has no end date, so the key is simply left out of its
					// object instead of being sent as null.
					if (s.getEndDate() != null) obj.put("endDate", s.getEndDate().getTime());
					obj.put("trainingId", s.getWorkoutId());
					obj.put("text", s.getText());
					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			printDebug("Synchronize workoutStatistic: " + arrayReq.length());

			try {
				String dataRes = postResponse(SYNCHRONIZE_WORKOUT_STATISTIC_URL, token, arrayReq.toString());
				List<WorkoutStatistic> notSynchronize = new ArrayList<WorkoutStatistic>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					// Unlike the other synchronization replies, every field here is read with a
					// default. Malformed entries are filtered by the check below instead of
					// failing the call, and a missing modification date becomes the current time.
					long modificationTime = obj.optLong("modificationDate", new Date().getTime());
					long startTime = obj.optLong("startDate", -1);
					int id = obj.optInt("id", -1);
					int trainingId = obj.optInt("trainingId", -1);
					long endTime = obj.optLong("endDate", -1);
					String text = obj.optString("text");

					// -1 marks a missing required field. An entry with id 5, trainingId 3 and
					// startDate 1000 but no endDate passes and gets a null end date. An entry
					// without startDate is logged and dropped.
					if (id != -1 && startTime != -1 && trainingId != -1) {
						WorkoutStatistic stat = new WorkoutStatistic(id, trainingId, new Date(startTime),
								endTime == -1 ? null : new Date(endTime), true, new Date(modificationTime),
								text);
						notSynchronize.add(stat);
					} else {
						printDebug("TrainingStatistic params not correct. id=" + id + " startTime="
								+ startTime + " trainingId=" + trainingId);
					}
				}

				printDebug("Synchronize workoutStatistic success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация дополнительной информации к упражнению в тренировке
		 */
		public List<WorkoutExerciseInfoStatisticForSync> synchronizeWorkoutExerciseInfo(
				String token, List<WorkoutExerciseInfoStatisticForSync> stats)
				throws NetworkAvailableException, SynchronizeProcessException,
				TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// Info entries are keyed by the pair of workout-exercise id and workout statistic id
			// and carry free text.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutExerciseInfoStatisticForSync s : stats) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("trainingGymnasticId", s.getWorkoutExerciseId());
					obj.put("trainingStatisticId", s.getWorkoutStatisticId());
					obj.put("text", s.getText());
					obj.put("modificationDate", s.getModificationDate().getTime());
					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			printDebug("Synchronize workoutExerciseInfo: " + arrayReq.length());
			try {
				String dataRes = postResponse(SYNCHRONIZE_WORKOUT_EXERCISE_INFO_URL, token,
						arrayReq.toString());
				List<WorkoutExerciseInfoStatisticForSync> notSynchronize = new ArrayList<WorkoutExerciseInfoStatisticForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					String text = obj.getString("text");
					int workoutExerciseId = obj.getInt("trainingGymnasticId");
					int workoutStatisticId = obj.getInt("trainingStatisticId");

					// The constructor takes the statistic id first and the workout-exercise id
					// second, the reverse of the order in which they are read above.
					WorkoutExerciseInfoStatisticForSync info = new WorkoutExerciseInfoStatisticForSync(workoutStatisticId,
							workoutExerciseId, text, modificationDate);
					notSynchronize.add(info);
				}

				printDebug("Synchronize workoutExerciseInfo success.");

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}

		/**
		 * Синхронизация статистики подходов
		 */
		public List<WorkoutExerciseSetStatisticForSync> synchronizeWorkoutExerciseSetStatistics(
				String token, List<WorkoutExerciseSetStatisticForSync> stats)
				throws NetworkAvailableException, SynchronizeProcessException,
				TokenInvalidException {

			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}

			// Like a set entry, plus the date the set was performed, sent as date, and the workout
			// statistic it belongs to.
			JSONArray arrayReq = new JSONArray();
			for (WorkoutExerciseSetStatisticForSync tga : stats) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("approach", tga.getSet());
					obj.put("trainingGymnasticId", tga.getWorkoutExerciseId());
					obj.put("measureId", tga.getMeasureId());
					obj.put("modificationDate", tga.getModificationDate().getTime());
					obj.put("date", tga.getDate().getTime());
					obj.put("value", tga.getValue());
					obj.put("trainingStatisticId", tga.getWorkoutStatisticId());
					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			printDebug("Synchronize training-gymnastic-approach-statistic: " + arrayReq.length());
			try {
				String dataRes = postResponse(SYNCHRONIZE_TRAININGS_GYMNASTICS_APPROACH_STATISTIC_URL,
						token, arrayReq.toString());
				List<WorkoutExerciseSetStatisticForSync> notSynchronize = new ArrayList<WorkoutExerciseSetStatisticForSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					int trainingGymnasticId = obj.getInt("trainingGymnasticId");
					int measureId = obj.getInt("measureId");
					int approach = obj.getInt("approach");
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					double value = obj.getDouble("value");
					Date trainingDate = new Date(obj.getLong("date"));
					// trainingStatisticId is the only optional reply field here and becomes 0 when
					// absent. The date key read above is required, unlike the trainingDate key
					// used by the paged download.
					int trainingStatisticId = obj.optInt("trainingStatisticId");

					WorkoutExerciseSetStatisticForSync tga = new WorkoutExerciseSetStatisticForSync(trainingGymnasticId, measureId, approach, value,
							trainingDate, modificationDate, trainingStatisticId);
					notSynchronize.add(tga);
				}

				printDebug("Synchronize trainings-gymnastics-approach-statistic success. Not sync size: " + notSynchronize.size());

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}
		
		/**
		 * Синхронизация статистики тела
		 */
		public List<BodyStatisticSync> synchronizeBodyStatistics(String token, Map<Date, List<BodyStatisticSync>> stats)
				throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
			if (!networkAvailable) {
				throw new NetworkAvailableException();
			}
			// The map groups measures by day, and each key becomes one object holding its date and
			// a measures array. Request order follows the map's own iteration order, and a key
			// mapped to null throws NullPointerException in the inner loop.
			JSONArray arrayReq = new JSONArray();
			for (Date date : stats.keySet()) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("date", date.getTime());
					
					JSONArray measuresArray = new JSONArray();
					for (BodyStatisticSync s : stats.get(date) ) {
						JSONObject mObj = new JSONObject();
						mObj.put("measureId", s.getMeasureId());
						mObj.put("value", s.getValue());
						mObj.put("modificationDate", s.getModificationDate().getTime());
						measuresArray.put(mObj);
					}
					obj.put("measures", measuresArray);
					arrayReq.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The logged count is the number of date groups, not the number of measures.
			printDebug("Synchronize body-statistic: " + arrayReq.length());

			try {
				String dataRes = postResponse(SYNCHRONIZE_BODY_STATISTIC_URL, token, arrayReq.toString());
				List<BodyStatisticSync> notSynchronize = new ArrayList<BodyStatisticSync>();
				JSONArray arrayRes = new JSONArray(dataRes);
				// The reply has the same nested shape and is flattened. Each measure becomes its
				// own BodyStatisticSync carrying the outer date, so one date with two measures
				// yields two entries.
				for (int i = 0; i < arrayRes.length(); i++) {
					JSONObject obj = arrayRes.getJSONObject(i);
					Date date = new Date(obj.getLong("date"));
					JSONArray measuresArray = obj.getJSONArray("measures");
					for (int j = 0; j < measuresArray.length(); j++) {
						JSONObject mObj = measuresArray.getJSONObject(j);
						BodyStatisticSync s = new BodyStatisticSync(mObj.getInt("measureId"), date, mObj.getDouble("value"), new Date(mObj.getLong("modificationDate")));
						notSynchronize.add(s);
					}
				}

				printDebug("Synchronize body-statistic success. Not sync size: " + notSynchronize.size());

				return notSynchronize;
			} catch (IOException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			} catch (JSONException e) {
				throw new SynchronizeProcessException(e.getClass().getName(), e);
			}
		}


			/**
			 * Синхронизация упражнений
			 */
			public List<ExerciseForSync> synchronizeExercises(String token, List<ExerciseForSync> exercises)
					throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {

				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				// Besides id, names and modification time, exercises send their muscle group id
				// under the key group. They carry no removed flag in the request.
				JSONArray arrayReq = new JSONArray();
				for (ExerciseForSync g : exercises) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("id", g.getId());
						obj.put("modificationDate", g.getModificationDate().getTime());
						obj.put("group", g.getMuscleGroup());
						obj.put("name", g.getName());
						
						obj.put("name_" + Location.ENGLISH, g.getEnglishName() );
						obj.put("name_" + Location.RUSSIAN, g.getRussianName() );
						
						arrayReq.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				printDebug("Synchronize exercises: " + arrayReq.length());

				try {
					String dataFromServer = postResponse(SYNCHRONIZE_EXERCISES_URL, token, arrayReq.toString());
					List<ExerciseForSync> notSynchronize = new ArrayList<ExerciseForSync>();
					JSONArray arrayRes = new JSONArray(dataFromServer);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Date modificationDate = new Date(obj.getLong("modificationDate"));
						boolean remove = obj.getBoolean("removed");
						// group and removed are required in the reply here, while getAllExercises
						// falls back to 0 and false.
						int group = obj.getInt("group");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH);
						String nameRus = obj.optString("name_" + Location.RUSSIAN);
						
						if( nameEng.equals("null")) {
							nameEng = "";
						}
						
						if( nameRus.equals("null")) {
							nameRus = "";
						}
						
						
						int id = obj.getInt("id");
						ExerciseForSync e = new ExerciseForSync(id, name, nameRus, nameEng, group, remove, modificationDate);
						notSynchronize.add(e);
					}

					printDebug("Synchronize exercises success.");

					return notSynchronize;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
		}
			
			/**
			 * Синхронизация единиц измерения к упражнению
			 */
			public List<ExerciseMeasureForSync> synchronizeExerciseMeasures(String token, List<ExerciseMeasureForSync> measures)
					throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}

				// An exercise-measure link is identified by gymnastic id and measure id, and its
				// removed flag marks a deletion.
				JSONArray arrayReq = new JSONArray();
				for (ExerciseMeasureForSync gm : measures) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("gymnasticId", gm.getExerciseId());
						obj.put("measureId", gm.getMeasureId());
						obj.put("modificationDate", gm.getModificationDate().getTime());
						obj.put("removed", gm.isRemove());
						arrayReq.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				printDebug("Synchronize exerciseMeasure: " + arrayReq.length());
				try {
					String dataRes = postResponse(SYNCHRONIZE_EXERCISE_MEASURES_URL, token, arrayReq.toString());
					List<ExerciseMeasureForSync> notSynchronize = new ArrayList<ExerciseMeasureForSync>();
					JSONArray arrayRes = new JSONArray(dataRes);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						
						Date modificationDate = new Date(obj.getLong("modificationDate"));
						int measureId = obj.getInt("measureId");
						int gymnasticId = obj.getInt("gymnasticId");
						// removed is optional in this reply and defaults to false. The other
						// synchronization replies that carry the flag require it.
						boolean removed = obj.optBoolean("removed", false);
						
						ExerciseMeasureForSync gm = new ExerciseMeasureForSync(gymnasticId, measureId, modificationDate, removed);
						
						notSynchronize.add(gm);
					}

					printDebug("Synchronize exerciseMeasure success.");

					return notSynchronize;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Downloads the program list in one request without paging. Entries with an empty name
			 * are logged and skipped instead of failing the call.
			 */
			public List<ProgramForSync> getAllPrograms(String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				printDebug("Get All Programs");

				try {
					// getGetResponse signs this path and adds the token header when the token is
					// not empty.
					String data = getGetResponse(GET_ALL_PROGRAMS_URL, token);
					List<ProgramForSync> programs = new ArrayList<ProgramForSync>();
					JSONArray programsJ = new JSONArray(data);
					for (int i = 0; i < programsJ.length(); i++) {
						JSONObject obj = programsJ.getJSONObject(i);
						Integer id = obj.getInt("id");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH.name());
						String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
						
						if( nameEng.equals("null") ) {
							nameEng = "";
						}
						if( nameRus.equals("null") ) {
							nameRus = "";
						}
						// removed defaults to false and a missing modification date to the current
						// time, so a sparse entry still yields a program.
						boolean removed = obj.optBoolean("removed");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						// Only entries whose name is non-empty are kept. A missing id or name
						// already throws from getInt or getString above and aborts the whole
						// download.
						if (id != null && !StringUtils.isEmpty(name)) {
							ProgramForSync program = new ProgramForSync(id, name, nameRus, nameEng, removed, new Date(modificationTime));
							programs.add(program);
						}
						else {
							printDebug("Program params not correct. id=" + id + " name="
									+ name);
						}
					}
					return programs;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Downloads every program-workout link in one request without paging.
			 */
			public List<ProgramWorkoutForSync> getAllProgramWorkouts(String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				printDebug("Get All ProgramWorkouts");

				try {
					String data = getGetResponse(GET_ALL_PROGRAM_WORKOUT_URL, token);
					List<ProgramWorkoutForSync> programWorkout = new ArrayList<ProgramWorkoutForSync>();
					
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						
						Integer programId = obj.getInt("complexId");
						Integer workoutId = obj.getInt("trainingId");
						// order defaults to 0 when absent, while complexId and trainingId are
						// required.
						Integer order = obj.optInt("order");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						if (programId != null && workoutId != null && order != null) {
							ProgramWorkoutForSync workout = new ProgramWorkoutForSync(programId, workoutId, order, new Date(modificationTime));
							programWorkout.add(workout);
						}
						else {
							printDebug("ProgramWorkout params not correct. programId=" + programId + " workoutId="
									+ workoutId + " order=" + order);
						}
					}
					
					return programWorkout;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Downloads one page of exercises. count and offset become part of the path, so they
			 * are also covered by the signature.
			 */
			public List<ExerciseForSync> getAllExercises(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All Exercises");

				// With count 50 and offset 100 the path reads /android/v1_1/gymnastics/50/100.
				String functionUrl = GET_ALL_EXERCISES_URL + "/" + count + "/" + offset;
				try {
					String data = getGetResponse(functionUrl, token);
					List<ExerciseForSync> exercises = new ArrayList<ExerciseForSync>();
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Integer id = obj.getInt("id");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH);
						String nameRus = obj.optString("name_" + Location.RUSSIAN);
						
						if( nameEng.equals("null")) {
							nameEng = "";
						}
						if( nameRus.equals("null")) {
							nameRus = "";
						}
						
						
						// A missing removed flag reads as false and a missing group, read below,
						// as 0. Only id and name are required.
						boolean removed = obj.optBoolean("removed", false);
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						int groupId = obj.optInt("group");
						if (id != null && !StringUtils.isEmpty(name)) {
							ExerciseForSync exercise = new ExerciseForSync(id, name, nameRus, nameEng, groupId, removed, new Date(modificationTime));
							exercises.add(exercise);
						}
						else {
							printDebug("Workout params not correct. id=" + id + " name="
									+ name);
						}
					}
					
					return exercises;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Paged download of body measurements. Unlike the synchronization reply, they arrive
			 * as flat objects, one per measure and date.
			 */
			public List<BodyStatisticSync> getAllBodyStatistics(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All BodyStatistics");

				String functionUrl = GET_ALL_BODY_STATISTICS_URL + "/" + count + "/" + offset;
				try {
					String data = getGetResponse(functionUrl, token);
					List<BodyStatisticSync> statistics = new ArrayList<BodyStatisticSync>();
					JSONArray complexesJ = new JSONArray(data);
					for (int i = 0; i < complexesJ.length(); i++) {
						JSONObject obj = complexesJ.getJSONObject(i);
						
						// Every field has a default, so no entry is ever dropped. value falls back
						// to 0, date and modification time to the current time, and measure id to
						// 0.
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						Double value = obj.optDouble("value", 0);
						long time = obj.optLong("date", new Date().getTime());
						
						int measureId = obj.optInt("measureId");
						BodyStatisticSync stat = new BodyStatisticSync(measureId, new Date(time), value, new Date(modificationTime));
						
						statistics.add(stat);
					}
					return statistics;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Paged download of exercise-measure links.
			 */
			public List<ExerciseMeasureForSync> getAllExerciseMeasures(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All ExerciseMeasures");

				String functionUrl = GET_ALL_EXERCISE_MEASURES_URL + "/" + count + "/" + offset;

				try {
					String data = getGetResponse(functionUrl, token);
					List<ExerciseMeasureForSync> measures = new ArrayList<ExerciseMeasureForSync>();


					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						
						// gymnasticId and measureId are required, while removed defaults to false
						// and the modification time to now.
						Integer exerciseId = obj.getInt("gymnasticId");
						Integer measureId = obj.getInt("measureId");
						boolean removed = obj.optBoolean("removed", false);
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						
						if (exerciseId != null && measureId != null) {
							ExerciseMeasureForSync measure = new ExerciseMeasureForSync(exerciseId, measureId, new Date(modificationTime), removed);
							measures.add(measure);
						}
						else {
							printDebug("Workout params not correct. exerciseId=" + exerciseId + " measureId="
									+ measureId);
						}
					}
					
					return measures;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Downloads every workout in one request without paging. Parsing matches
			 * getAllPrograms.
			 */
			public List<WorkoutForSync> getAllWorkouts(String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All Workouts");

				try {
					String data = getGetResponse(GET_ALL_WORKOUTS_URL, token);
					List<WorkoutForSync> workouts = new ArrayList<WorkoutForSync>();

					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Integer id = obj.getInt("id");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH.name());
						String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
						
						if( nameEng.equals("null") ) {
							nameEng = "";
						}
						if( nameRus.equals("null") ) {
							nameRus = "";
						}
						
						
						// A missing removed flag is read as false, unlike synchronizeWorkouts,
						// where it is required.
						boolean removed = obj.optBoolean("removed");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						if (id != null && !StringUtils.isEmpty(name)) {
							WorkoutForSync workout = new WorkoutForSync(id, name, nameRus, nameEng,removed, new Date(modificationTime));
							workouts.add(workout);
						}
						else {
							printDebug("Workouts params not correct. id=" + id + " name="
									+ name);
						}
					}
					return workouts;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Paged download of exercise placements within workouts.
			 */
			public List<WorkoutExerciseForSync> getAllWorkoutExercises(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All WorkoutExercises");

				String functionUrl = GET_ALL_WORKOUT_EXERCISES_URL + "/" + count + "/" + offset;
				try {
					String data = getGetResponse(functionUrl, token);
					List<WorkoutExerciseForSync> workoutExercises = new ArrayList<WorkoutExerciseForSync>();
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						
						// id, trainingId, gymnasticId and order are required. removed, superset
						// and supersetOrder fall back to false, false and 0.
						int id = obj.getInt("id");
						Integer workoutId = obj.getInt("trainingId");
						Integer exerciseId = obj.getInt("gymnasticId");
						Integer order = obj.getInt("order");
						boolean removed = obj.optBoolean("removed");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						boolean superset = obj.optBoolean("superset");
						int supersetOrder = obj.optInt("supersetOrder");
						
						if (workoutId != null && exerciseId != null && order != null) {
							WorkoutExerciseForSync workoutExercise = new WorkoutExerciseForSync(id, workoutId, exerciseId, order, removed, new Date(modificationTime), superset, supersetOrder);
							workoutExercises.add(workoutExercise);
						}
						else {
							printDebug("Workout params not correct. workoutId=" + workoutId + " exerciseId="
									+ exerciseId + " order=" + order);
						}
					}
					
					return workoutExercises;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Paged download of sets.
			 */
			public List<WorkoutExerciseSetForSync> getAllWorkoutExerciseSets(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All WorkoutExerciseSets");

				String functionUrl = GET_ALL_WORKOUT_EXERCISE_SETS_URL + "/" + count + "/" + offset;
				
				try {
					String data = getGetResponse(functionUrl, token);
					List<WorkoutExerciseSetForSync> workoutExerciseSets = new ArrayList<WorkoutExerciseSetForSync>();
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						// Only trainingGymnasticId is required. measureId and approach default to
						// 0 and stretch to false.
						Integer workoutExerciseId = obj.getInt("trainingGymnasticId");
						boolean stretch = obj.optBoolean("stretch");
						
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						
						int measureId = obj.optInt("measureId");
						
						int set = obj.optInt("approach");
						
						// optDouble without a default returns NaN, so a set missing its value gets
						// NaN here, while body statistics use 0 for the same case.
						double value = obj.optDouble("value");
						
						if (workoutExerciseId == null) {
							printDebug("workoutExercise params not correct. workoutExerciseId=" + workoutExerciseId);
						}
						else {
							WorkoutExerciseSetForSync workoutExerciseSet = new WorkoutExerciseSetForSync(workoutExerciseId, measureId, set, value, new Date(modificationTime), stretch);
							workoutExerciseSets.add(workoutExerciseSet);
						}
					}
					
					return workoutExerciseSets;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}	
				
			}
			
			/**
			 * Paged download of per-exercise info texts.
			 */
			public List<WorkoutExerciseInfoStatisticForSync> getAllWorkoutExerciseInfo(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All WorkoutExerciseInfo");

				String functionUrl = GET_ALL_WORKOUT_EXERCISE_INFO_URL + "/" + count + "/" + offset;
				
				try {
					String data = getGetResponse(functionUrl, token);
					List<WorkoutExerciseInfoStatisticForSync> infos = new ArrayList<WorkoutExerciseInfoStatisticForSync>();
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Integer workoutExerciseId = obj.getInt("trainingGymnasticId");
						Integer workoutStatisticId = obj.getInt("trainingStatisticId");
						// text defaults to an empty string, and both ids are required.
						String text = obj.optString("text", "");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						if (workoutExerciseId != null && workoutStatisticId != null) {
							WorkoutExerciseInfoStatisticForSync info = new WorkoutExerciseInfoStatisticForSync(workoutStatisticId, workoutExerciseId, text, new Date(modificationTime));
							infos.add(info);
						}
						else {
							printDebug("WorkoutExerciseInfo params not correct. workoutExerciseId="
									+ workoutExerciseId + " workoutStatisticId=" + workoutStatisticId);
						}
					}
					
					return infos;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}	
			}
			
			/**
			 * Paged download of set statistics.
			 */
			public List<WorkoutExerciseSetStatisticForSync> getAllWorkoutExerciseSetStatistic(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All WorkoutExerciseSetStatistics");

				String functionUrl = GET_ALL_WORKOUT_EXERCISE_SET_STATISTIC_URL + "/" + count + "/" + offset;
				
				try {
					String data = getGetResponse(functionUrl, token);
					List<WorkoutExerciseSetStatisticForSync> statistics = new ArrayList<WorkoutExerciseSetStatisticForSync>();
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						
						Integer workoutExerciseId = obj.getInt("trainingGymnasticId");
						Integer workoutStatisticId = obj.getInt("trainingStatisticId");
						// The performed date is read from trainingDate, not from the date key the
						// synchronization endpoint uses. When absent it defaults to 0, which gives
						// a Date at the epoch.
						long workoutTime = obj.optLong("trainingDate");
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());

						// measureId and approach default to 0 and value to NaN, as in the set
						// download.
						int measureId = obj.optInt("measureId");
						
						int set = obj.optInt("approach");
						
						double value = obj.optDouble("value");
						
						
						if (workoutExerciseId != null && workoutStatisticId != null) {
							WorkoutExerciseSetStatisticForSync workoutExerciseSetStatistic = new WorkoutExerciseSetStatisticForSync(workoutExerciseId, 
									measureId, 
									set, 
									value, 
									new Date(workoutTime), 
									new Date(modificationTime), 
									workoutStatisticId);
							statistics.add(workoutExerciseSetStatistic);
						}
						else {
							printDebug("workoutExercise params not correct. workoutExerciseId="
									+ workoutExerciseId + " workoutStatisticId=" + workoutStatisticId);
						}
					}
					
					return statistics;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}	
			}
			
			/**
			 * Paged download of workout statistics, parsed and filtered with the same -1 markers
			 * as the statistic synchronization reply.
			 */
			public List<WorkoutStatistic> getAllWorkoutStatistic(String token, int count, int offset) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("Get All WorkoutStatistic");

								String functionUrl = GET_ALL_WORKOUT_STATISTICS_URL + "/" + count + "/" + offset;
				
				try {
					String data = getGetResponse(functionUrl, token);
					List<WorkoutStatistic> stats = new ArrayList<WorkoutStatistic>();
				
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						long startTime = obj.optLong("startDate", -1);
						int id = obj.optInt("id", -1);
						int workoutId = obj.optInt("trainingId", -1);
						long endTime = obj.optLong("endDate", -1);
						String text = obj.optString("text");
						if (id != -1 && startTime != -1 && workoutId != -1) {
							WorkoutStatistic stat = new WorkoutStatistic(id, workoutId, new Date(startTime), endTime == -1 ? null : new Date(endTime), true, new Date(modificationTime), text);
							stats.add(stat);
						}
						else {
							printDebug("TrainingStatistic params not correct. id=" + id + " startTime="
									+ startTime + " trainingId=" + workoutId);
						}
					}
					
					return stats;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Fetches news with the given id appended to the path. With 42 the path is
			 * /android/v1_1/news/42.
			 */
			public List<News> getNews(long maxNewsId) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				printDebug("GET NEWS");

				StringBuilder functionUrl = new StringBuilder();
				functionUrl.append(GET_NEWS_URL).append(maxNewsId);

				try {
					// A null token means only the signature and device headers go out. Every news
					// field is required.
					String data = getGetResponse(functionUrl.toString(), null);
					JSONArray newsJ = new JSONArray(data);
					List<News> news = new ArrayList<News>();
					for (int i = 0; i < newsJ.length(); i++) {
						JSONObject newsObj = newsJ.getJSONObject(i);
						news.add(new News(newsObj.getLong("id"), newsObj.getString("title"),
								newsObj.getString("text"), new Date(newsObj.getLong("date"))));
					}
					return news;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Lists shared programs. It sends no token, so only the signature and device headers
			 * accompany the request.
			 */
			public List<SharedProgram> getSharedPrograms() throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				try {
					String data = getGetResponse(GET_SHARED_PROGRAMS_URL, null);
					List<SharedProgram> programs = new ArrayList<SharedProgram>();
					JSONArray programsJ = new JSONArray(data);
					for (int i = 0; i < programsJ.length(); i++) {
						JSONObject obj = programsJ.getJSONObject(i);
						Integer id = obj.getInt("id");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH.name());
						String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
						
						if( nameEng.equals("null") ) {
							nameEng = "";
						}
						if( nameRus.equals("null") ) {
							nameRus = "";
						}
						
						
						long modificationTime = obj.optLong("modificationDate", new Date().getTime());
						// Description, link, rating, counters and author are read only for entries
						// that pass the name check, so a skipped entry does not need them.
						if (id != null && !StringUtils.isEmpty(name)) {
							String description = obj.getString("description");
							String link = obj.getString("shareLink");
							// rate may be JSON null, which get().toString() turns into the text
							// null, leaving rate null. Any other value must parse as an integer: 4
							// gives 4, but 4.5 throws NumberFormatException, which the catches
							// below do not handle.
							String rateS = obj.get("rate").toString();
							Integer rate = null;
							if( !rateS.equals("null")) {
								rate = Integer.parseInt(rateS);
							}
							
							int rateCount = obj.getInt("rateCount");
							int downloadCount = obj.getInt("downloadCount");
							int cost = obj.getInt("cost");
							
							// The author is nested under user. Only id, email, nickname and avatar
							// come from the reply, and the remaining User arguments are null, 0 or
							// false.
							JSONObject userObj = obj.getJSONObject("user");
							long userId = userObj.getLong("id");
							String email = userObj.getString("email");
							String nick = userObj.getString("nickName");
							String avatar = userObj.getString("avatar");
							
							User user = new User(userId, email, null, nick, null, avatar, 0, false);
							
							SharedProgram program = new SharedProgram(id, name, nameRus, nameEng, description, link, new Date(modificationTime), rate, rateCount, downloadCount, cost, user);
							programs.add(program);
						}
						else {
							printDebug("Program params not correct. id=" + id + " name="
									+ name);
						}
					}
					return programs;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Lists the workouts of one shared program, without a token.
			 */
			public List<SharedWorkout> getSharedWorkouts(SharedProgram program) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				// The path is built from the program owner's email and the program id. For program
				// 12 it reads /android/v1_1/user/<email>/complexes/12/trainings/share, with the
				// email inserted as it stands.
				StringBuilder functionUrl = new StringBuilder(API_URL);
				functionUrl.append("/user/");
				functionUrl.append(program.getUser().getEmail());
				functionUrl.append("/complexes/");
				functionUrl.append(program.getId());
				functionUrl.append("/trainings/share");
				
				try {
					String data = getGetResponse(functionUrl.toString(), null);
					List<SharedWorkout> workouts = new ArrayList<SharedWorkout>();

					
					
					JSONArray arrayRes = new JSONArray(data);
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Integer id = obj.getInt("id");
						String name = obj.getString("name");
						String nameEng = obj.optString("name_" + Location.ENGLISH.name());
						String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
						
						if( nameEng.equals("null") ) {
							nameEng = "";
						}
						if( nameRus.equals("null") ) {
							nameRus = "";
						}
						// order is required for each workout, and the localized names are cleaned
						// the same way as for programs.
						int order = obj.getInt("order");
						if (id != null && !StringUtils.isEmpty(name)) {
							SharedWorkout workout = new SharedWorkout(id, name, nameRus, nameEng, order);
							workouts.add(workout);
						}
						else {
							printDebug("Workouts params not correct. id=" + id + " name="
									+ name);
						}
					}
					return workouts;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Lists the exercise positions of one workout in a shared program, without a token.
			 */
			public List<SharedExercise> getSharedExercises(SharedProgram program, SharedWorkout workout) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				printDebug("Get SharedExercises");
				
				// Extends the workout path with the workout id. For program 12 and workout 3 it
				// reads /android/v1_1/user/<email>/complexes/12/trainings/3/exercises/share.
				StringBuilder functionUrl = new StringBuilder(API_URL);
				functionUrl.append("/user/");
				functionUrl.append(program.getUser().getEmail());
				functionUrl.append("/complexes/");
				functionUrl.append(program.getId());
				functionUrl.append("/trainings/");
				functionUrl.append(workout.getId());
				functionUrl.append("/exercises/share");
				
				try {
					String data = getGetResponse(functionUrl.toString(), null);
					List<SharedExercise> sharedExercises = new ArrayList<SharedExercise>();
					JSONArray arrayRes = new JSONArray(data);
					// Each reply entry is one position in the workout: its order, a superset flag,
					// and under gymnastics the exercises at that position.
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						Integer order = obj.getInt("order");
						boolean superset = obj.optBoolean("superset");
	
						List<SharedExerciseItem> exercises = new ArrayList<SharedExerciseItem>();
						JSONArray exercisesArray = obj.getJSONArray("gymnastics");
						for (int j = 0; j < exercisesArray.length(); j++) {
							JSONObject eObj = exercisesArray.getJSONObject(j);
							long id = eObj.getLong("id");
							long workoutExerciseId = eObj.getLong("trainingGymnasticId");
							String name = eObj.getString("name");
							String nameEng = eObj.optString("name_" + Location.ENGLISH.name());
							String nameRus = eObj.optString("name_" + Location.RUSSIAN.name());
							
							if( nameEng.equals("null") ) {
								nameEng = "";
							}
							if( nameRus.equals("null") ) {
								nameRus = "";
							}
							
							// Each exercise carries a required muscle group object with its own
							// id, name and localized names, cleaned like the exercise names.
							JSONObject mGroupObj = eObj.getJSONObject("group");
							int groupId = mGroupObj.getInt("id");
							String groupName = mGroupObj.getString("name");
							String groupNameEng = mGroupObj.optString("name_" + Location.ENGLISH.name());
							String groupNameRus = mGroupObj.optString("name_" + Location.RUSSIAN.name());
							
							if( groupNameEng.equals("null") ) {
								groupNameEng = "";
							}
							if( groupNameRus.equals("null") ) {
								groupNameRus = "";
							}
							
							SharedMuscleGroup group = new SharedMuscleGroup(groupId, groupName, groupNameRus, groupNameEng);
							
							exercises.add( new SharedExerciseItem(id,  name, nameRus, nameEng, workoutExerciseId, group));
						}
						sharedExercises.add( new SharedExercise(order, superset, exercises));
					}
					return sharedExercises;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Reads the sets recorded for one exercise position of a shared workout, without a
			 * token.
			 */
			public List<SharedSet> getSharedSets(SharedProgram program, SharedWorkout workout, SharedExercise exercise) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				printDebug("Get SharedExercises");
				
				StringBuilder functionUrl = new StringBuilder(API_URL);
				functionUrl.append("/user/");
				functionUrl.append(program.getUser().getEmail());
				functionUrl.append("/complexes/");
				functionUrl.append(program.getId());
				functionUrl.append("/trainings/");
				functionUrl.append(workout.getId());
				functionUrl.append("/exercises/");
				// Joins the workout-exercise ids of the position with commas. A superset with ids
				// 7 and 9 gives the path segment 7,9 before /approaches/share.
				StringBuilder ids = null;
				for (SharedExerciseItem item : exercise.getExercises()) {
					if( ids == null) {
						ids = new StringBuilder();
					}
					else {
						ids.append(",");
					}
					ids.append(item.getWorkoutExerciseId());
				}
				functionUrl.append(ids);
				functionUrl.append("/approaches/share");
				
				try {
					String data = getGetResponse(functionUrl.toString(), null);
					List<SharedSet> sharedSets = new ArrayList<SharedSet>();
					JSONArray arrayRes = new JSONArray(data);
					// Each entry is one set number with its stretch flag. For each exercise in it,
					// the entry holds the measured values.
					for (int i = 0; i < arrayRes.length(); i++) {
						JSONObject obj = arrayRes.getJSONObject(i);
						int set = obj.getInt("approach");
						boolean stretch = obj.optBoolean("stretch");
						
						SharedSet sharedSet = new SharedSet(set, stretch);

						JSONArray exercisesArray = obj.getJSONArray("gymnastics");
						for (int j = 0; j < exercisesArray.length(); j++) {
							JSONObject eObj = exercisesArray.getJSONObject(j);
							long id = eObj.getLong("id");
							long workoutExerciseId = eObj.getLong("trainingGymnasticId");
							String name = eObj.getString("name");
							String nameEng = eObj.optString("name_" + Location.ENGLISH.name());
							String nameRus = eObj.optString("name_" + Location.RUSSIAN.name());
							
							if( nameEng.equals("null") ) {
								nameEng = "";
							}
							if( nameRus.equals("null") ) {
								nameRus = "";
							}
							JSONObject mGroupObj = eObj.getJSONObject("group");
							int groupId = mGroupObj.getInt("id");
							String groupName = mGroupObj.getString("name");
							String groupNameEng = mGroupObj.optString("name_" + Location.ENGLISH.name());
							String groupNameRus = mGroupObj.optString("name_" + Location.RUSSIAN.name());
							
							if( groupNameEng.equals("null") ) {
								groupNameEng = "";
							}
							if( groupNameRus.equals("null") ) {
								groupNameRus = "";
							}
							SharedMuscleGroup group = new SharedMuscleGroup(groupId, groupName, groupNameRus, groupNameEng);
							
							SharedExerciseItem exerciseItem = new SharedExerciseItem(id,  name, nameRus, nameEng, workoutExerciseId, group);
							
							// values lists measure id, name, short name and number. A short name
							// equal to the text null is replaced by an empty string before the
							// measure is added to the item.
							JSONArray measuresArray = eObj.getJSONArray("values");
							for (int k = 0; k < measuresArray.length(); k++) {
								JSONObject mObj = measuresArray.getJSONObject(k);
								int mId = mObj.getInt("id");
								String mName = mObj.getString("name");
								String mShortName = mObj.getString("shortName");
								if( mShortName.equals("null") ) {
									mShortName = "";
								}
								double value = mObj.getDouble("value");
								
								exerciseItem.getValues().add(new SharedMeasure(mId, mName, mShortName, value));
							}
							sharedSet.getItems().add(exerciseItem);
						}
						sharedSets.add(sharedSet);
					}
					return sharedSets;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Downloads one shared program together with its whole tree in a single object,
			 * sending the token.
			 */
			public SharedProgram downloadProgram(SharedProgram program, String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				StringBuilder functionUrl = new StringBuilder(API_URL);
				functionUrl.append("/user/");
				functionUrl.append(program.getUser().getEmail());
				functionUrl.append("/complexes/");
				functionUrl.append(program.getId());
				// With program 12 the path reads /android/v1_1/user/<email>/complexes/12/download.
				functionUrl.append("/download");

				try {
					String data = getGetResponse(functionUrl.toString(), token);

					JSONObject pObj = new JSONObject(data);
					Integer pId = pObj.getInt("id");
					String pName = pObj.getString("name");
					String pNameEng = pObj.optString("name_" + Location.ENGLISH.name());
					String pNameRus = pObj.optString("name_" + Location.RUSSIAN.name());
					
					if( pNameEng.equals("null") ) {
						pNameEng = "";
					}
					if( pNameRus.equals("null") ) {
						pNameRus = "";
					}
					
					long pModificationTime = pObj.optLong("modificationDate", new Date().getTime());
					SharedProgram sharedProgram;
					// When the top-level name is empty, the method logs and returns null instead
					// of throwing, so callers must handle a null program.
					if (pId != null && !StringUtils.isEmpty(pName)) {
						String pDescription =  pObj.getString("description");
						String pLink = pObj.getString("shareLink");
						String pRateS = pObj.get("rate").toString();
						Integer pRate = null;
						if( !pRateS.equals("null")) {
							pRate = Integer.parseInt(pRateS);
						}
						int pRateCount = pObj.getInt("rateCount");
						int downloadCount = pObj.getInt("downloadCount");
						int cost = pObj.getInt("cost");
						JSONObject userObj = pObj.getJSONObject("user");
						long userId = userObj.getLong("id");
						String email = userObj.getString("email");
						String nick = userObj.getString("nickName");
						String avatar = userObj.getString("avatar");
						
						User user = new User(userId, email, null, nick, null, avatar, 0, false);
						
						sharedProgram = new SharedProgram(pId, pName, pNameRus, pNameEng, pDescription, pLink, new Date(pModificationTime), pRate, pRateCount, downloadCount, cost, user);

						// The tree goes trainings, then gymnastics as positions, then gymnastics
						// as exercise items with values, plus approaches as sets. Each set repeats
						// its exercise items with that set's values.
						JSONArray workoutArray = pObj.getJSONArray("trainings");
						for (int w = 0; w < workoutArray.length(); w++) {
							JSONObject wObj = workoutArray.getJSONObject(w);
							Integer wId = wObj.getInt("id");
							String wName = wObj.getString("name");
							String wNameEng = wObj.optString("name_" + Location.ENGLISH.name());
							String wNameRus = wObj.optString("name_" + Location.RUSSIAN.name());
							
							if( wNameEng.equals("null") ) {
								wNameEng = "";
							}
							if( wNameRus.equals("null") ) {
								wNameRus = "";
							}							
							int wOrder = wObj.getInt("order");
							

							// A workout with an empty name is logged and skipped, and the rest of
							// the program still loads.
							if (wId != null && !StringUtils.isEmpty(wName)) {
								SharedWorkout workout = new SharedWorkout(wId, wName, wNameRus, wNameEng, wOrder);

								JSONArray exercisesArray = wObj.getJSONArray("gymnastics");
								for (int e = 0; e < exercisesArray.length(); e++) {
									JSONObject eObj = exercisesArray.getJSONObject(e);
									Integer order = eObj.getInt("order");
									boolean superset = eObj.optBoolean("superset");

									List<SharedExerciseItem> exercisesItems = new ArrayList<SharedExerciseItem>();
									JSONArray exercisesItemsArray = eObj.getJSONArray("gymnastics");
									for (int ei = 0; ei < exercisesItemsArray.length(); ei++) {
										JSONObject eiObj = exercisesItemsArray.getJSONObject(ei);
										long id = eiObj.getLong("id");
										long workoutExerciseId = eiObj.getLong("trainingGymnasticId");
										String name = eiObj.getString("name");
										String nameEng = eiObj.optString("name_" + Location.ENGLISH.name());
										String nameRus = eiObj.optString("name_" + Location.RUSSIAN.name());
										
										if( nameEng.equals("null") ) {
											nameEng = "";
										}
										if( nameRus.equals("null") ) {
											nameRus = "";
										}
										JSONObject mGroupObj = eiObj.getJSONObject("group");
										int groupId = mGroupObj.getInt("id");
										String groupName = mGroupObj.getString("name");
										String groupNameEng = mGroupObj.optString("name_" + Location.ENGLISH.name());
										String groupNameRus = mGroupObj.optString("name_" + Location.RUSSIAN.name());
										
										if( groupNameEng.equals("null")) {
											groupNameEng = "";
										}
										if( groupNameRus.equals("null")) {
											groupNameRus = "";
										}
												
										SharedMuscleGroup group = new SharedMuscleGroup(groupId, groupName, groupNameRus, groupNameEng);
										
										SharedExerciseItem sharedExerciseItem = new SharedExerciseItem(id,  name, nameRus, nameEng, workoutExerciseId, group);

										JSONArray measuresArray = eiObj.getJSONArray("values");
										for (int m = 0; m < measuresArray.length(); m++) {
											JSONObject mObj = measuresArray.getJSONObject(m);
											int mId = mObj.getInt("id");
											String mName = mObj.getString("name");
											String mShortName = mObj.getString("shortName");
											if( mShortName.equals("null") ) {
												mShortName = "";
											}
											double value = mObj.getDouble("value");
										
											sharedExerciseItem.getValues().add(new SharedMeasure(mId, mName, mShortName, value));
										
										}

										exercisesItems.add(sharedExerciseItem);
									}
									// The position object is created before its sets are parsed,
									// and each set is appended to its list in reply order.
									SharedExercise sharedExercise = new SharedExercise(order, superset, exercisesItems);
									
									JSONArray setsArray = eObj.getJSONArray("approaches");
									for (int s = 0; s < setsArray.length(); s++) {
										JSONObject sObj = setsArray.getJSONObject(s);
										int set = sObj.getInt("approach");
										boolean stretch = sObj.optBoolean("stretch");
										
										SharedSet sharedSet = new SharedSet(set, stretch);
										
										// Items inside a set are parsed again into new
										// SharedExerciseItem objects, separate from the position's
										// item list, since each set carries its own measured
										// values.
										JSONArray exercisesItemsArray4Set = sObj.getJSONArray("gymnastics");
										for (int ei = 0; ei < exercisesItemsArray4Set.length(); ei++) {
											JSONObject eiObj = exercisesItemsArray4Set.getJSONObject(ei);
											long id = eiObj.getLong("id");
											long workoutExerciseId = eiObj.getLong("trainingGymnasticId");
											String name = eiObj.getString("name");
											String nameEng = eiObj.optString("name_" + Location.ENGLISH.name());
											String nameRus = eiObj.optString("name_" + Location.RUSSIAN.name());
											
											if( nameEng.equals("null") ) {
												nameEng = "";
											}
											if( nameRus.equals("null") ) {
												nameRus = "";
											}
											JSONObject mGroupObj = eiObj.getJSONObject("group");
											int groupId = mGroupObj.getInt("id");
											String groupName = mGroupObj.getString("name");
											String groupNameEng = mGroupObj.optString("name_" + Location.ENGLISH.name());
											String groupNameRus = mGroupObj.optString("name_" + Location.RUSSIAN.name());
											
											if( groupNameEng.equals("null") ) {
												groupNameEng = "";
											}											
											if( groupNameRus.equals("null") ) {
												groupNameRus = "";
											}
											SharedMuscleGroup group = new SharedMuscleGroup(groupId, groupName, groupNameRus, groupNameEng);
											
											SharedExerciseItem exerciseItem = new SharedExerciseItem(id,  name, nameRus, nameEng, workoutExerciseId, group);
											
											JSONArray measuresArray = eiObj.getJSONArray("values");
											for (int k = 0; k < measuresArray.length(); k++) {
												JSONObject mObj = measuresArray.getJSONObject(k);
												int mId = mObj.getInt("id");
												String mName = mObj.getString("name");
												String mShortName = mObj.getString("shortName");
												
												if( mShortName.equals("null") ) {
													mShortName = "";
												}
												
												double value = mObj.getDouble("value");
												
												exerciseItem.getValues().add(new SharedMeasure(mId, mName, mShortName, value));
											}
											sharedSet.getItems().add(exerciseItem);
										}
										sharedExercise.getSets().add(sharedSet);
									}
									workout.getExercises().add(sharedExercise);
								}

								// A workout is attached to the program only after all its
								// positions and sets parsed, so a JSON error part way through
								// fails the whole download.
								sharedProgram.getWorkouts().add(workout);
							}
							else {
								printDebug("Workouts params not correct. id=" + wId + " name="
										+ wName);
							}
						}
					}
					else {
						sharedProgram = null;
						printDebug("Program params not correct. id=" + pId + " name=" + pName);
					}
					return sharedProgram;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Publishes a program with a description through PUT on the share path, then returns a
			 * new Program built from the reply, with its share link set.
			 */
			public IProgram shareProgram(IProgram program, String shareDescription, String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}
				
				// The request carries only the program id and the description; everything else
				// comes back from the server.
				JSONObject data = null;
				try {
					data = new JSONObject();
					data.put("id", program.getId());
					data.put("description", shareDescription);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					String dataRes = putResponse(SHARE_PROGRAMS_URL, token, data.toString());
					
					JSONObject obj = new JSONObject(dataRes);

					// modificationDate, removed, name, id and shareLink are all required, and a
					// missing one fails the call through JSONException.
					Date modificationDate = new Date(obj.getLong("modificationDate"));
					boolean removed = obj.getBoolean("removed");
					String name = obj.getString("name");
					String nameEng =  obj.optString("name_" + Location.ENGLISH.name());
					String nameRus = obj.optString("name_" + Location.RUSSIAN.name());
					
					if( nameEng.equals("null") ) {
						nameEng = "";
					}
					if( nameRus.equals("null") ) {
						nameRus = "";
					}
					
					int id = obj.getInt("id");
					String link = obj.getString("shareLink");

					// The result is a new object built from the reply, not the program passed in,
					// so the caller must use the returned value to see the link.
					IProgram result = new Program(id, name, removed, modificationDate);
					result.setShareLink(link);
					return result;
				}
				catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}

			/**
			 * SSL-фабрика сокетов, проверяющая сертификаты сервера по переданному хранилищу
			 */
			public class MySSLSocketFactory extends SSLSocketFactory {
				/**
				 * Field initializers run right after the superclass constructor returns, so this
				 * context already exists when the constructor body initializes it.
				 */
				SSLContext sslContext = SSLContext.getInstance("TLS");

				/**
				 * Builds a trust manager set from the given store and uses it for every socket
				 * this factory creates.
				 */
				public MySSLSocketFactory(KeyStore truststore)
						throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
						UnrecoverableKeyException {
					// The superclass keeps its own context from the same store, but the two
					// overrides below never use it.
					super(truststore);

					// a null truststore makes the factory fall back to the system trust store
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(truststore);

					// No key managers and the default random source, so only the server's
					// certificate chain is checked, against the trust managers built above.
					sslContext.init(null, tmf.getTrustManagers(), null);
				}

				@Override
				public Socket createSocket() throws IOException {
					// Both overrides hand out sockets from this context, so its trust managers
					// decide the handshake for plain and layered sockets alike.
					return sslContext.getSocketFactory().createSocket();
				}

				@Override
				public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
						throws IOException {
					return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
				}
			}

			/*
			 * ======================================== Resources
			 * ==================================================
			 */

			private void addAuthHeaders(HttpURLConnection conn, String url, String token) throws SynchronizeProcessException {
				// Headers must be set before the connection opens, which is why each request
				// helper calls this method before connect or getOutputStream. The signature covers
				// only the path without the server base.
				if (!StringUtils.isEmpty(url)) {
					conn.setRequestProperty(SIGNATURE_HEADER_PARAM, getSignature(url));
				}
				// An empty or null token, as passed by the public shared-program and news calls,
				// sends no token header.
				if( !StringUtils.isEmpty(token) ) {
					conn.setRequestProperty(TOKEN_HEADER_PARAM, token);
				}
				if( device != null ) {
					conn.setRequestProperty(DEVICE_HEADER_PARAM, device.getHash());
				}
			}

			private void checkContentType(HttpURLConnection conn) throws SynchronizeServerException, IOException, TokenInvalidException {
				
				// Runs before getInputStream, because HttpURLConnection throws IOException from
				// getInputStream on error statuses, which would hide the status and the
				// X-server-error header.
				String contentType = conn.getHeaderField("Content-Type");
				// A type such as application/json; charset=utf-8 passes by substring match, and
				// the status is not checked then. A JSON reply with an error status therefore
				// makes getInputStream throw IOException afterwards.
				if (contentType == null || contentType.indexOf("application/json") == -1) {
					int responseCode = conn.getResponseCode();
					String errorHeaderValue = conn.getHeaderField("X-server-error");
					
					// 403 with either token error code throws TokenInvalidException. Another
					// non-200 status with the header, such as 500 with a code, throws
					// SynchronizeServerException. A reply without the header, or a 200 with a
					// non-JSON type, throws ContentTypeException.
					if( responseCode != HttpURLConnection.HTTP_OK && errorHeaderValue != null ) {
						if(responseCode == HttpURLConnection.HTTP_FORBIDDEN && errorHeaderValue.equals(ServerErrorHolder.TOKEN_INCORRECT.getErrorCode()) ) {
							throw new TokenInvalidException();
						}
						else if( responseCode == HttpURLConnection.HTTP_FORBIDDEN && errorHeaderValue.equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode()) ) {
							throw new TokenInvalidException();
						}
						else {
							throw new SynchronizeServerException("Status is not OK", null, responseCode, errorHeaderValue);
						}
					}
					else {
						throw new ContentTypeException("ContentType is not 'application/json'. ContentType: " + contentType, null, responseCode);
					}
				}
			}

			private void checkResponse(HttpURLConnection conn, String data) throws SynchronizeServerException, IOException {
				// Logs the whole body at debug level before anything else.
				printDebug("Data: " + data);

				int responseCode = conn.getResponseCode();
				try {
					// Only a JSON object body is examined. Array bodies, which most endpoints
					// return, make this constructor throw, and the empty catch then ends the
					// method, so for them neither the error key nor the header is checked here.
					JSONObject obj = new JSONObject(data);
					// A body such as {"error":{"error_code":"E1"}} throws
					// SynchronizeServerException with E1 and the HTTP status.
					if ( obj.has("error") ) {
						JSONObject errorObj = obj.getJSONObject("error");
						throw new SynchronizeServerException("Status is not OK", null, responseCode,
								errorObj.getString("error_code"));
					}

					// An object body without an error key can still be rejected through the
					// X-server-error header.
					String errorHeader = conn.getHeaderField("X-server-error");
					if (errorHeader != null) {
						throw new SynchronizeServerException("Status is not OK", null, responseCode, errorHeader);
					}

				} catch (JSONException e) {
					// do nothing
				}
			}

			private String getGetResponse(String urlS, String token) throws SynchronizeProcessException, IOException, TokenInvalidException {
				// Performs a signed GET and returns the raw body text; the callers parse it.
				printDebug("url: " + SERVER_URL + urlS);

				InputStream is = null;
				URL url;
				HttpURLConnection conn = null;
				String data;

				try {
					// The full URL is the base plus the path, and the same path, without the base,
					// is what addAuthHeaders signs.
					url = new URL(SERVER_URL + urlS);
					conn = (HttpURLConnection) url.openConnection();

					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECTED_TIMEOUT);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Headers go on before connect; setting request properties after the
					// connection opens throws IllegalStateException.
					addAuthHeaders(conn, urlS, token);

					conn.connect();

					// Header and status checks come before the body is read, so token and server
					// errors surface as their own exceptions.
					checkContentType(conn);

					is = conn.getInputStream();

					// The whole body is read into one string, and checkResponse inspects it before
					// it is returned.
					data = StringUtils.getStringFromInputStream(is);
					checkResponse(conn, data);
				} finally {
					// The finally block always closes the stream and disconnects, also when a
					// check throws. A close failure is only printed, so it never replaces the
					// exception already in flight.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (conn != null) {
						conn.disconnect();
					}
				}

				return data;
			}

			private String getSignature(String path) throws SynchronizeProcessException {
				// MD5 is one of the digest algorithms every Java platform must provide, so the
				// catch only maps the checked exception.
				MessageDigest md = null;
				try {
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					throw new SynchronizeProcessException("NoSuchAlgorithmException", e);
				}
				String keyStr = "SIGNATURE_SALT_PLACEHOLDER";
				// Hashes the fixed key text followed by the path, with bytes in the platform
				// default charset, and hex-encodes the 16-byte digest in lower case. The header
				// value is 32 characters, and identical paths always give identical signatures.
				return new String(Hex.encodeHex(md.digest((keyStr + path).getBytes())));
			}

			private String postResponse(String urlS, String token, String reqData) throws SynchronizeProcessException,
					IOException, TokenInvalidException {
				// Performs a signed POST with a JSON body and returns the raw reply text.
				printDebug("url: " + SERVER_URL + urlS);
				InputStream is = null;
				URL url;
				HttpURLConnection conn = null;
				String data;
				try {
					url = new URL(SERVER_URL + urlS);
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECTED_TIMEOUT);
					conn.setRequestMethod("POST");
					// Declares the request body as JSON. The body itself is written below in the
					// platform default charset.
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setDoOutput(true);
					addAuthHeaders(conn, urlS, token);

					// With no body, connect sends the request. Otherwise getOutputStream opens the
					// connection itself, and reading the status in checkContentType completes the
					// exchange.
					if (reqData == null) {
						conn.connect();
					} else {

						// flush pushes the buffered bytes to the connection before the status and
						// headers are read.
						OutputStream out = new BufferedOutputStream(conn.getOutputStream());
						out.write(reqData.getBytes());
						out.flush();
					}

					// Same checks and cleanup as in getGetResponse.
					checkContentType(conn);

					is = conn.getInputStream();

					data = StringUtils.getStringFromInputStream(is);
					checkResponse(conn, data);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}

				return data;
			}


			private void printDebug(Object obj) {
				// Routes all debug output, including URLs and full reply bodies, through LogUtil
				// with this service as the source.
				LogUtil.logDebug(obj, NetworkManagementService.this);
			}

			private String putResponse(String urlS, String token, String reqData)
					throws SynchronizeProcessException, IOException, TokenInvalidException {
				// Same steps as postResponse, but with the PUT method; shareProgram is its only
				// caller.
				printDebug("url: " + SERVER_URL + urlS);
				InputStream is = null;
				URL url;
				HttpURLConnection conn = null;
				String data;
				try {
					url = new URL(SERVER_URL + urlS);
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECTED_TIMEOUT);
					conn.setRequestMethod("PUT");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setDoOutput(true);
					addAuthHeaders(conn, urlS, token);

					// A null body means connect is called directly, as in postResponse.
					if (reqData == null) {
						conn.connect();
					} else {
						OutputStream out = new BufferedOutputStream(conn.getOutputStream());
						out.write(reqData.getBytes());
						out.flush();
					}

					checkContentType(conn);

					is = conn.getInputStream();

					data = StringUtils.getStringFromInputStream(is);
					checkResponse(conn, data);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (conn != null) {
						conn.disconnect();
					}
				}

				return data;
			}

			/**
			 * Reports the flag that gates every remote call except postMoney.
			 */
			public boolean networkIsAvailable() {
				return networkAvailable;
			}

			/**
			 * Observer callback. The new value applies to the next call's check; a call already
			 * past its check carries on.
			 */
			@Override
			public void setNetworkAvailable(boolean available) {
				this.networkAvailable = available;
			}
			
			/**
			 * Fetches the purchasable items, sending the token.
			 */
			public List<FitnessMoney> getMoneys(String token) throws NetworkAvailableException, SynchronizeProcessException, TokenInvalidException {
				if (!networkAvailable) {
					throw new NetworkAvailableException();
				}

				StringBuilder functionUrl = new StringBuilder(GET_MONEYS_URL);

				try {
					String data = getGetResponse(functionUrl.toString(), token);
					JSONArray dataArray = new JSONArray(data);
					List<FitnessMoney> moneys = new ArrayList<FitnessMoney>();
					for(int i = 0; i < dataArray.length(); i++) {
						JSONObject mObj = dataArray.getJSONObject(i);
						// The item's name field becomes the FitnessMoney id. title, cost and
						// description are also required, and cost must be an integer.
						String id = mObj.getString("name");
						String title = mObj.getString("title");
						int cost = mObj.getInt("cost");
						String description = mObj.getString("description");
						moneys.add(new FitnessMoney(id, title, cost, description));
					}
					return moneys;
				} catch (IOException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				} catch (JSONException e) {
					throw new SynchronizeProcessException(e.getClass().getName(), e);
				}
			}
			
			/**
			 * Reports a purchase. Unlike the other calls it skips the network flag and throws no
			 * checked exception: every failure is printed and null returned, so null means no user
			 * could be read back.
			 */
			public User postMoney(String orderId, String sku, long purchaseTime, String token) {
				User user = null;
				
				// The order id, item id and purchase time are sent under order, moneyId and time.
				JSONObject objReq = new JSONObject();
				try {
					objReq.put("order", orderId);
					objReq.put("moneyId", sku);
					objReq.put("time", purchaseTime);	
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String dataRes = postResponse(POST_MONEY_URL, token, objReq.toString());
					JSONObject obj = new JSONObject(dataRes);
					// The reply is a user object parsed by AuthNetworkManagementService.getUser.
					// Its PassportNetworkException is caught with the other failures.
					user = AuthNetworkManagementService.getUser(obj, null);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SynchronizeProcessException e) {
					e.printStackTrace();
				} catch (PassportNetworkException e) {
					e.printStackTrace();
				} catch (TokenInvalidException e) {
					e.printStackTrace();
				}
				return user;
			}

}
