package ru.solmenia.fitness.impl.services.synchronize;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.Date;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.synchronize.sd.BackupSDMaker;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;

/**
 * Makes the backups off the main thread: "action" 0 (or none) backs up to the server through
 * BackupMaker, 1 backs up to a file, 2 restores the file whose path is in EXTRA_SUBJECT. The state
 * is broadcast with the action SynchronizeService.class.getCanonicalName() and an int in
 * EXTRA_KEY_EVENT, the codes BackupActivity reads: server backup 0 started, 3 progress, 1 done,
 * 5 failed, 8 token not found, 9 invalid password; file backup 4 started, 2 done (a new last
 * file), 5 failed; file restore 7 started, 2 ended. The end of each backup is recorded in
 * LocalContext (last backup date and success; a success also ends the backup recommendation), the
 * end of a file restore as the last load.
 */
public class SynchronizeService extends Service {

	private boolean makeBackupProcess = false;

	public class SynchronizeServiceBinder extends Binder {

		public boolean makeBakupIsProcess() {
			return makeBackupProcess;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new SynchronizeServiceBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				switch (intent.getIntExtra("action", 0)) {
					case 1:
						makeBackupSD();
						break;
					case 2:
						restoreSD(intent.getStringExtra(Intent.EXTRA_SUBJECT));
						break;
					default:
						makeBackup();
						break;
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void makeBackup() {
		makeBackupProcess = true;
		sendEvent(0);
		try {
			new BackupMaker(FactoryService.getInstance(getApplicationContext()), new BackupMaker.BackupMakeListener() {

				@Override
				public void startBackupMake() {
					sendEvent(0);
				}

				@Override
				public void changeProgressBackupMake(int newProgress) {
					sendEvent(3);
				}

				@Override
				public void errorBackupMake() {
					finishBackup(false, 5);
				}

				@Override
				public void successBackupMake() {
					finishBackup(true, 1);
				}

				@Override
				public void errorAuth() {
					finishBackup(false, 8);
				}

				@Override
				public void invalidPassword() {
					finishBackup(false, 9);
				}
			}).run();
		} catch (AuthServiceNotInitializedException e) {
			e.printStackTrace();
			finishBackup(false, 5);
		}
	}

	private void makeBackupSD() {
		makeBackupProcess = true;
		sendEvent(4);
		try {
			new BackupSDMaker(getApplicationContext()).makeBackup();
			finishBackup(true, 2);
		} catch (SQLiteException e) {
			e.printStackTrace();
			finishBackup(false, 5);
		}
	}

	private void restoreSD(String path) {
		sendEvent(7);
		LocalContext lContext = FactoryService.getInstance(getApplicationContext()).getContext();
		try {
			new BackupSDMaker(getApplicationContext()).restore(new File(path));
			lContext.setLastBackupLoadSuccess(true);
		} catch (SQLiteException e) {
			e.printStackTrace();
			lContext.setLastBackupLoadSuccess(false);
		}
		lContext.setLastBackupLoadDate(new Date());
		sendEvent(2);
	}

	private void finishBackup(boolean success, int event) {
		LocalContext lContext = FactoryService.getInstance(getApplicationContext()).getContext();
		lContext.setLastBackupMakeDate(new Date());
		lContext.setLastBackupMakeSuccess(success);
		if (success) {
			lContext.setNeedMakeBackup(false);
		}
		makeBackupProcess = false;
		sendEvent(event);
	}

	private void sendEvent(int event) {
		sendBroadcast(new Intent(SynchronizeService.class.getCanonicalName()).putExtra(Intent.EXTRA_KEY_EVENT, event));
	}
}
