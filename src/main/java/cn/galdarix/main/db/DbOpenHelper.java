/*
 * Opens the per-user SQLite file that holds the users table and the new_friends_msgs table through
 * one shared helper. getInstance builds the helper once, with the application context and a file
 * name taken from the signed-in uid. onCreate makes both tables the first time the file is
 * created. closeDB closes the database and drops the instance, so the next getInstance reads the
 * uid again.
 */
package cn.galdarix.main.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.galdarix.main.MainApplication;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	/**
	 * The single shared helper; null until the first getInstance call and again after closeDB.
	 */
	private static DbOpenHelper instance;
	/**
	 * id autoincrements, so each message row gets a new key and is never replaced by a later
	 * insert.
	 */
	private static final String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE new_friends_msgs ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "username TEXT, "
			+ "nick TEXT, "
			+ "avatar TEXT, "
			+ "groupid TEXT, "
			+ "groupname TEXT, "
			+ "reason TEXT, "
			+ "status INTEGER, "
			+ "isInviteFromMe INTEGER, "
			+ "time TEXT); ";

	// user表创建
	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE "
			+ UserDao.TABLE_NAME + " (" + UserDao.COLUMN_NAME_ID
			+ " TEXT PRIMARY KEY, " + UserDao.COLUMN_NAME_NICK + " TEXT, "
			+ UserDao.COLUMN_NAME_AVATAR + " TEXT, " + UserDao.COLUMN_NAME_SIGNATURE + " TEXT, "
			+ UserDao.COLUMN_NAME_MOBILE + " TEXT, " + UserDao.COLUMN_NAME_GENDER + " INTEGER, "
			+ UserDao.COLUMN_NAME_HEIGHT + " INTEGER, " + UserDao.COLUMN_NAME_WEIGHT + " INTEGER, "
			+ UserDao.COLUMN_NAME_LEVEL + " INTEGER, " + UserDao.COLUMN_NAME_UTYPE + " INTEGER, "
			+ UserDao.COLUMN_NAME_LAT + " DOUBLE, " + UserDao.COLUMN_NAME_LNG + " DOUBLE, "
			+ UserDao.COLUMN_NAME_CITY_CODE + " TEXT, " + UserDao.COLUMN_NAME_CITY + " TEXT, "
			+ UserDao.COLUMN_NAME_DISTRICT + " TEXT, " + UserDao.COLUMN_NAME_PHOTOS + " TEXT, "
			+ UserDao.COLUMN_NAME_FRONT_COVER + " TEXT," + UserDao.COLUMN_NAME_BIRTH + " TEXT, "
			+ UserDao.COLUMN_NAME_DESCRIPT + " TEXT, " + UserDao.COLUMN_NAME_AWARD + " TEXT, "
			+ UserDao.COLUMN_NAME_IS_FRIEND + " INTEGER );";

	private DbOpenHelper(Context context) {
		// Version 1 is passed here; onUpgrade runs only when this number is higher than the
		// version stored in an existing file.
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		// The file name is fixed when the instance is first built, so a later change of uid has no
		// effect until closeDB clears the instance.
		if (instance == null) {
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static String getUserDatabaseName() {
		// A uid of "42" gives 42_contact.db; a null uid is appended as the text null.
		return new StringBuilder().append(MainApplication.getInstance().getMyInfo().getUid())
				.append("_contact.db").toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file does not exist yet, so existing files keep the columns they were
		// created with.
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void closeDB() {
		if (instance != null) {
			try {
				// getWritableDatabase opens the file if it is not already open before it is
				// closed; any failure is printed and the instance is still cleared.
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

}
