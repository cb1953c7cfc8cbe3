/*
 * Holds one conversation row in memory. fromCursor copies ten columns into a new instance;
 * afterwards the values are read through getters, and setters can replace the URIs and the remote
 * id. Nothing here writes back to the database.
 */
package com.ellazo.manager;

import android.database.Cursor;

public class Conversation {
    /**
     * Row _id, set by the constructor and with no setter.
     */
    int conversationId;
    String localUri;
    String remoteUri;
    String displayName;
    /**
     * Text of the status column, returned through a final getter.
     */
    String status;
    /**
     * Read from the rcontact_id column, separate from remoteId, which comes from remote_id.
     */
    int contactId;
    int remoteId;
    /**
     * The stored unread count; nothing here changes it after loading.
     */
    int unreadCount;
    /**
     * Read from the last_time_connect column.
     */
    long lastConnectTime;
    String lastMessage;

    /**
     * Only the id is set; the other fields keep their defaults, null or 0, until fromCursor or a
     * setter fills them.
     */
    public Conversation(int conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Reads the row the cursor is on, so the caller must position it first. All ten columns must
     * be present, because getColumnIndex gives -1 for a missing one. NULL numeric columns read as
     * 0.
     */
    public static Conversation fromCursor(Cursor cursor) {
        int conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
        String localUri = cursor.getString(cursor.getColumnIndex("local_uri"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
        long lastConnectTime = cursor.getLong(cursor.getColumnIndex("last_time_connect"));
        String remoteUri = cursor.getString(cursor.getColumnIndex("remote_uri"));
        String displayName = cursor.getString(cursor.getColumnIndex("remote_display_name"));
        int contactId = cursor.getInt(cursor.getColumnIndex("rcontact_id"));
        int remoteId = cursor.getInt(cursor.getColumnIndex("remote_id"));
        String lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
        Conversation conversation = new Conversation(conversationId);
        conversation.localUri = localUri;
        conversation.remoteUri = remoteUri;
        conversation.status = status;
        conversation.unreadCount = unreadCount;
        conversation.displayName = displayName;
        conversation.lastConnectTime = lastConnectTime;
        conversation.remoteId = remoteId;
        conversation.contactId = contactId;
        conversation.lastMessage = lastMessage;
        return conversation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public int getConversationId() {
        return conversationId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public final String getStatus() {
        return status;
    }

    public int getContactId() {
        return contactId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * The text of the conversation's newest message, null when it has none.
     */
    public String getLastMessage() {
        return lastMessage;
    }
}
