/*
 * Persisted last-message record of a dialog, stored in the LastMessage table and keyed by id.
 * saveLastMessages takes server dialogs, sets userId to the other participant, fills userFrom and
 * userTo, and saves the message along with that participant's User. getLastMessages reads rows of
 * one type and rebuilds Dialogs by looking up both users through UserDao.getUserById. The type
 * column separates the main and secondary lists.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;

@DatabaseTable(tableName = "LastMessage")
public class LastMessage implements Comparable<LastMessage> {

	public static final int MAIN_LAST_MESSAGES = 0;
	public static final int SECOND_LAST_MESSAGES = 1;

	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String createdTime;
	@DatabaseField
	public long _created;
	@DatabaseField
	public String text;
	@DatabaseField
	public boolean isReaded;
	@DatabaseField
	public String title;
	@DatabaseField
	public String messageType;
	@DatabaseField
	public boolean first;
	/**
	 * Rows default to the secondary list unless a caller sets type, as saveLastMessages does.
	 */
	@DatabaseField
	public int type = SECOND_LAST_MESSAGES;
	@DatabaseField
	public String userId = "";
	public SmileInfo smileInfo;
	@DatabaseField
	public String userFrom;
	@DatabaseField
	public String userTo;
	public User from;
	public User to;
	
	/**
	 * These equal the names of the userId and type fields, which ORMLite uses as column names by
	 * default.
	 */
	public static final String USER_ID_MESSAGE_FIELD = "userId";
	public static final String TYPE_MESSAGE_FIELD = "type";
	
	public class SmileInfo {
		public String mnemo;
	}

	public String getDateTime() {
		return String.valueOf(this._created);
	}
	
	/**
	 * On SQLException the stack trace is printed and the dialogs built so far are returned, so the
	 * list may be partial or empty but is never null.
	 */
	public static List<Dialog> getLastMessages(int type){
		List<Dialog> messages = new ArrayList<Dialog>();
		try {
			List<LastMessage> messagesList = HelperFactory.getHelper().getLastMessageDao().getLastMessageByType(type);
			if (messagesList != null) {
				for (LastMessage m : messagesList) {
					Dialog dialog = new Dialog();
					dialog.lastMessage = m;
					dialog.from = HelperFactory.getHelper().getUserDao().getUserById(m.userFrom);
					dialog.to = HelperFactory.getHelper().getUserDao().getUserById(m.userTo);
					messages.add(dialog);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return messages;
	}
	
	public static List<Dialog> saveLastMessages(List<MessagesBean.Message> data, int type){
		List<Dialog> messages = new ArrayList<Dialog>();
		for (MessagesBean.Message m : data) {
			// Dialogs without a lastMessage are neither saved nor returned.
			if (m.dialog.lastMessage != null) {
				m.dialog.lastMessage.type = type;
				// userId becomes the participant who is not the current user: with A as the
				// current user, a message from A to B gives B, and one from B to A also gives B.
				m.dialog.lastMessage.userId = m.dialog.from.userId.equals(Utils.getUser().userId)?m.dialog.to.userId:m.dialog.from.userId;
				m.dialog.lastMessage.userFrom = m.dialog.from.userId;
				m.dialog.lastMessage.userTo = m.dialog.to.userId;
				try {
					HelperFactory.getHelper().getLastMessageDao().createOrUpdate(m.dialog.lastMessage);
					// Only the other participant's User is inserted, and only if it is absent;
					// existing User rows are left unchanged.
					HelperFactory.getHelper().getUserDao().createIfNotExists(m.dialog.from.userId.equals(Utils.getUser().userId)?m.dialog.to:m.dialog.from);
					// A dialog is added only after both saves succeed.
					messages.add(m.dialog);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		return messages;
	}
	
	@Override
	public int compareTo(LastMessage o) {
		// Orders by the decimal text of _created, compared character by character as Strings.
		return getDateTime().compareTo(o.getDateTime());
	}

	public class LittleUser {		 
		@DatabaseField
		public String id; 
		@DatabaseField
		public String firstName; 
		@DatabaseField
		public String avatarSquare; 
		@DatabaseField
		public boolean isOnline; 
	}

}
