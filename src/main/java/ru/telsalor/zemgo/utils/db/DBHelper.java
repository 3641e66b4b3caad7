/*
 * Keeps one app-wide ORMLite helper for zemgo.db with tables for LastMessage and User, created on
 * first open. On a version change, onUpgrade drops both tables and creates them again, so stored
 * rows are lost. The DAOs are created lazily and cached on the helper; close clears them and the
 * singleton, so the next getHelper call builds a fresh helper.
 */
package ru.telsalor.zemgo.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.telsalor.zemgo.utils.gson_objects.LastMessage;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "zemgo.db";
	private static DBHelper helper = null;
	private LastMessageDao lastMessageDao = null;
	private UserDao userDao = null;
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void createTables(ConnectionSource c) {
		try {
			TableUtils.createTable(c, LastMessage.class);
			TableUtils.createTable(c, User.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void dropTables(ConnectionSource c) {
		try {
			TableUtils.dropTable(c, LastMessage.class, true);
			TableUtils.dropTable(c, User.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so concurrent first calls build only one helper; later calls ignore their
	 * context.
	 */
	public static synchronized DBHelper getHelper(Context context) {
		if(helper == null){
			helper = new DBHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// The drop passes true to ignore errors, so the upgrade does not stop when a table is
		// missing.
		dropTables(connectionSource);
		createTables(connectionSource);

	}
	public LastMessageDao getLastMessageDao() throws SQLException{
		if(lastMessageDao == null){
			lastMessageDao = new LastMessageDao(getConnectionSource(), LastMessage.class);
		}
		return lastMessageDao;
	}
	public UserDao getUserDao() throws SQLException{
		if(userDao == null){
			userDao = new UserDao(getConnectionSource(), User.class);
		}
		return userDao;
	}
	@Override
	public void close() {
		userDao = null;
		lastMessageDao = null;
		helper = null;
		super.close();
	}
	/**
	 * clearTable removes every row but keeps the table.
	 */
	public void dropLastMessageTable() throws SQLException{
		TableUtils.clearTable(getConnectionSource(), LastMessage.class);
	}
	public void dropUserTable() throws SQLException{
		TableUtils.clearTable(getConnectionSource(), User.class);
	}

}
