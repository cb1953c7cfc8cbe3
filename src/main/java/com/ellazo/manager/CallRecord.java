/*
 * Holds one call-history entry and converts it to and from database rows. Both fromCursor variants
 * read the cursor's current row column by column and keep a default for any column the projection
 * lacks. Only the Context variant also reads the joined remote columns and uses remote_uri as the
 * address; the other leaves the address empty. updateGroup compares a new record with the newest
 * stored call through sameCallAs to pick its group number, so calls that match in remote id, media
 * type, connection state and day share one group.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ellazo.database.DatabaseContract;
import com.ellazo.util.DateHelper;
import com.ellazo.util.NumberFormatter;
import com.ellazo.util.ServiceType;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One call-history entry. The same column names are used by fromCursor and toContentValues, so
 * renaming one side breaks the round trip. The "localparty" column holds the own account's user
 * name, by which the history is filtered; the remote address comes from the joined remote row.
 */
public class CallRecord {

	/**
	 * True for an outgoing call; stored as 1 or 0 in "callout", and read back as true for any
	 * positive value.
	 */
	private boolean callOut;

	private String displayName;

	/**
	 * One of the four keys sameCallAs compares, so it decides whether consecutive calls are
	 * grouped together.
	 */
	private int remoteId;

	private ServiceType mediaType;

	/**
	 * Call identifier kept in the "callid" column; distinct from recordId, which is the table row
	 * id.
	 */
	int callId;

	/**
	 * Row id from "_id", set only by fromCursor; it stays 0 for a record built with the
	 * constructor and is not written by toContentValues.
	 */
	int recordId;

	boolean hasRecords = false;

	private String remoteAddress;

	private String localParty;

	/**
	 * Milliseconds since the epoch, as sameCallAs hands it to Calendar.setTimeInMillis.
	 */
	private long startTime;

	private long endTime;

	private boolean connected;

	/**
	 * Moment the call was answered; getDurationCalendar subtracts it from endTime.
	 */
	private long inCallTime;

	/**
	 * 0 means unseen, 1 seen; toContentValues stores this same value in "seen".
	 */
	private int seenFlag;

	/**
	 * Read from "_group" or computed by updateGroup; toContentValues does not include it.
	 */
	private int group;

    /**
     * Filled only by fromCursor(Context, Cursor) from the joined "rcontact_id" column; 0
     * otherwise.
     */
    private int contactId;

    private int contactType;

    private String remoteUri;

    private String remoteDisplayName;

	/**
	 * Reads only the first row of all calls ordered by starttime descending, i.e. the newest
	 * stored call. Example: if that row has group 4 and sameCallAs holds, this record gets 4; if
	 * not, 5; with no rows it gets 1. Because it looks at the newest stored row, calling it before
	 * this record is inserted compares against the previous call rather than against itself.
	 */
	public void updateGroup(ContentResolver cr) {
		Cursor callRecords = CursorHelper.query(cr, DatabaseContract.CallsTable.CONTENT_URI, null,
				null, null, "starttime DESC");

		final boolean contentAvailable = CursorHelper.moveToFirst(callRecords);

		int group = 1;

		if (contentAvailable) {
			// The one-argument fromCursor is enough here, because sameCallAs needs only remote id,
			// media type, connection state and start time.
			CallRecord last = CallRecord.fromCursor(callRecords);

			if (last.sameCallAs(this)) {
				group = last.getGroup();
			} else {
				group = last.getGroup() + 1;
			}
		}
		// Closed before the group is assigned, on both the empty and non-empty paths.
		CursorHelper.close(callRecords);
		this.group = group;
	}

	/**
	 * address must not be null, since replaceFirst is called on it. Example: "sip:alice@host" and
	 * "sips:alice@host" both become "alice@host", while a scheme in mid-string is left as is.
	 */
	public CallRecord(int callId, String address, int remoteId, String name,
			ServiceType mediaType, boolean callOut) {
		this.callId = callId;
		// strip a leading sip: or sips: scheme from the address
		this.remoteAddress = address.replaceFirst("(^(sip+(s)?+:))", "");
		this.remoteId = remoteId;
		this.displayName = name;
		this.mediaType = mediaType;
		this.callOut = callOut;
	}

	/**
	 * Reads the cursor's current row without moving it. Besides the call columns it picks up the
	 * joined remote columns, so it expects a query that joins the remote table; when those columns
	 * are absent the contact fields stay 0 and the strings stay "".
	 */
	public static CallRecord fromCursor(Context context, Cursor cursor) {
		int idxcallid = cursor.getColumnIndex("callid");
		int idxstartTime = cursor.getColumnIndex("starttime");
		int idxendTime = cursor.getColumnIndex("endTime");
		int idxincallTime = cursor.getColumnIndex("incalltime");
		int idxConnected = cursor.getColumnIndex("connected");
		int idxSeen = cursor.getColumnIndex("seen");
		int idxHasRec = cursor.getColumnIndex("hasrecords");
		int idxCallOut = cursor.getColumnIndex("callout");
		int idxGroup = cursor.getColumnIndex("_group");
		int idxMediaType = cursor.getColumnIndex("mediatype");
		int idxDisplayName = cursor.getColumnIndex("displayname");
		int idxRemoteId = cursor.getColumnIndex("remoteid");
		// Despite the variable name, this index points at "localparty", which ends up in
		// localParty, not in the remote address.
		int idxRemoteAddress = cursor.getColumnIndex("localparty");

        int idxContactId = cursor.getColumnIndex("rcontact_id");
        int idxRemoteUri = cursor.getColumnIndex("remote_uri");
        int idxContactType = cursor.getColumnIndex("rcontact_type");
        int idxRemoteDisplayName = cursor.getColumnIndex("remote_display_name");

		int idxRowId = cursor.getColumnIndex("_id");

        String rRemoteUri = "";
        if (idxRemoteUri >= 0)
            rRemoteUri = cursor.getString(idxRemoteUri);
        String rRemoteDisplayName = "";
        if (idxRemoteDisplayName >= 0)
            rRemoteDisplayName = cursor.getString(idxRemoteDisplayName);

        long rContactId = 0;
        if (idxContactId >= 0)
            rContactId = cursor.getInt(idxContactId);

        long rContactType = 0;
        if (idxContactType >= 0)
            rContactType = cursor.getInt(idxContactType);

		String displayName = "";
		if (idxDisplayName >= 0) {
			displayName = cursor.getString(idxDisplayName);
		}

		int remoteId = 0;
		if (idxRemoteId >= 0) {
			remoteId = cursor.getInt(idxRemoteId);
		}

		String remoteParty = "";
		if (idxRemoteAddress >= 0) {
			remoteParty = cursor.getString(idxRemoteAddress);
		}

		long startTime = 0;
		if (idxstartTime >= 0) {
			startTime = cursor.getLong(idxstartTime);
		}

		long endTime = 0;
		if (idxendTime >= 0) {
			endTime = cursor.getLong(idxendTime);
		}

		long incallTime = 0;
		if (idxincallTime >= 0) {
			incallTime = cursor.getLong(idxincallTime);
		}

		int mediaType = 0;
		if (idxMediaType >= 0) {
			mediaType = cursor.getInt(idxMediaType);
		}

		int connected = 0;
		if (idxConnected >= 0) {
			connected = cursor.getInt(idxConnected);
		}

		int callId = 0;
		if (idxcallid >= 0) {
			callId = cursor.getInt(idxcallid);
		}
		int callOut = 0;
		if (idxCallOut >= 0) {
			callOut = cursor.getInt(idxCallOut);
		}

		int recId = 0;
		if (idxRowId >= 0) {
			recId = cursor.getInt(idxRowId);
		}

		int hasRecord = 0;
		if (idxHasRec >= 0) {
			hasRecord = cursor.getInt(idxHasRec);
		}

		int group = 0;
		if (idxGroup >= 0) {
			group = cursor.getInt(idxGroup);
		}
		ServiceType mt = ServiceType.fromIndex(mediaType);

        CallRecord cr = null;

        // A null remote_uri is turned into "" because the constructor calls replaceFirst on the
        // address; remoteUri itself keeps the raw value, null included.
        cr = new CallRecord(callId, rRemoteUri == null ? "" : rRemoteUri, remoteId, displayName, mt,
                callOut > 0);
        cr.localParty = remoteParty;
        cr.seenFlag = idxSeen >= 0 ? cursor.getInt(idxSeen) : 0;
        cr.setStartTime(startTime);
        cr.setEndTime(endTime);
        cr.setInCallTime(incallTime);
        cr.setConnected(connected > 0);
        // hasRecords is true only for exactly 1, whereas connected and callout accept any positive
        // value.
        cr.setHasRecords(hasRecord == 1);
        cr.recordId = recId;
        cr.contactId = (int)rContactId;
        cr.contactType = (int)rContactType;
        cr.group = group;
        cr.remoteDisplayName = rRemoteDisplayName;
        cr.remoteUri = rRemoteUri;

        return cr;
	}

	/**
	 * Same column handling as the Context variant, but without the joined remote columns. The
	 * address is always "", contactId and contactType stay 0, and remoteUri and remoteDisplayName
	 * stay null.
	 */
	public static CallRecord fromCursor(Cursor cursor) {
		int idxcallid = cursor.getColumnIndex("callid");
		int idxstartTime = cursor.getColumnIndex("starttime");
		int idxendTime = cursor.getColumnIndex("endTime");
		int idxincallTime = cursor.getColumnIndex("incalltime");
		int idxConnected = cursor.getColumnIndex("connected");
		int idxSeen = cursor.getColumnIndex("seen");
		int idxGroup = cursor.getColumnIndex("_group");
		int idxCallOut = cursor.getColumnIndex("callout");
		int idxMediaType = cursor.getColumnIndex("mediatype");
		int idxDisplayName = cursor.getColumnIndex("displayname");
		int idxRemoteId = cursor.getColumnIndex("remoteid");
		int idxRemoteAddress = cursor.getColumnIndex("localparty");
		int idxHasRecords = cursor.getColumnIndex("hasrecords");

		int idxRowId = cursor.getColumnIndex("_id");

		String displayName = "";
		if (idxDisplayName >= 0) {
			displayName = cursor.getString(idxDisplayName);
		}

		int remoteId = 0;
		if (idxRemoteId >= 0) {
			remoteId = cursor.getInt(idxRemoteId);
		}

		String remoteParty = "";
		if (idxRemoteAddress >= 0) {
			remoteParty = cursor.getString(idxRemoteAddress);
		}

		long startTime = 0;
		if (idxstartTime >= 0) {
			startTime = cursor.getLong(idxstartTime);
		}

		long endTime = 0;
		if (idxendTime >= 0) {
			endTime = cursor.getLong(idxendTime);
		}

		long incallTime = 0;
		if (idxincallTime >= 0) {
			incallTime = cursor.getLong(idxincallTime);
		}

		int mediaType = 0;
		if (idxMediaType >= 0) {
			mediaType = cursor.getInt(idxMediaType);
		}

		int connected = 0;
		if (idxConnected >= 0) {
			connected = cursor.getInt(idxConnected);
		}

		int callId = 0;
		if (idxcallid >= 0) {
			callId = cursor.getInt(idxcallid);
		}

		int hashRecords = 0;
		if (idxHasRecords >= 0) {
			hashRecords = cursor.getInt(idxHasRecords);
		}

		int callOut = 0;
		if (idxCallOut >= 0) {
			callOut = cursor.getInt(idxCallOut);
		}
		int recId = 0;
		if (idxRowId >= 0) {
			recId = cursor.getInt(idxRowId);
		}

		int group = 0;
		if (idxGroup >= 0) {
			group = cursor.getInt(idxGroup);
		}

		ServiceType mt = ServiceType.fromIndex(mediaType);

		CallRecord cr = null;

		cr = new CallRecord(callId, "", remoteId, displayName, mt,
				callOut > 0);
		cr.localParty = remoteParty;
		cr.seenFlag = idxSeen >= 0 ? cursor.getInt(idxSeen) : 0;
		cr.setStartTime(startTime);
		cr.setEndTime(endTime);
		cr.setInCallTime(incallTime);
		cr.setConnected(connected > 0);
		cr.setHasRecords(hashRecords == 1);
		cr.recordId = recId;
		cr.group = group;

		return cr;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long callTime) {
		this.startTime = callTime;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * True only when both records have the same remote id, media type and connection state and
	 * start on the same calendar day in the default time zone. Direction (callOut) is not
	 * compared. Example: two unanswered voice calls from remote 7 at 09:00 and 21:00 on one day
	 * match; at 23:59 and 00:01 the next day they do not. A null argument yields false.
	 */
	public boolean sameCallAs(CallRecord another) {
		boolean result = false;

		if (another != null) {
			Calendar c0 = Calendar.getInstance();
			Calendar c1 = Calendar.getInstance();
			c0.setTimeInMillis(another.getStartTime());
			c1.setTimeInMillis(this.getStartTime());

			if ((another.getRemoteId() == this.getRemoteId()
					&& (another.getMediaType() == this.getMediaType())
					&& (another.isConnected() == this.isConnected()) && DateHelper
					.isSameDay(c0, c1))) {
				result = true;
			}
		}
		return result;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * The own account's user name the call was made or taken under.
	 */
	public void setLocalParty(String localParty) {
		this.localParty = localParty;
	}

	public void setSeen(boolean seen) {
		this.seenFlag = seen ? 1 : 0;
	}

	public long getInCallTime() {
		return inCallTime;
	}

	public void setInCallTime(long incallTime) {
		this.inCallTime = incallTime;
	}

	public void setHasRecords(boolean records) {
		this.hasRecords = records;
	}

	public int getGroup() {
		return this.group;
	}

	public ServiceType getMediaType() {
		return mediaType;
	}

	public int getRemoteId() {
		return remoteId;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * When no name is set, derives one from the remote URI and caches it in displayName, so
	 * toContentValues stores the derived name.
	 */
	public String getDisplayName() {
		if (TextUtils.isEmpty(displayName)) {
			displayName = NumberFormatter.toDisplayName(this.getRemoteUri());
		}

		return displayName;
	}

	public int getCallId() {
		return callId;
	}

	public boolean hasRecords() {
		return hasRecords;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isUnseen() {
		return seenFlag == 0;
	}

	public boolean isCallOut() {
		return callOut;
	}

	public Integer getRecordId() {
		return recordId;
	}

	/**
	 * Writes only the call's own columns: _id, _group and the joined remote fields are left out.
	 * mediatype is stored as the enum ordinal, which fromCursor maps back through
	 * ServiceType.fromIndex. "seen" holds 1 once the call has been seen.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("starttime", getStartTime());
		contentValues.put("hasrecords", hasRecords() ? 1 : 0);
		contentValues.put("endTime", getEndTime());
		contentValues.put("incalltime", getInCallTime());
		contentValues.put("displayname", getDisplayName());
		contentValues.put("remoteid", getRemoteId());
		contentValues.put("localparty", localParty);
		contentValues.put("connected", isConnected() ? 1 : 0);
		contentValues.put("mediatype", getMediaType().ordinal());
		contentValues.put("seen", isUnseen() ? 0 : 1);
		contentValues.put("callid", getCallId());
		contentValues.put("callout", isCallOut() ? 1 : 0);
		return contentValues;
	}

	/**
	 * Turns the talk time into a Calendar in GMT, so its hour, minute and second fields read as a
	 * duration without a time-zone shift. Example: inCallTime 1000 and endTime 95000 give 94000
	 * ms, read as 00:01:34; an unconnected call gives 0, i.e. 00:00:00. Durations of 24 hours or
	 * more roll over into the date fields.
	 */
	public Calendar getDurationCalendar() {
		TimeZone gmt = TimeZone.getTimeZone("GMT+00:00");
		Calendar cal = Calendar.getInstance(gmt);
		cal.setTimeInMillis(connected ? this.getEndTime() - this.getInCallTime()
				: 0);

		return cal;

	}

    public int getContactId() {
        return contactId;
    }

    public int getContactType() {
        return contactType;
    }

    public String getRemoteUri()
    {
        return remoteUri;
    }
}
