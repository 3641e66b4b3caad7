/*
 * Gives access to a bundled SQLite list of cities. The constructor copies cities.sqlite from the
 * app assets into the app's database directory when no file exists there yet, then opens it
 * read-write and keeps the handle. The query methods read the city table by country, by city_id or
 * by name, and close their own cursors; close releases the handle. If the copy fails, the partial
 * file is deleted and the handle stays null, which isDB reports.
 */
package ru.telsalor.zemgo.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.telsalor.zemgo.utils.Utils;

public class CitiesDataBase {

	private final String DB_PATH;

	private static final String DB_NAME = "cities.sqlite";

	private SQLiteDatabase myDataBase;

	private final Context mContext;

	@SuppressWarnings("deprecation")
	public CitiesDataBase(Context context) {
		mContext = context;
		// The parent directory of getDatabasePath is where copydatabase writes and opendatabase
		// reads; the trailing slash lets DB_NAME be appended directly.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		boolean dbexist = checkdatabase();
		if (dbexist) {
			opendatabase();
		} else {
			try {
				copydatabase();
				opendatabase();
			} catch (IOException e) {
				e.printStackTrace();
				// Removing the partial file makes the next construction copy again rather than
				// find a file and open a broken database.
				new File(DB_PATH + DB_NAME).delete();
			}
		}
	}

	/**
	 * Only checks that the file exists, not that its contents are valid.
	 */
	private boolean checkdatabase() {
		boolean checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	private void copydatabase() throws IOException {
		File dir = new File(DB_PATH);
		// The database directory may not exist before the first database is created, and
		// FileOutputStream cannot create it.
		dir.mkdirs();

		InputStream myinput = mContext.getAssets().open(DB_NAME);
		String outfilename = DB_PATH + DB_NAME;
		OutputStream myoutput = new FileOutputStream(outfilename);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myinput.read(buffer)) > 0) {
			myoutput.write(buffer, 0, length);
		}
		myoutput.flush();
		myoutput.close();
		myinput.close();

	}

	private void opendatabase() throws SQLException {
		String mypath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(mypath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	public boolean isDB() {
		if (myDataBase == null)
			return false;
		return true;
	}

	public synchronized void close() {
		if (myDataBase != null)
			myDataBase.close();
	}

	/**
	 * The caller's array must have at least two elements because index 1 is overwritten with
	 * RUSSIA_ID, and it must include "name" for the read loop. Returns the names of all rows in
	 * the city table with that country_id, or null when there are no rows or any exception occurs.
	 */
	public String[] getCity(String[] field) {
		field[1] = Utils.RUSSIA_ID;

		Cursor c = null;
		try {
			c = myDataBase.query("city", field, "country_id=?",
					new String[] { Utils.RUSSIA_ID }, null, null, null);//TODO проверить первое значение

			if (c.moveToFirst()) {
				int name = c.getColumnIndex("name");
				int i = 0;
				String[] cityString = new String[c.getCount()];
				do {
					cityString[i] = c.getString(name);
					i++;
				} while (c.moveToNext());
				c.close();
				return cityString;
				
			} else {
				c.close();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
	public String getCityById(int id){
		
		String[] field = new String[] { "name" };
		String city_id = String.valueOf(id);
		// Id 0 returns "" without querying.
		if(id == 0){
			return "";
		}
		Cursor c = null;
		try {
			if (city_id == null || city_id.equals("")) {
				return "";
			}
			c = myDataBase.query("city", field, "city_id=?",
					new String[] { city_id }, null, null, null);

			if (c.moveToFirst()) {
				int name = c.getColumnIndex("name");
				int i = 0;
				String[] cityString = new String[c.getCount()];
				do {
					cityString[i] = c.getString(name);
					i++;
				} while (c.moveToNext());
				c.close();
				// Only the first matching row's name is returned, even though all rows are read.
				return cityString[0];
			} else {
				Log.d("", "0 rows");
				c.close();
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	/**
	 * Returns the first matching row's city_id as an int, or 0 for empty input, no match or any
	 * exception, such as a non-numeric id.
	 */
	public int getIdByCity(String city) {

		String[] field = new String[] { "city_id" };
		

		Cursor c = null;
		try {
			if (city.equals("")) {
				return 0;
			}
			c = myDataBase.query("city", field, "name=?",
					new String[] { city }, null, null, null);

			if (c.moveToFirst()) {
				int name = c.getColumnIndex("city_id");
				int i = 0;
				String[] cityString = new String[c.getCount()];
				do {
					cityString[i] = c.getString(name);
					i++;
				} while (c.moveToNext());
				return Integer.valueOf(cityString[0]);
			} else {

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return 0;
	}
}
