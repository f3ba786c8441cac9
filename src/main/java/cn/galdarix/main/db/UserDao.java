/*
 * Reads and writes user rows in the users table of the helper's per-user database. Writers turn a
 * User into column values with getContentValues and store them with replace, so a row with the
 * same uid is overwritten. Readers run SQL through rawQuery and rebuild Users, with parseCursor
 * for full rows or by hand for the four contact columns. Each method gets its database from the
 * shared DbOpenHelper and does nothing when it is not open, returning an empty map, list or User.
 */
package cn.galdarix.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.galdarix.main.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * contact table operation class
 * 
 */
public class UserDao {
	/**
	 * These names also build the CREATE statement in DbOpenHelper, so a rename here changes only
	 * newly created files; existing files keep the old column.
	 */
	public static final String TABLE_NAME = "users";
	public static final String COLUMN_NAME_ID = "uid";
	public static final String COLUMN_NAME_NICK = "nickname";
	public static final String COLUMN_NAME_AVATAR = "avatar";
	public static final String COLUMN_NAME_SIGNATURE = "signature";
	public static final String COLUMN_NAME_MOBILE = "mobile";
	public static final String COLUMN_NAME_FRONT_COVER = "front_cover";
	public static final String COLUMN_NAME_PHOTOS = "photos";
	public static final String COLUMN_NAME_CITY_CODE = "city_code";
	public static final String COLUMN_NAME_CITY = "city";
	public static final String COLUMN_NAME_DISTRICT = "district";
	public static final String COLUMN_NAME_GENDER = "gender";
	public static final String COLUMN_NAME_HEIGHT = "height";
	public static final String COLUMN_NAME_WEIGHT = "weight";
	public static final String COLUMN_NAME_LEVEL = "level";
	public static final String COLUMN_NAME_UTYPE = "utype";
	public static final String COLUMN_NAME_LAT = "lat";
	public static final String COLUMN_NAME_LNG = "lng";
	public static final String COLUMN_NAME_IS_FRIEND = "is_friend";
	public static final String COLUMN_NAME_BIRTH = "birth";
	public static final String COLUMN_NAME_DESCRIPT = "descript";
	public static final String COLUMN_NAME_AWARD = "award";
	private DbOpenHelper dbHelper;

	/**
	 * Every UserDao shares the one helper, so all of them read and write the same file.
	 */
	public UserDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * save contact list
	 * 
	 * @param contactList
	 */
	public void saveUserList(List<User> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.beginTransaction(); // 开始事务
			try {
				// An exception thrown inside the loop skips setTransactionSuccessful, so
				// endTransaction rolls back every row written in this call; an empty list commits
				// nothing.
				for (User user : contactList) {
					ContentValues values = getContentValues(user);
					// replace inserts a new row, or overwrites the row whose uid primary key
					// matches.
					db.replace(TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful(); // 设置事务成功完成
			} finally {
				db.endTransaction(); // 结束事务
			}
		}
	}

	/**
	 * get contact list
	 * 
	 * @return
	 */
	public Map<String, User> getContactList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, User> users = new HashMap<String, User>();
		if (db.isOpen()) {
			// Only rows with is_friend = 1 count as contacts, and only four columns are read, so
			// the other User fields keep their defaults.
			String sql = "select "
					+ COLUMN_NAME_ID + "," + COLUMN_NAME_NICK + ","
					+ COLUMN_NAME_AVATAR + "," + COLUMN_NAME_SIGNATURE
					+ " from " + TABLE_NAME + " where is_friend = 1";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				User user = new User();
				String uid = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_ID));
				String nick = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_NICK));
				String avatar = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_AVATAR));
				String signature = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_SIGNATURE));
				user.setUid(uid);
				user.setNick(nick);
				user.setAvatar(avatar);
				user.setSignature(signature);
				// uid is the primary key, so no map entry is overwritten within one call.
				users.put(uid, user);
			}
			cursor.close();
		}
		return users;
	}

	/**
	 * 根据用户id，从users表中获取用户设置
	 * 
	 * @param uid
	 * @return
	 */
	public User getUser(String uid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Starts as an empty User, so callers get a blank object rather than null when the uid has
		// no row or the database is not open.
		User user = new User();
		if (db.isOpen()) {
			String sql = "select * from " + TABLE_NAME + " where "
					+ COLUMN_NAME_ID + " = ? ";
			// The uid is bound as an argument rather than spliced into the SQL text.
			Cursor cursor = db.rawQuery(sql, new String[] { uid });
			if (cursor.moveToNext()) {
				user = parseCursor(cursor);
			}
			cursor.close();
		}
		return user;
	}
	
	/**
	 * Users of a comma-separated uid list, each uid bound to its own placeholder.
	 */
	public Map<String, User> getUserMap(String uidStr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, User> users = new HashMap<String, User>();
		if (db.isOpen()) {
			// Example: "3,7,9" gives three uids and the text uid in ( ?,?,? ). split drops
			// trailing empties, so "3,7," binds two values. Spaces are kept, so "3, 7" looks for "
			// 7". An empty string binds one empty uid.
			String[] uids = uidStr.split(",");
			String sql = "select * from " + TABLE_NAME + " where "
					+ COLUMN_NAME_ID + " in ( " + TextUtils.join(",", Collections.nCopies(uids.length, "?")) + " ) ";
			Cursor cursor = db.rawQuery(sql, uids);
			// Uids with no row are simply absent from the map, and a uid repeated in the input
			// matches its row only once.
			while (cursor.moveToNext()) {
				User user = new User();
				user = parseCursor(cursor);
				users.put(user.getUid(), user);
			}
			cursor.close();
		}
		return users;
	}
	
	/**
	 * Same matching as getUserMap, but returns rows in cursor order.
	 */
	public List<User> getUserList(String uidStr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<User> users = new ArrayList<User>();
		if (db.isOpen()) {
			String[] uids = uidStr.split(",");
			String sql = "select * from " + TABLE_NAME + " where "
					+ COLUMN_NAME_ID + " in ( " + TextUtils.join(",", Collections.nCopies(uids.length, "?")) + " ) ";
			Cursor cursor = db.rawQuery(sql, uids);
			// Rows come in the cursor's order, which need not match the order of uidStr.
			while (cursor.moveToNext()) {
				User user = new User();
				user = parseCursor(cursor);
				users.add(user);
			}
			cursor.close();
		}
		return users;
	}
	
	/**
	 * delete a user
	 * 
	 * @param username
	 */
	public void deleteUser(String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The argument is compared with the uid column; a uid with no row changes nothing.
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?",
					new String[] { username });
		}
	}

	/**
	 * save a user
	 * 
	 * @param user
	 */
	public void saveUser(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = getContentValues(user);
		if (db.isOpen()) {
			// A single replace with no transaction, overwriting any row with the same uid.
			db.replace(TABLE_NAME, null, values);
		}
	}

	/**
	 * Maps every column. Latitude and longitude are stored as doubles, and is_friend
	 * comes from getFriend.
	 */
	private ContentValues getContentValues(User user) {
		// Password, token and other User fields without a column are not stored. The descript
		// column is filled from getMessage and award from getPraise; parseCursor reads them back
		// through setMessage and setPraise, so both sides must change together.
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_ID, user.getUid());
		values.put(COLUMN_NAME_NICK, user.getNick());
		values.put(COLUMN_NAME_MOBILE, user.getMobile());
		values.put(COLUMN_NAME_AVATAR, user.getAvatar());
		values.put(COLUMN_NAME_SIGNATURE, user.getSignature());
		values.put(COLUMN_NAME_FRONT_COVER, user.getFrontCover());
		values.put(COLUMN_NAME_PHOTOS, user.getPhotos());
		values.put(COLUMN_NAME_CITY_CODE, user.getCityCode());
		values.put(COLUMN_NAME_CITY, user.getCity());
		values.put(COLUMN_NAME_DISTRICT, user.getDistrict());
		values.put(COLUMN_NAME_GENDER, user.getGender());
		values.put(COLUMN_NAME_HEIGHT, user.getHeight());
		values.put(COLUMN_NAME_WEIGHT, user.getWeight());
		values.put(COLUMN_NAME_LEVEL, user.getLevel());
		values.put(COLUMN_NAME_UTYPE, user.getUtype());
		values.put(COLUMN_NAME_LAT, user.getLat());
		values.put(COLUMN_NAME_LNG, user.getLng());
		values.put(COLUMN_NAME_IS_FRIEND, user.getFriend());
		values.put(COLUMN_NAME_BIRTH, user.getBirth());
		values.put(COLUMN_NAME_DESCRIPT, user.getMessage());
		values.put(COLUMN_NAME_AWARD, user.getPraise());
		return values;
	}

	/**
	 * Looks up every column by name, so the cursor must come from a select * query as in getUser,
	 * getUserMap and getUserList; getContactList selects only four columns and builds its Users
	 * itself.
	 */
	private User parseCursor(Cursor cursor) {
		User user = new User();
		user.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
		user.setNick(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK)));
		user.setMobile(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_MOBILE)));
		user.setAvatar(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_AVATAR)));
		user.setSignature(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_SIGNATURE)));
		user.setFrontCover(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_FRONT_COVER)));
		user.setPhotos(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_PHOTOS)));
		user.setCityCode(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_CITY_CODE)));
		user.setCity(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_CITY)));
		user.setDistrict(cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME_DISTRICT)));
		// getInt and getDouble return 0 for NULL cells, so unset numbers come back as 0.
		user.setGender(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_GENDER)));
		user.setHeight(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_HEIGHT)));
		user.setWeight(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_WEIGHT)));
		user.setLevel(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_LEVEL)));
		user.setUtype(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_UTYPE)));
		user.setLat(cursor.getDouble(cursor
				.getColumnIndex(COLUMN_NAME_LAT)));
		user.setLng(cursor.getDouble(cursor
				.getColumnIndex(COLUMN_NAME_LNG)));
		user.setFriend(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NAME_IS_FRIEND)));
		user.setBirth(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BIRTH)));
		user.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPT)));
		user.setPraise(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AWARD)));
		return user;

	}

}
