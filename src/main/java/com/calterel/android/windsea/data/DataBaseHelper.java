/*
 * Opens the app's SQLite database through a single shared helper. On first use it runs the table
 * statements from calterel.sql and then inserts every row of calterel.txt with bound arguments.
 * read joins an asset's non-empty lines. The schema version is fixed at 1, and onUpgrade does
 * nothing.
 */
package com.calterel.android.windsea.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The one helper for the app's database. On first use the database is created from the assets:
 * calterel.sql holds the tables, calterel.txt their rows as "table|value|value…" in column order,
 * an empty value standing for null.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared by all callers and guarded by the synchronized getInstance.
	 */
	private static DataBaseHelper instance;
	private final Context context;

	private DataBaseHelper(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
	}

	/**
	 * One shared helper per application; Utils closes it after each query and the next call opens
	 * it again.
	 */
	public static synchronized DataBaseHelper getInstance(Context ctx, String name) {
		Context app = ctx.getApplicationContext();
		// Keyed on the application context: a new helper is made only when that context changes,
		// and otherwise name is ignored.
		if (instance == null || instance.context != app) instance = new DataBaseHelper(app, name);
		return instance;
	}

	/**
	 * Creates the database when it doesn't exist yet, and opens it.
	 */
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Splitting on ";" requires that no statement contains a semicolon inside a string
			// literal.
			for (String statement : read("calterel.sql").split(";")) {
				if (statement.trim().length() > 0) db.execSQL(statement);
			}
			for (String row : read("calterel.txt").split("\n")) {
				// The -1 limit keeps trailing empty values: "citta|Bari||" gives
				// ["citta","Bari","",""], which becomes the arguments [Bari, null, null].
				String[] values = row.split("\\|", -1);
				Object[] args = new Object[values.length - 1];
				for (int i = 1; i < values.length; i++) {
					args[i - 1] = values[i].length() == 0 ? null : values[i];
				}
				// Builds one "?" for each argument: three arguments give "?, ?, ?".
				StringBuilder marks = new StringBuilder("?");
				for (int i = 1; i < args.length; i++) marks.append(", ?");
				db.execSQL("INSERT INTO " + values[0] + " VALUES (" + marks + ")", args);
			}
		} catch (IOException e) {
			// Rethrown unchecked, because onCreate cannot throw IOException.
			throw new SQLException(e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private String read(String asset) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), "UTF-8"));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Blank lines are dropped, so they never turn into rows or empty statements.
			if (line.length() > 0) text.append(line).append('\n');
		}
		reader.close();
		return text.toString().trim();
	}

}
