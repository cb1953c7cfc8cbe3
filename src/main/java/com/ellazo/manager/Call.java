/*
 * Models one SIP call from creation to termination. It drives the engine session through
 * engine.sdk and tracks state from INCOMING or TRYING through RINGING and INCALL to TERMINATING
 * and TERMINATED, publishing itself to observers after each change. A CallRecord built in the
 * constructor is written back to the newhistory table on connect and on close, found again by its
 * callid and start time. The nested matchers pick calls out of a collection by session id, uuid,
 * state or hold.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ellazo.database.DatabaseContract;
import com.ellazo.util.AlertPlayer;
import com.ellazo.util.NumberFormatter;
import com.ellazo.util.Predicate;
import com.ellazo.util.PrefixRule;
import com.ellazo.util.ReminderTask;
import com.ellazo.util.SafeTimer;
import com.ellazo.util.ServiceType;
import com.ellazo.util.ObservableBase;
import com.portsip.PortSIPVideoRenderer;
import com.sms.telecomniue.R;

import java.io.File;
import java.util.UUID;

/**
 * One call session with the engine, incoming or outgoing, and its history record. Observers get
 * the call itself after every change of state, hold or media.
 */
public class Call extends ObservableBase {

	/** Media of a call as passed to makeCall: the ServiceType index of createCall/createCallByRule. */
	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * INCOMING and TRYING are the first states; closed sets TERMINATING, and only terminate sets
	 * TERMINATED.
	 */
	public enum CallState {INCOMING, TRYING, RINGING, INCALL, TERMINATING, TERMINATED}

	final SipEngine engine;
	final ReminderTask reminderTask;
	final ServiceType serviceType;
	/**
	 * Unique per object, so a call can be found before the engine has given it a session id.
	 */
	final String uuid = UUID.randomUUID().toString();
	final String displayName;
	final String remoteUri;
	final boolean outgoing;
	final CallRecord record;
	/**
	 * The engine's session id; a negative value means no session yet, and hangup then skips the
	 * engine.
	 */
	long callId;
	/**
	 * With callid, the key that updateRecord uses to find this call's history row.
	 */
	long startTime;
	long connectTime;
	volatile CallState state;
	boolean held;
	boolean handled;
	boolean ringing;
	boolean videoActive;
	SafeTimer reminderTimer;
	/** While the engine records the call: the file's path without its extension. */
	String recordFile;

	/**
	 * number is rewritten by prefixRule (when given) and made a SIP URI on the domain keyword;
	 * remoteId is the id of the remote row the history row links to.
	 */
	public Call(SipEngine engine, ReminderTask reminderTask, long callId, PrefixRule prefixRule, ServiceType serviceType,
			String name, int remoteId, String number, String keyword, boolean outgoing) {
		this.engine = engine;
		this.reminderTask = reminderTask;
		this.callId = callId;
		this.serviceType = serviceType;
		this.outgoing = outgoing;
		// The dialled number is rewritten before it becomes a URI, so the record and the engine
		// both see the rewritten form.
		if (prefixRule != null) {
			number = prefixRule.rewrite(number);
		}
		this.remoteUri = NumberFormatter.toSipUri(number, keyword);
		this.displayName = name;
		this.state = outgoing ? CallState.TRYING : CallState.INCOMING;
		this.startTime = System.currentTimeMillis();
		// The record's call id is an int cast of callId; initSession updates it once the engine
		// assigns a session.
		this.record = new CallRecord((int) callId, remoteUri, remoteId, name, serviceType, outgoing);
		record.setStartTime(startTime);
		// An outgoing call starts seen and an incoming one unseen until it connects.
		record.setSeen(outgoing);
	}

	public static class CallIdMatcher implements Predicate<Call> {
		final long callId;

		public CallIdMatcher(long callId) {
			this.callId = callId;
		}

		@Override
		public boolean test(Call item) {
			return item.callId == callId;
		}
	}

	public static class UuidMatcher implements Predicate<Call> {
		final String uuid;

		public UuidMatcher(String uuid) {
			this.uuid = uuid;
		}

		@Override
		public boolean test(Call item) {
			return item.uuid.equals(uuid);
		}
	}

	/** An incoming call not answered yet. */
	public static class IncomingMatcher implements Predicate<Call> {
		@Override
		public boolean test(Call item) {
			return item.state == CallState.INCOMING;
		}
	}

	/** An outgoing call not connected yet. */
	public static class OutgoingMatcher implements Predicate<Call> {
		@Override
		public boolean test(Call item) {
			return item.state == CallState.TRYING || item.state == CallState.RINGING;
		}
	}

	public static class HeldMatcher implements Predicate<Call> {
		@Override
		public boolean test(Call item) {
			return item.held;
		}
	}

	/**
	 * Outgoing (false): asks the engine to call the remote URI. Incoming (true): rings as the
	 * preferences say and starts the reminder task's timer.
	 */
	public void setStarted(boolean incoming) {
		if (incoming) {
			ringing = true;
			AlertPlayer.getInstance().startAlert();
			if (reminderTask != null && reminderTask.isActive()) {
				reminderTimer = new SafeTimer();
				// The interval is in seconds: an interval of 30 fires the reminder task after
				// 30000 ms.
				reminderTimer.schedule(reminderTask, reminderTask.getInterval() * 1000L);
			}
		} else {
			// The session id the engine returns replaces callId in both the call and its record.
			initSession(engine.sdk.call(remoteUri, true, isVideoCall()));
		}
		publish(this);
	}

	/** Binds the call to the engine's session id; the history row carries it as callid. */
	public void initSession(long callId) {
		this.callId = callId;
		record.callId = (int) callId;
	}

	public void answer() {
		stopMedia();
		engine.sdk.answerCall(callId, isVideoCall());
	}

	/** The remote side rings (outgoing). */
	public void ringing() {
		state = CallState.RINGING;
		publish(this);
	}

	/** The media session is up: the call counts as connected from now on. */
	public void connected(Context context) {
		// A second connected event leaves the connect time and the recording untouched.
		if (state == CallState.INCALL) {
			return;
		}
		stopMedia();
		connectTime = System.currentTimeMillis();
		record.setConnected(true);
		record.setInCallTime(connectTime);
		record.setSeen(true);
		videoActive = isVideoCall();
		state = CallState.INCALL;
		// With "record calls" on, the engine records the call into the folder the recordings screen lists.
		PreferenceManager preferences = PreferenceManager.getInstance();
		if (preferences.getBoolean(context, "ytryrey", context.getResources().getBoolean(R.bool.prefrence_record_default))) {
			String folder = preferences.getString(context, "dfghdfh", context.getExternalFilesDir(
					context.getString(R.string.prefrence_record_filepath_default)).getAbsolutePath());
			// A number 100 connected at millisecond 5000 gives the file name 100_5000 in the
			// chosen folder.
			String name = NumberFormatter.extractNumber(remoteUri) + "_" + connectTime;
			// recordFile is set only when the engine starts recording, and closed uses it to
			// decide whether to log a recording.
			if (engine.sdk.startRecord(callId, folder, name) == 0) {
				recordFile = new File(folder, name).getPath();
			}
		}
		updateRecord(context);
		publish(this);
	}

	/** Ends the call from this side: an unanswered incoming call is rejected, others hung up. */
	public void hangup(Context context) {
		// Skips the engine for a call with no session or one already ending, but still logs the
		// close.
		if (callId >= 0 && state != CallState.TERMINATING && state != CallState.TERMINATED) {
			if (state == CallState.INCOMING) {
				engine.sdk.rejectCall(callId, 486);
			} else {
				engine.sdk.hangUp(callId);
			}
		}
		closed(context);
	}

	/** The session is over (hung up here or by the remote side): logs the end time and the recording. */
	public void closed(Context context) {
		// Makes closing idempotent, so a hangup followed by the remote side's end does not log
		// twice.
		if (state == CallState.TERMINATING || state == CallState.TERMINATED) {
			return;
		}
		stopMedia();
		// A recorded call: the engine ends the file, a records row names it and the log row has records.
		if (recordFile != null) {
			// Recording is stopped before the file is logged and the history row is flagged.
			engine.sdk.stopRecord(callId);
			ContentValues values = new ContentValues();
			values.put("sessionid", callId);
			values.put("filename", recordFile);
			context.getContentResolver().insert(DatabaseContract.RecordsTable.CONTENT_URI, values);
			record.setHasRecords(true);
		}
		record.setEndTime(System.currentTimeMillis());
		// TERMINATING, not TERMINATED: terminate still has to run for observers to drop the call.
		state = CallState.TERMINATING;
		updateRecord(context);
		publish(this);
	}

	/** Lets the session go without logging: rejects it while unanswered, else hangs it up. */
	public void release() {
		if (state == CallState.INCOMING) {
			engine.sdk.rejectCall(callId, 486);
		} else if (callId >= 0 && state != CallState.TERMINATING && state != CallState.TERMINATED) {
			engine.sdk.hangUp(callId);
		}
		// Unlike hangup, this never calls closed, so no end time or recording is written to the
		// history row.
		terminate(true);
	}

	/** Marks the end of the call as handled and lets observers drop it. */
	public void terminate(boolean handled) {
		this.handled = handled;
		stopMedia();
		if (reminderTimer != null) {
			// Cancelling stops a pending no-answer reminder from firing after the call has ended.
			reminderTimer.cancel();
		}
		state = CallState.TERMINATED;
		publish(this);
	}

	/** Stops what the app itself plays for the call: the ring of an incoming call. */
	public void stopMedia() {
		if (ringing) {
			ringing = false;
			AlertPlayer.getInstance().stopAlert();
		}
	}

	/** Holds a connected call; one that is not connected is left as it is. */
	public boolean hold() {
		// held and the observers change only after the engine accepts the hold with 0.
		if (!isConnected() || engine.sdk.hold(callId) != 0) {
			return false;
		}
		held = true;
		publish(this);
		return true;
	}

	public boolean resume() {
		// Unlike hold, there is no connected check here: the engine's result alone decides.
		if (engine.sdk.unHold(callId) != 0) {
			return false;
		}
		held = false;
		publish(this);
		return true;
	}

	/** Sends one DTMF key (0-9, *, #) on a connected call not on hold; method is the dtmf_type index. */
	public void sendDtmf(int dtmfMethod, char dtmfCode, boolean playTone) {
		if (!isConnected() || held) {
			return;
		}
		// '*' maps to 10, '#' to 11 and a digit to its value, so '7' sends 7; any other character
		// is sent as its char code minus '0'.
		int code = dtmfCode == '*' ? 10 : dtmfCode == '#' ? 11 : dtmfCode - '0';
		engine.sdk.sendDtmf(callId, dtmfMethod, code, 160, playTone);
	}

	/** Blind transfer of the call to target (a number on the call's domain or a SIP URI). */
	public int transfer(String target, String domain) {
		// Returns the engine's result for the refer request.
		return engine.sdk.refer(callId, NumberFormatter.toSipUri(target, domain));
	}

	public void setVideoRenderer(long callId, PortSIPVideoRenderer renderer) {
		// Uses the callId argument, not this call's own.
		engine.sdk.setRemoteVideoWindow(callId, renderer);
	}

	/** The forward-on-no-answer reminder fired: tells the user where the call went. */
	public void showReminder(Context context) {
		Engine.getInstance(context).showNotification(context, R.drawable.recent_call_in_noanswer_ico,
				getDisplayName(), context.getString(R.string.call_forwarded));
	}

	/**
	 * Writes the record's row again. Its group is taken anew against the call before it: the row
	 * was grouped when it was inserted, before the call could connect.
	 */
	private void updateRecord(Context context) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = record.toContentValues();
		// The newest history row started before this call is the one it is grouped against.
		Cursor cursor = CursorHelper.query(resolver, DatabaseContract.CallsTable.CONTENT_URI, null,
				"starttime<?", new String[]{String.valueOf(startTime)}, "starttime DESC");
		if (CursorHelper.moveToFirst(cursor)) {
			CallRecord last = CallRecord.fromCursor(cursor);
			// If that row is a different call with group 4, this row gets group 5; the same call
			// shares group 4. With no earlier row, the group from toContentValues stays.
			values.put("_group", last.sameCallAs(record) ? last.getGroup() : last.getGroup() + 1);
		}
		CursorHelper.close(cursor);
		// Matches only the row with this call's id and start time, so the update touches no row if
		// none was inserted with them.
		resolver.update(DatabaseContract.CallsTable.CONTENT_URI, values,
				"callid=? AND starttime=?", new String[]{String.valueOf(record.callId), String.valueOf(startTime)});
	}

	public CallState getState() {
		return state;
	}

	public boolean isHandled() {
		return handled;
	}

	/** Not on hold. */
	public boolean isActive() {
		return !held;
	}

	public boolean isConnected() {
		return state == CallState.INCALL;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public boolean isVideoCall() {
		// Both the Video and AudioVideo service types count as video.
		return serviceType == ServiceType.Video || serviceType == ServiceType.AudioVideo;
	}

	public boolean isVideoActive() {
		return videoActive;
	}

	/** This side sends video while a video call is connected and not held. */
	public boolean isSendingVideo() {
		return videoActive && !held;
	}

	public long getCallId() {
		return callId;
	}

	public String getUuid() {
		return uuid;
	}

	public CallRecord getRecord() {
		return record;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getStartTime() {
		return startTime;
	}
}
