package ru.obnolio.utilcommons.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

/**
 * Base of the DAOs: all DAOs of one application share one database (one connection, so a
 * transaction begun on one DAO can be ended on another); each DAO works on its own table, which
 * its setUp() creates when the DAO is made. The schema is the DAOs' own, so the database itself
 * stays at version 1.
 */
public abstract class BaseDao<I extends IDomainObject<? extends Serializable>> {

	private static SQLiteOpenHelper sharedHelper;
	private static Context sharedContext;

	protected final String TABLE_NAME;
	private final SQLiteOpenHelper helper;

	public BaseDao(Context context, String databaseName, String tableName) {
		TABLE_NAME = tableName;
		helper = getHelper(context.getApplicationContext(), databaseName);
		setUp();
	}

	private static synchronized SQLiteOpenHelper getHelper(Context appContext, String databaseName) {
		if (sharedHelper == null || sharedContext != appContext || !databaseName.equals(sharedHelper.getDatabaseName())) {
			sharedHelper = new SQLiteOpenHelper(appContext, databaseName, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			sharedContext = appContext;
		}
		return sharedHelper;
	}

	protected abstract void setUp();

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	protected void executeSQL(String sql) {
		db().execSQL(sql);
	}

	protected Cursor rawQuery(String sql) {
		return db().rawQuery(sql, null);
	}

	protected Cursor getCursor(String[] columns, String selection, String orderBy) {
		return db().query(TABLE_NAME, columns, selection, null, null, null, orderBy);
	}

	protected long save(ContentValues cv) {
		return db().insert(TABLE_NAME, null, cv);
	}

	protected int update(ContentValues cv, String whereClause) {
		return db().update(TABLE_NAME, cv, whereClause, null);
	}

	public int delete(String whereClause) {
		return delete(whereClause, null);
	}

	public int delete(String whereClause, String[] args) {
		return db().delete(TABLE_NAME, whereClause, args);
	}

	public void delete(I item) {
		delete("_id=?", new String[]{String.valueOf(item.getId())});
	}

	public void deleteAll() {
		delete((String) null);
	}

	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(db(), TABLE_NAME);
	}

	public void openTransaction() {
		db().beginTransaction();
	}

	public void closeSuccessTransaction() {
		SQLiteDatabase db = db();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void rollbackTransaction() {
		db().endTransaction();
	}

	/**
	 * Closes the shared database; the next call on any DAO opens it again.
	 */
	public void close() {
		helper.close();
	}
}
