/*
 * Keeps the app's single registry of live SIP calls and the bookkeeping around them. Calls enter
 * the shared observable list through createCall, which starts a session and marks the call
 * started, or createCallByRule, which attaches a prefix rule and leaves the call unstarted; both
 * also write a call record row to the calls table. addCall registers this manager as each call's
 * observer, so state changes come back through update. There the audio route is picked on the
 * first in-call state, calls being torn down are terminated, and finished ones are dropped,
 * stopping the engine when at most one remains. Lookups and bulk actions lock on the list, while
 * two maps track session id to call id and to start time.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ellazo.database.DatabaseContract;
import com.ellazo.error.FormatException;
import com.ellazo.error.LengthException;
import com.ellazo.util.CollectionFinder;
import com.ellazo.util.ObservableList;
import com.ellazo.util.PrefixRule;
import com.ellazo.util.ReminderTask;
import com.ellazo.util.ServiceType;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CallManager implements Observer {

	/**
	 * Eagerly built singleton, so the constructor has already set maxCalls and created the call
	 * list before getInstance first returns.
	 */
	private static CallManager instance = new CallManager();
	/**
	 * Upper bound on concurrent calls, checked by createCall, createCallByRule and setOnHold; it
	 * is static and public, so it can be changed after construction.
	 */
	public static int maxCalls = 2;
	protected ObservableList<Call> calls;
	/**
	 * Keyed by SIP session id and holding the call id; putCallId takes the call id first, the
	 * reverse of the map's order.
	 */
	protected HashMap<Integer, Long> callIdMap = new HashMap<Integer, Long>();
	protected HashMap<Integer, Long> startTimeMap = new HashMap<Integer, Long>();
	volatile boolean onHold;
	/**
	 * volatile so a call stored on one thread is seen by others; it is written through
	 * setActiveCall.
	 */
	volatile Call activeCall;
	/**
	 * Set on the first INCALL update so the audio route is chosen once, and cleared when a call
	 * starts terminating, which lets a later call choose again.
	 */
	boolean inCallNotified = false;

	private CallManager() {
		// build flavor check
		if ("carrierapp".equals("sms") || "carrierapp".equals("carrierapp")) {
			maxCalls = 1;
		}
		// calls has no initializer, so it is still null here and getCalls creates the list.
		if (calls == null) {
			calls = getCalls();
		}
	}

	public static CallManager getInstance() {
		return instance;
	}

	public static int getMaxCalls() {
		return maxCalls;
	}

	public Call findCallByCallId(long callId) {
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.CallIdMatcher(callId));
		}
	}

	public Long getStartTime(int sessionId){
		return startTimeMap.get(sessionId);
	}

	/**
	 * Uses the same call-id matcher as findCallByCallId, so both return the same call for the same
	 * id.
	 */
	public Call findCallById(long id) {
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.CallIdMatcher(id));
		}
	}


    /**
     * Sorting on starttime descending and reading only the first row gives the newest call-log
     * entry for the account; when the first move fails, as with no rows, it returns null.
     */
    public static CallRecord findLastCallLog(Context context, String account){
        ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = CursorHelper.query(contentResolver, DatabaseContract.CallLogUri.CONTENT_URI, null, "localparty=?",
				new String[]{account}, "starttime DESC");
		CallRecord record = null;
		if(CursorHelper.moveToFirst(cursor)){
			 record = CallRecord.fromCursor(context, cursor);
		}
		CursorHelper.close(cursor);
		return record;
	}

	public Call findCallByUuid(String id) {
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.UuidMatcher(id));
		}
	}

	/**
	 * Rules for the account arrive highest rulepriority first, and the loop keeps the first that
	 * has a prefix and whose matcher is empty or starts the number, so an empty matcher matches
	 * everything. Example: rules "00" at priority 5 and "" at priority 3 pick "00" for "0044123"
	 * and the empty one for "123"; with no match prefixRule stays null.
	 */
	public Call createCallByRule(Context context, SipEngine engine, int accountId, String callname, String keyword, int remoteId, String number, int maskType)
            throws LengthException {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = CursorHelper.query(contentResolver, DatabaseContract.RuleContract.CONTENT_URI, null,
				"accountid=?", new String[]{accountId + ""}, "rulepriority" + " DESC");
		PrefixRule prefixRule = null;
		while (CursorHelper.moveToNext(cursor)) {
			PrefixRule pr = PrefixRule.fromCursor(cursor);
			String prefix = pr.getRuleMatcher();
			if(pr.hasPrefix() && (TextUtils.isEmpty(prefix)||number.startsWith(prefix))){
				prefixRule = pr;
				break;
			}
		}
		CursorHelper.close(cursor);
		Call call;
		// Example: with maxCalls 1 and one call listed, 1 > 1 fails, so the new call is hung up,
		// still logged to the calls table, and LengthException is thrown.
		if(getMaxCalls()> getCallCount()) {
			call = new Call(engine, null, -1L, prefixRule, ServiceType.fromIndex(maskType), callname, remoteId, number, keyword, true);
			addCall(call);
			// Rule calls are added unstarted, unlike createCall, which marks its calls started.
			call.setStarted(false);
		} else {
			call = new Call(engine, null, -1L, prefixRule, ServiceType.fromIndex(maskType), callname, remoteId, number, keyword, true);
			call.hangup(context);
			CallRecord record = call.getRecord();
			record.setLocalParty(AccountManager.getDefaultAccount(context).getUserName());

			record.updateGroup(context.getContentResolver());
			ContentValues contentValues = record.toContentValues();
			contentValues.put("_group", record.getGroup());
			context.getContentResolver().insert(DatabaseContract.CallsTable.CONTENT_URI, contentValues);
			throw new LengthException();
		}

		CallRecord record = call.getRecord();
		// The record is stamped with the default account's user name and its group refreshed
		// before the row is written with _group added.
		record.setLocalParty(AccountManager.getDefaultAccount(context).getUserName());

		record.updateGroup(context.getContentResolver());
		ContentValues contentValues = record.toContentValues();
		contentValues.put("_group", record.getGroup());
		context.getContentResolver().insert(DatabaseContract.CallsTable.CONTENT_URI, contentValues);
		return call;
	}
	
	/**
	 * The record row is written before the checks, so a call rejected for an existing outgoing
	 * call (FormatException) or a full list (LengthException) is still logged, then released
	 * without being added. The outgoing check runs first, so it wins when both hold.
	 */
	public Call createCall(Context context, SipEngine engine, ReminderTask reminderTask, long callId, String name, int remoteId, String number, String keyword, int maskType)
			throws FormatException, LengthException {
		Call call = new Call(engine, reminderTask, callId, null, ServiceType.fromIndex(maskType), name, remoteId, number, keyword, false);
		call.initSession(call.getCallId());
		CallRecord record = call.getRecord();
		record.setLocalParty(AccountManager.getDefaultAccount(context).getUserName());

		record.updateGroup(context.getContentResolver());
		ContentValues contentValues = record.toContentValues();
		contentValues.put("_group", record.getGroup());
		context.getContentResolver().insert(DatabaseContract.CallsTable.CONTENT_URI, contentValues);
		if (findOutgoingCall() != null) {
			call.release();
			throw new FormatException();
		} else if (maxCalls <= getCallCount()) {
			call.release();
			throw new LengthException();
		}
		addCall(call);
		call.setStarted(true);

		return call;
	}

	/**
	 * Registering as observer is what routes the call's state changes into update; both steps
	 * happen under the list lock.
	 */
	public void addCall(Call call) {
		synchronized (calls) {
			call.addObserver(this);
			calls.add(call);
		}
	}

    public Long getCallId(int sessionId){
        return callIdMap.get(sessionId);
    }

	public void removeCallId(int sessionId){
		callIdMap.remove(sessionId);
	}

    /**
     * The digit goes to every listed call, not only the active one.
     */
    public void sendDtmf(int dtmfMethod, char dtmfCode, boolean sipInfo){
        synchronized (calls) {
            for (Call call : calls.getItems()) {
				if(call != null)
                	call.sendDtmf(dtmfMethod, dtmfCode, sipInfo);
            }
        }
    }

	public void putStartTime(int sessionId, long startTime){
		startTimeMap.put(sessionId, startTime);
	}

    public void putCallId(long callId, int sessionId){
        callIdMap.put(sessionId, callId);
    }
    
    /**
     * Every other call's renderer is cleared and only the call with a matching id gets the new
     * one; if none matches, all are cleared.
     */
    public void setVideoRenderer(long callId, PortSIPVideoRenderer renderer) {
		Call call = null;
		synchronized (calls) {
			for (Call entity : calls.getItems()) {
				if(entity != null) {
					if(entity.getCallId() != callId) {
						entity.setVideoRenderer(entity.getCallId(), null);
					} else {
						call = entity;
					}
				}
			}
			if(call != null) {
				call.setVideoRenderer(call.getCallId(), renderer);
			}
		}
    }

	public Call getActiveCall() {
		return activeCall;
	}

	public void setActiveCall(Call call) {
		activeCall = call;
	}

	/**
	 * Media is stopped and active calls held before each release; the calls stay in the list.
	 */
	public void releaseAllCalls() {
		synchronized (calls) {
			for (Call c : calls.getItems()) {
				c.stopMedia();
				if (c.isActive()) {
					c.hold();
				}
				c.release();
			}
		}
	}

	/**
	 * Only hangs up each call; the list itself is not changed here.
	 */
	public void endAllCalls(Context context) {
		synchronized (calls) {
			for (Call c : calls.getItems()) {
				c.hangup(context);
			}
		}
	}

	public int getCallCount() {
		synchronized (calls) {
			return calls != null ? calls.getItems().size() : 0;
		}
	}

	public ObservableList<Call> getCalls() {
		if (calls == null) {
			calls = new ObservableList<Call>(true);
		}
		return calls;
	}

	/**
	 * Removes only the first entry whose call id equals value; a negative session id is never
	 * removed, and key stays -1 when nothing matched.
	 */
	public void removeCallIdByValue(long value) {
		Iterator<Map.Entry<Integer, Long>> it = callIdMap.entrySet().iterator();
		int key = -1;
		while(it.hasNext()){
			Map.Entry<Integer, Long> entry = it.next();
			if(value == entry.getValue()){
				key = entry.getKey();
				break;
			}
		}
		if(key >= 0) {
			callIdMap.remove(key);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Call) {
			Call call = (Call) observable;
			// INCALL acts only once until a terminating call clears the flag, and TERMINATING
			// skips calls already marked handled.
			if (call.getState() == Call.CallState.INCALL && !inCallNotified) {
				inCallNotified = true;
				selectAudioDevice();
			} else if(call.getState() == Call.CallState.TERMINATING && !call.isHandled()) {
				inCallNotified = false;
				onCallTerminating();
				call.terminate(true);
			} else if(call.getState() == Call.CallState.TERMINATED) {
				removeCall(call);
				// Checked after removal, so the engine stops when at most one call remains.
				if(getCallCount() <= 1) {
					SipEngine.getInstance().stop();	
				}				
			}
		}
	}

	void onCallTerminating() {
		CallManager.getInstance().getCallCount();
	}

	/**
	 * Routes audio only when exactly one call exists and the audio manager is ready, preferring
	 * wired headset, then Bluetooth, earpiece and speaker, with earpiece as fallback. Example:
	 * devices {SPEAKER_PHONE, BLUETOOTH} give BLUETOOTH.
	 */
	void selectAudioDevice() {
		if (CallManager.getInstance().getCallCount() == 1) {
			AudioManager2 audioManager = AudioManager2.getInstance();
			if (audioManager.isReady()) {
				PortSipEnumDefine.AudioDevice device;
                Set<PortSipEnumDefine.AudioDevice> devices = audioManager.getAudioDevices();
				if (devices.contains(PortSipEnumDefine.AudioDevice.WIRED_HEADSET)) {
					device = PortSipEnumDefine.AudioDevice.WIRED_HEADSET;
				} else if (devices.contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
					device = PortSipEnumDefine.AudioDevice.BLUETOOTH;
				} else if(devices.contains(PortSipEnumDefine.AudioDevice.EARPIECE)) {
                    device = PortSipEnumDefine.AudioDevice.EARPIECE;
                } else if(devices.contains(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE)){
                    device = PortSipEnumDefine.AudioDevice.SPEAKER_PHONE;
                } else {
					device = PortSipEnumDefine.AudioDevice.EARPIECE;
				}
				audioManager.setAudioDevice(device);
			}

		}
	}

	/**
	 * Returns the live map itself, so a caller's changes show up here.
	 */
	public HashMap<Integer, Long> getCallIdMap() {
		return callIdMap;
	}

	public void clearCallIds() {
		callIdMap.clear();
	}

	public void clearStartTimes() {
		startTimeMap.clear();
	}

	/**
	 * Refuses to turn hold on when the list is full: with maxCalls 1 and one call, 1 >= 1 returns
	 * false and onHold keeps its value. Turning it off always succeeds.
	 */
	public boolean setOnHold(boolean onHold) {
		if(onHold && getCallCount() >= getMaxCalls()){
			return false;
		}

		this.onHold = onHold;
		return true;
	}

	public void attachRenderer(PortSIPVideoRenderer renderer) {
		// Passing -1 clears the renderer of every call whose id is not -1 before the engine gets
		// the renderer.
		setVideoRenderer(-1L, null);
		SipEngine.getInstance().attachRenderer(renderer);
	}

	public void holdOtherCalls(Call exceptTo){
		synchronized (calls) {
			for(Call call : calls.getItems()){
				if(call.isActive() && call != exceptTo){
					call.hold();
				}
			}
		}
	}

	public void resumeOtherCalls(Call exceptTo){
		synchronized (calls) {
			for(Call call : calls.getItems()){
				// Resumes every call that is not active, not only ones found by the held matcher.
				if(!call.isActive() && call != exceptTo){
					call.resume();
				}
			}
		}
	}

	public Call findIncomingCall(){
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.IncomingMatcher());
		}
	}

	public Call findOutgoingCall(){
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.OutgoingMatcher());
		}
	}

	public Call findHeldCall(){
		synchronized (calls) {
			return CollectionFinder.findFirst(calls.getItems(), new Call.HeldMatcher());
		}
	}

	private void removeCall(Call call) {
		synchronized (calls) {
			calls.remove(call);
		}
	}

	public void clearCalls() {
		// Copied to a local so the null check and the lock use the same list.
		ObservableList<Call> calls = this.calls;
		if(calls != null) {
			synchronized (calls) {
				this.calls.clear();
			}
		}
	}

}
