/*
 * Creates and upgrades the app's SQLite database from a bundled raw SQL script. Creation runs the
 * script; a version change drops the program and channel tables and reruns the script inside one
 * transaction, so their cached rows are discarded.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.StreamUtil;

import tv.dalbenia.android.R;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number sends existing databases through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 17;

	private final Context mContext;

	public DbOpenHelper(Context ctx, String databaseName) {
		super(ctx, databaseName, null, DATABASE_VERSION);
		mContext = ctx;
	}

	/**
	 * The factory and version arguments are ignored; DATABASE_VERSION always applies.
	 */
	public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(context, name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLog.d("Create DB...");
		executeSqlScript(db, R.raw.sql_create_db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.d("Upgrading DB from " + oldVersion + " to " + newVersion);
		try {
			db.beginTransaction();
			db.execSQL("DROP TABLE program");
			db.execSQL("DROP TABLE channel");
			executeSqlScript(db, R.raw.sql_create_db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void executeSqlScript(SQLiteDatabase db, int id) {
		String sql = StreamUtil.streamToString(mContext.getResources().openRawResource(id));
		sql = sql.replaceAll("\\/\\*.*?\\*/", ""); // remove comment
		// Trimming first means a final semicolon leaves no empty statement after the split.
		String[] statements = sql.trim().split(";");
		for (String statement : statements) {
			db.execSQL(statement);
		}
	}
}
