/*
 * Shows a loading screen while a background thread checks whether the stored program version
 * matches the installed versionCode. On a mismatch it unpacks data with Unpacker from the stored
 * version and then stores the new version. After at least one second it starts MainActivity with
 * two flags and closes itself. A stored version of -1 sets the instruction flag; any other
 * mismatch sets the info flag. UI text changes go through runOnUiThread because the work runs off
 * the UI thread.
 */
package ru.solmenia.fitness.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.utils.Unpacker;
import ru.obnolio.viewcommons.utils.DisplayUtils;

public class LoaderActivity extends Activity {
	
	private TextView loadDesc;
	
	/**
	 * Extra keys under which onPostExecute passes the two flags to MainActivity.
	 */
	public static final String NEED_SHOW_INSTRUCTION_PARAM = "need_show_instruction";
	public static final String NEED_SHOW_INFO_PARAM = "need_show_info";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader_layout);
		
		loadDesc = (TextView) findViewById(R.id.load_description);
		
		// Locking orientation keeps a rotation from recreating the activity, which would start a
		// second Loader from onCreate.
		DisplayUtils.lockOrientation(this);
		
		new Loader().start();
	}
	
	private void printDebug(Object obj) {
	}

	private class Loader extends Thread {
		
		private boolean needShowInfo = false;
		private boolean needShowInstruction = false;
		private LocalContext lContext;

		@Override
		public void run() {
			super.run();
			onPreExecute();
			
			FactoryService factory = FactoryService.getInstance(getApplicationContext());
			lContext = factory.getContext();
			
			// Stays 0 when the package lookup fails, so the stored version is then compared
			// against 0.
			int appVersion = 0;
			
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Example: stored -1 and installed 5 set needShowInstruction, unpack from -1 and store
			// 5; stored 4 and installed 5 set needShowInfo instead.
			if (lContext.getProgrammVersion() != appVersion) {
				
				// first installation
				if (lContext.getProgrammVersion() == -1) {
					needShowInstruction = true;
				} else {
					needShowInfo = true;
				}
				printDebug("Update application from v." + lContext.getProgrammVersion() + " to v." + appVersion);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadDesc.setText(R.string.install_app);
						
					}
				});

				Unpacker unpacker = new Unpacker(getBaseContext());

				try {
					unpacker.unpack(lContext.getProgrammVersion());
					// The new version is stored only after unpack returns; on an IOException or
					// JSONException the old value stays, so the next start tries again.
					lContext.setProgrammVersion(appVersion);
				} catch (IOException e) {
					Log.e("fitnes", "Unpack error. " + e.getMessage());
				} catch (JSONException e) {
					Log.e("fitnes", "Unpack error. " + e.getMessage());
				}
			}
			
			try {
				// Keeps the loading screen visible for at least one second, even when nothing had
				// to be unpacked.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			onPostExecute();
		}
		
		protected void onPostExecute() {
			// Passes both flags on and finishes, so the loader screen is not left on the back
			// stack.
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent.putExtra(NEED_SHOW_INSTRUCTION_PARAM, needShowInstruction);
			mainIntent.putExtra(NEED_SHOW_INFO_PARAM, needShowInfo);
			
			startActivity(mainIntent);
			finish();
		}
		
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadDesc.setText(R.string.load_app);
					
				}
			});
		}
	}
}
