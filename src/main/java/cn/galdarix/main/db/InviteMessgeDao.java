/*
 * Reads and writes friend and group request messages in the new_friends_msgs table through the
 * helper from DbOpenHelper.getInstance. saveMessage inserts a row and stores the new id on the
 * message, and updateStatus changes one row's status by that id. getMessagesList rebuilds messages
 * from every row, and deleteMessage drops rows by sender.
 */
package cn.galdarix.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galdarix.main.domain.InviteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * new_friends_msgs table operation class; status is stored as the enum ordinal.
 */
public class InviteMessgeDao {
	public static final String TABLE_NAME = "new_friends_msgs";
	private DbOpenHelper dbHelper;

	public InviteMessgeDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	public void saveMessage(InviteMessage message) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", message.getFrom());
		values.put("nick", message.getNick());
		values.put("avatar", message.getAvatar());
		values.put("groupid", message.getGroupId());
		values.put("groupname", message.getGroupName());
		values.put("reason", message.getReason());
		// Because the ordinal is stored, the InviteMesageStatus constants must keep their order,
		// or stored rows change meaning.
		values.put("status", message.getStatus().ordinal());
		// Time is kept as a string and parsed back with Long.parseLong on read.
		values.put("time", String.valueOf(message.getTime()));
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
		// the message id.
		message.setId((int) db.insert(TABLE_NAME, null, values));
	}

	public void updateStatus(int id, InviteMessage.InviteMesageStatus status) {
		ContentValues values = new ContentValues();
		values.put("status", status.ordinal());
		dbHelper.getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[] { String.valueOf(id) });
	}

	/** Newest first. */
	public List<InviteMessage> getMessagesList() {
		List<InviteMessage> msgs = new ArrayList<InviteMessage>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from " + TABLE_NAME + " order by id desc", null);
		while (cursor.moveToNext()) {
			InviteMessage msg = new InviteMessage();
			msg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			msg.setFrom(cursor.getString(cursor.getColumnIndex("username")));
			msg.setNick(cursor.getString(cursor.getColumnIndex("nick")));
			msg.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
			msg.setGroupId(cursor.getString(cursor.getColumnIndex("groupid")));
			msg.setGroupName(cursor.getString(cursor.getColumnIndex("groupname")));
			msg.setReason(cursor.getString(cursor.getColumnIndex("reason")));
			// Maps the stored ordinal back through values(). An ordinal outside the enum's range
			// throws.
			msg.setStatus(InviteMessage.InviteMesageStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))]);
			msg.setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("time"))));
			msgs.add(msg);
		}
		cursor.close();
		return msgs;
	}

	public void deleteMessage(String from) {
		// Removes every row from that sender, friend invitations and group applications alike.
		dbHelper.getWritableDatabase().delete(TABLE_NAME, "username = ?", new String[] { from });
	}
}
