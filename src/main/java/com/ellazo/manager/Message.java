/*
 * Holds one chat message and converts it to and from database rows using the same column names on
 * both sides. The public constructor stamps the current time and starts incoming messages unseen
 * and outgoing ones seen. fromCursor goes through the private constructor to keep the stored time,
 * then sets mime type, content, message id, seen state and row id on the new object. Status is
 * stored by its enum ordinal and decoded through MessageStatus.fromIndex.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class Message {
	/**
	 * Row id from "_id"; -1 when the cursor lacks it, and not written by toContentValues.
	 */
	int rowId;
	/**
	 * -1 for a newly built message until setMessageId is called; 0 when read from a cursor without
	 * the column.
	 */
	private long messageId;
	private String displayName;
	protected long time;
	/**
	 * 1 means unseen, 0 seen; stored unchanged in the "seen" column.
	 */
	protected int unseenFlag;
	protected String mimeType;
	protected byte[] content;
	protected MessageStatus status;
	int sessionId;
	protected boolean sendOut;

	/**
	 * Persisted by ordinal in "mStatus", so reordering or inserting constants changes the meaning
	 * of rows already stored.
	 */
	public enum MessageStatus {
		Failed, SUCCESS;

		/**
		 * Out-of-range indexes fall back to Failed. Example: 1 gives SUCCESS, while -1 or 2 give
		 * Failed.
		 */
		public static MessageStatus fromIndex(int index) {
			MessageStatus status = Failed;
			if (index > -1 && MessageStatus.values().length > index) {
				status = MessageStatus.values()[index];
			}
			return status;
		}
	}

	private String description;

	public int getSessionId() {
		return sessionId;
	}

	public Message(int sessionId, String name, String description, MessageStatus status, boolean sendOut) {
		unseenFlag = 1;
		messageId = -1;
		this.sessionId = 0;
		this.displayName = name;
		time = new Date().getTime();
		this.sendOut = sendOut;
		this.sessionId = sessionId;
		if (this.sendOut) {
			unseenFlag = 0;
		}
		this.description = description;
		setStatus(status);

	}

	/**
	 * Lets fromCursor keep the stored message time instead of the construction time set by the
	 * public constructor.
	 */
	private Message(int sessionId, String name, String description, MessageStatus status,
			boolean sendOut, long time) {
		this(sessionId, name, description, status, sendOut);
		this.time = time;
	}

	public static Message fromCursor(Cursor cursor) {

		int idxRowId = cursor.getColumnIndex("_id");
		int idxmessageId = cursor.getColumnIndex("messgeid");
		int idxsessionId = cursor.getColumnIndex("session_id");

		int idxmessageTime = cursor.getColumnIndex("messagetime");
		int idxdName = cursor.getColumnIndex("Displayname");
		int idxUnseen = cursor.getColumnIndex("seen");
		int idxStatus = cursor.getColumnIndex("mStatus");
		int idxContent = cursor.getColumnIndex("content");
		int idxSend = cursor.getColumnIndex("sendout");
		int idxMime = cursor.getColumnIndex("mime");
		int idxDescription = cursor.getColumnIndex("description");

		int rowid = -1;
		if (idxRowId >= 0) {
			rowid = cursor.getInt(idxRowId);
		}

		long mTime = 0;
		if (idxmessageTime >= 0) {
			mTime = cursor.getLong(idxmessageTime);
		}

		int sessionId = 0;
		if (idxsessionId >= 0) {
			sessionId= cursor.getInt(idxsessionId);
		}

		String displayName = "";
		if (idxdName >= 0) {
			displayName = cursor.getString(idxdName);
		}

		int unseen = 0;
		if (idxUnseen >= 0) {
			unseen = cursor.getInt(idxUnseen);
		}

		// A missing "mStatus" column defaults to SUCCESS; an out-of-range stored value becomes
		// Failed.
		int mstatus = MessageStatus.SUCCESS.ordinal();
		if (idxStatus >= 0) {
			mstatus = cursor.getInt(idxStatus);
		}
		byte[] binary = null;
		if (idxContent >= 0) {
			binary = cursor.getBlob(idxContent);
		}

		long messageId = 0;
		if (idxmessageId >= 0) {
			messageId = cursor.getLong(idxmessageId);
		}

		int sento = 0;
		if (idxSend >= 0) {
			sento = cursor.getInt(idxSend);
		}

		String description = "";
		if (idxDescription >= 0) {
			description = cursor.getString(idxDescription);
		}

		String mimetype = "";
		if (idxMime >= 0) {
			mimetype = cursor.getString(idxMime);
		}

		Message message = new Message(sessionId, displayName,
				 description,MessageStatus.fromIndex(mstatus), sento > 0,
				mTime);
		message.setMimeAndContent(mimetype, binary);
		message.setMessageId(messageId);
		// Here the "seen" column holds the unseen flag, so 0 means seen. This is the reverse of
		// the call table's column of the same name, where 1 means seen.
		message.setSeen(unseen == 0);
		message.rowId = rowid;
		return message;

	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;

	}

	public void setMimeAndContent(String mime, byte[] content) {
		this.mimeType = mime;
		this.content = content;
	}

	public void setSeen(boolean seen) {
		this.unseenFlag = seen ? 0 : 1;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getContent() {
		return content;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Leaves out the row id. getStatus() must be non-null, since its ordinal is written as
	 * "mStatus".
	 */
	public ContentValues toContentValues() {

		ContentValues contentValues = new ContentValues();
		contentValues.put("messgeid", getMessageId());
		contentValues.put("Displayname", getDisplayName());
		contentValues.put("messagetime", getMessageTime());
		contentValues.put("content", getContent());
		contentValues.put("description", getDescription());
		contentValues.put("session_id", getSessionId());
		contentValues.put("mime", getMimeType());
		contentValues.put("seen", isSeen() ? 0 : 1);
		contentValues.put("sendout", isSendOut() ? 1 : 0);
		contentValues.put("mStatus", getStatus().ordinal());

		return contentValues;

	}

	public String getDisplayName() {
		return displayName;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public long getMessageTime() {
		return time;
	}

	public boolean isSeen() {
		return unseenFlag == 0;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isSendOut() {
		return sendOut;
	}
}
