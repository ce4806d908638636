/*
 * Creates the config database schema: one table of TEXT language and version columns for the
 * descriptor, and one of TEXT name and value columns for config items, with every table and column
 * name taken from ConfigurationHelper's constants.
 */
package zed.toneroom.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import zed.toneroom.configuration.ConfigurationHelper;

/**
 * The config store: one descriptor row (language, version) and the named config items.
 */
public class DataOpenHelper extends SQLiteOpenHelper {

	/**
	 * Name, factory and version go straight to SQLiteOpenHelper, which calls onCreate once, when
	 * the database file does not yet exist.
	 */
	public DataOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ConfigurationHelper.TBL_CONFIGDESC + " ("
				+ ConfigurationHelper.FLD_LANGUAGE + " TEXT, "
				+ ConfigurationHelper.FLD_VERSION + " TEXT)");
		db.execSQL("CREATE TABLE " + ConfigurationHelper.TBL_CONFIGITEM + " ("
				+ ConfigurationHelper.FLD_NAME + " TEXT, "
				+ ConfigurationHelper.FLD_VALUE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
