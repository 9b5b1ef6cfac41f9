package ru.solmenia.fitness.impl.services.synchronize.sd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File backup of the whole diary: the database "Fitness" is copied into a .jumplbackup file of the
 * backup folder on the external storage; a restore replaces every table of the diary with that
 * table of the file.
 */
public class BackupSDMaker {

	private static final String EXTENSION = ".jumplbackup";

	private final File base;

	public BackupSDMaker(Context context) {
		base = context.getDatabasePath("Fitness");
	}

	private static File getBackupFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Fitness/backup");
	}

	/**
	 * The newest backup file of the backup folder, null when there is none.
	 */
	public static File getLastBackupFile() {
		File last = null;
		File[] files = getBackupFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(EXTENSION) && (last == null || file.lastModified() > last.lastModified())) {
					last = file;
				}
			}
		}
		return last;
	}

	/**
	 * When the backup was made; null when the file cannot be read.
	 */
	public static Date getRestoreDate(File file) {
		return file.canRead() ? new Date(file.lastModified()) : null;
	}

	public void makeBackup() {
		File folder = getBackupFolder();
		folder.mkdirs();
		File file = new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + EXTENSION);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL("VACUUM INTO ?", new Object[] {file.getPath()});
		} finally {
			db.close();
		}
	}

	public void restore(File file) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL("ATTACH DATABASE ? AS backup", new Object[] {file.getPath()});
			Cursor tables = db.rawQuery("SELECT name FROM backup.sqlite_master WHERE type='table' AND name<>'android_metadata'"
					+ " AND name IN (SELECT name FROM main.sqlite_master WHERE type='table')", null);
			db.beginTransaction();
			try {
				while (tables.moveToNext()) {
					String table = tables.getString(0);
					db.execSQL("DELETE FROM main." + table);
					db.execSQL("INSERT INTO main." + table + " SELECT * FROM backup." + table);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				tables.close();
			}
		} finally {
			db.close();
		}
	}
}
