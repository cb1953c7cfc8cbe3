/*
 * Receives every engine event and turns it into app state: login state in AccountManager, call
 * objects in CallManager, stored chat messages and subscription requests, contact presence rows,
 * and notifications. onStartCommand dispatches the three actions. register must run before any
 * call or message events, because it initialises the client, sets this service as listener and
 * applies the media settings before registerServer. Login state becomes 0 on unregister, 1 on
 * registration success and 2 on failure. The success callback opens the main screen only the first
 * time.
 */
package com.ellazo.manager;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.HexCodec;
import com.ellazo.database.CallLogDao;
import com.ellazo.database.DatabaseContract;
import com.ellazo.error.FormatException;
import com.ellazo.error.LengthException;
import com.ellazo.sms.AckMessage;
import com.ellazo.sms.DataMessage;
import com.ellazo.sms.SmsPdu;
import com.ellazo.sms.Tpdu;
import com.ellazo.ui.EllaZoBaseActivity;
import com.ellazo.ui.PortActivityFoward;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.util.AlertPlayer;
import com.ellazo.util.NumberFormatter;
import com.ellazo.util.ReminderTask;
import com.portsip.PortSipEvents;
import com.sms.telecomniue.R;

import java.util.Random;

/**
 * The engine's listener and the account's registration. REGIEST initialises the engine with the
 * default account and registers it, with the account's stored do not disturb and forwarding and
 * the push token; UNREGIEST unregisters and releases the session; TOKEN keeps the push token
 * (extra "token") and, when signed in, registers again so the server gets it.
 */
public class PortSipService extends Service implements PortSipEvents {
	public static final String ACTION_TOKEN = "com.portsip.telecomniue.action.TOKEN";
	public static final String ACTION_REGIEST = "com.portsip.telecomniue.action.REGIEST";
	public static final String ACTION_UNREGIEST = "com.portsip.telecomniue.action.UNREGIEST";

	/**
	 * Registration expiry in seconds, used by every registerServer call here, so a TOKEN refresh
	 * registers again with the same lifetime.
	 */
	static final int REGISTER_EXPIRES = 3600;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set at creation so events reach this service even before register sets it again after
		// initSdk.
		PortSipClient.getInstance().setEventListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as carrying no action, and the service still returns
		// START_NOT_STICKY.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_REGIEST.equals(action)) {
			register();
		} else if (ACTION_UNREGIEST.equals(action)) {
			unregister();
		} else if (ACTION_TOKEN.equals(action)) {
			String token = intent.getStringExtra("token");
			// The token is stored even when signed out, so the next register passes it to the
			// client; only a signed-in account (state 1) registers again at once.
			PreferenceManager.getInstance().setString(this, "pushtoken", token);
			if (AccountManager.getInstance().getLoginState() == 1) {
				PortSipClient.getInstance().setPushToken(token);
				PortSipClient.getInstance().registerServer(REGISTER_EXPIRES, 0);
			}
		}
		return START_NOT_STICKY;
	}

	private void register() {
		Account account = AccountManager.getDefaultAccount(this);
		// With no default account nothing is initialised and no registration result is reported.
		if (account == null) {
			return;
		}
		PortSipClient client = PortSipClient.getInstance();
		PreferenceManager preferences = PreferenceManager.getInstance();
		int rtpPort = preferences.getInt(this, "foidsafoja",
				getResources().getInteger(R.integer.prefrence_rtpport_default));
		boolean logging = preferences.getBoolean(this, "ncnnc", getResources().getBoolean(R.bool.debug_default));
		// Picks a new local SIP port in 10000..59999 on each register, since nextInt(50000) yields
		// 0..49999.
		int localSipPort = 10000 + new Random().nextInt(50000);
		int result = client.initSdk(this, account.getTransport(), "0.0.0.0", localSipPort, rtpPort,
				account.getServer(), account.getPort(), account.getProxyServer(), account.getPort(),
				CallManager.getMaxCalls(), getString(R.string.app_name), "", logging,
				getFilesDir().getAbsolutePath(), null);
		// A non-zero init result goes through onRegisterFailure with the reason initialize, which
		// sets login state 2 and shows the toast.
		if (result != 0) {
			onRegisterFailure("initialize", result);
			return;
		}
		// Everything from here on runs only after initSdk returned 0.
		client.setEventListener(this);
		// The STUN server is passed only when the account enables STUN; the STUN port is passed
		// either way.
		client.setUser(account.getUserName(), account.getDisplayName(), account.getProxyAuthName(),
				account.getPassword(), account.getDomain(),
				account.isEnableStun() ? account.getStunServer() : null, account.getStunPort());
		client.setPresenceAgentMode(preferences.getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent)));
		client.setSubscriptionRefresh(preferences.getInt(this, "wqet", getResources().getInteger(R.integer.presence_sub_time)));
		client.setPublicationRefresh(preferences.getInt(this, "yerye", getResources().getInteger(R.integer.presence_pub_time)));
		client.enableTlsCertificateCheck(preferences.getBoolean(this, "qewgf", getResources().getBoolean(R.bool.tls_cert)));
		client.setDoNotDisturb(account.isDoNotDisturb());
		PortActivityFoward.applyForwardState(client, account);
		client.setPushToken(preferences.getString(this, "pushtoken", null));
		// saveSipClient runs before the call manager is installed and before registerServer, so
		// the client is fully set up when registration starts.
		preferences.saveSipClient(this, client);
		((PortApplication) getApplication()).setCallManager(SessionManager.getInstance(this));
		// The outcome arrives later through onRegisterSuccess or onRegisterFailure.
		client.registerServer(REGISTER_EXPIRES, 0);
	}

	private void unregister() {
		// Releases the session manager and clears the app's call manager before marking the
		// account signed out (state 0).
		SessionManager.getInstance(this).release();
		((PortApplication) getApplication()).setCallManager(null);
		AccountManager.getInstance().setLoginState(0);
	}

	@Override
	public void onRegisterSuccess(String reason, int code) {
		// The main screen comes up only when the account was not registered before.
		boolean registered = AccountManager.getInstance().getLoginState() == 1;
		// The state is read before it is set to 1, so a repeated success, such as one after a
		// token re-register, returns early without opening the main screen again.
		AccountManager.getInstance().setLoginState(1);
		if (registered) {
			return;
		}
		// NEW_TASK is required to start an activity from a service; CLEAR_TOP with SINGLE_TOP
		// reuses a running main screen instead of stacking another one.
		Intent intent = new Intent(this, PortActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onRegisterFailure(String reason, int code) {
		// State 2 marks a failed login; the reason is inserted into the register_failed string.
		AccountManager.getInstance().setLoginState(2);
		Toast.makeText(this, getString(R.string.register_failed, reason), Toast.LENGTH_LONG).show();
	}

	// Calls

	@Override
	public void onInviteIncoming(long sessionId, String callerDisplayName, String caller,
			String calleeDisplayName, String callee, boolean existsAudio, boolean existsVideo) {
		// Rings, logs the call (as missed until it connects) and opens the in-call screen. A call
		// the manager refuses is rejected there and stays logged as missed.
		Account account = AccountManager.getDefaultAccount(this);
		// 480 is the SIP status Temporarily Unavailable, sent when there is no account to take the
		// call.
		if (account == null) {
			PortSipClient.getInstance().rejectCall(sessionId, 480);
			return;
		}
		ReminderTask reminder = null;
		// Only forward mode 2 arms a ReminderTask; in other modes the call rings normally here.
		if (account.getForwardMode() == 2) {
			// Forward on no answer: after the delay the ringing call goes to the forward target.
			reminder = new ReminderTask(sessionId, account.getForwardTime(),
					account.getForwardTo(), AccountRegistrar.getInstance(), CallManager.getInstance(), this);
		}
		AlertPlayer.getInstance().init(this);
		// An empty display name falls back to the caller's address, for both the call log lookup
		// and the call's name.
		String name = TextUtils.isEmpty(callerDisplayName) ? caller : callerDisplayName;
		long remoteId = CallLogDao.queryRemoteId(getContentResolver(), caller, name);
		try {
			// The media type depends on existsVideo alone; existsAudio is not read.
			Call call = CallManager.getInstance().createCall(this, SipEngine.getInstance(), reminder, sessionId,
					name, (int) remoteId, caller, account.getDomain(),
					existsVideo ? Call.MEDIA_TYPE_VIDEO : Call.MEDIA_TYPE_AUDIO);
			((PortApplication) getApplication()).sendPendingId(call.getUuid());
		} catch (FormatException | LengthException e) {
			// A refusal from createCall is only logged here; sendPendingId is skipped, so no call
			// id reaches the application.
			Log.i("PortSipService", "incoming call refused: " + e);
		}
	}

	@Override
	public void onInviteRinging(long sessionId) {
		// Events for a session that CallManager does not know are ignored, here and in the
		// handlers below.
		Call call = CallManager.getInstance().findCallByCallId(sessionId);
		if (call != null) {
			call.ringing();
		}
	}

	@Override
	public void onInviteAnswered(long sessionId, boolean existsAudio, boolean existsVideo) {
		// The call counts as connected once the engine reports the media session (onInviteConnected).
	}

	@Override
	public void onInviteFailure(long sessionId, String reason, int code) {
		Call call = CallManager.getInstance().findCallByCallId(sessionId);
		if (call != null) {
			// A failed invite is closed the same way as a call that was hung up.
			call.closed(this);
		}
	}

	@Override
	public void onInviteConnected(long sessionId) {
		Call call = CallManager.getInstance().findCallByCallId(sessionId);
		if (call != null) {
			call.connected(this);
		}
	}

	@Override
	public void onInviteClosed(long sessionId) {
		Call call = CallManager.getInstance().findCallByCallId(sessionId);
		if (call != null) {
			call.closed(this);
		}
	}

	// Messages and presence

	@Override
	public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName,
			String to, String mimeType, String subMimeType, byte[] messageData) {
		// Chat comes as plain text or as a 3GPP SMS PDU: an RP-DATA carrying an SMS-DELIVER whose
		// originating address is the sender. The RP-DATA is answered with an RP-ACK carrying the
		// same message reference (its second octet).
		String text = null;
		// The number starts as the one taken from the SIP From header and may be replaced by the
		// number in the PDU's UDH.
		String number = NumberFormatter.extractNumber(from);
		if ("text".equals(mimeType) && "plain".equals(subMimeType)) {
			// Plain text is decoded with the platform's default charset.
			text = new String(messageData);
		} else if ("application".equals(mimeType) && "vnd.3gpp.sms".equals(subMimeType)) {
			// The bytes become a hex string, because Tpdu.parse and the ack encoder work on hex
			// text.
			String pdu = HexCodec.toHexString(messageData, false);
			try {
				Tpdu tpdu = Tpdu.parse(pdu);
				// Only data messages with a payload yield text and an ack; any other parsed type
				// is dropped and text stays null.
				if (tpdu instanceof DataMessage && tpdu.getHeader().getPayload() != null) {
					DataMessage.IncomingData data =
							(DataMessage.IncomingData) tpdu.getHeader().getPayload();
					text = data.decodeText();
					if (data.getUdh() != null && !TextUtils.isEmpty(data.getUdh().getNumber())) {
						number = data.getUdh().getNumber();
					}
					AckMessage ack = new AckMessage();
					// Offset 2 in the hex string is the second octet: for a PDU that begins 012A,
					// the byte 0x2A is copied into the ack.
					ack.setHeaderFlags((byte) HexCodec.parseHexByte(pdu, 2));
					String ackPdu = ack.encode(new AckMessage.AckPayload());
					// The ack goes back to the sender with the same type and subtype, as bytes
					// decoded from the hex encoding.
					PortSipClient.getInstance().sendDataMessage(from, mimeType + "/" + subMimeType, false,
							HexCodec.fromHexString(ackPdu));
				}
			} catch (SmsPdu.PduFormatException e) {
				// A malformed PDU leaves text null, so the message is neither stored nor notified.
				e.printStackTrace();
			}
		}
		Account account = AccountManager.getDefaultAccount(this);
		// Unreadable input, or no default account, ends here before anything is written.
		if (text == null || account == null) {
			return;
		}
		// The conversation is found or made as ChatFragment does, by the formatted number and the
		// account's local uri; the message is stored unseen.
		ContentResolver resolver = getContentResolver();
		// Formatting with the account's country code yields the remote uri that the conversation
		// query matches on.
		String remoteUri = NumberFormatter.formatNumber(number, account.getCountryCode());
		String name = TextUtils.isEmpty(fromDisplayName) ? number : fromDisplayName;
		Cursor cursor = CursorHelper.query(resolver,
				DatabaseContract.ConversationContract.CONTENT_URI, null,
				"remote_uri=? AND local_uri=?", new String[] { remoteUri, account.getLocalUri() }, null);
		int sessionId;
		// When no conversation matches, a new session row is inserted, and the id parsed from the
		// returned uri becomes the message's session.
		if (CursorHelper.moveToFirst(cursor)) {
			sessionId = cursor.getInt(cursor.getColumnIndex("_id"));
		} else {
			ContentValues values = new ContentValues();
			values.put("local_uri", account.getLocalUri());
			values.put("remote_id", CallLogDao.queryRemoteId(resolver, remoteUri, name));
			sessionId = (int) ContentUris.parseId(resolver.insert(
					DatabaseContract.SessionContract.CONTENT_URI, values));
		}
		CursorHelper.close(cursor);
		Message message = new Message(sessionId, name, text, Message.MessageStatus.SUCCESS, false);
		message.setMimeAndContent("text/plain", text.getBytes());
		resolver.insert(DatabaseContract.MessageContract.CONTENT_URI, message.toContentValues());
		// Every stored incoming message gets its own notification, because Engine uses a new id
		// each time.
		Engine.getInstance(this).showNotification(this, R.drawable.pending_message, name, text);
	}

	@Override
	public void onSendOutOfDialogMessageSuccess(long messageId) {
		// The sent message is stored under the id the engine returned.
		ContentValues values = new ContentValues();
		// The status column holds the enum's ordinal, so reordering MessageStatus would change the
		// meaning of stored rows.
		values.put("mStatus", Message.MessageStatus.SUCCESS.ordinal());
		// Rows are matched by the engine's message id passed as a string argument; if none match,
		// nothing changes.
		getContentResolver().update(DatabaseContract.MessageContract.CONTENT_URI, values,
				"messgeid=?", new String[] { "" + messageId });
	}

	@Override
	public void onSendOutOfDialogMessageFailure(long messageId, String reason, int code) {
		ContentValues values = new ContentValues();
		// Same update as on success, with the Failed ordinal.
		values.put("mStatus", Message.MessageStatus.Failed.ordinal());
		getContentResolver().update(DatabaseContract.MessageContract.CONTENT_URI, values,
				"messgeid=?", new String[] { "" + messageId });
	}

	@Override
	public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from,
			String subject) {
		// Stored pending (subaction 0) and unseen; the engine's id waits under row id + 5000 for
		// SubscribeFragment's accept or reject.
		String name = TextUtils.isEmpty(fromDisplayName)
				? NumberFormatter.extractNumber(from) : fromDisplayName;
		ContentValues values = new ContentValues();
		values.put("subdisname", name);
		values.put("subremote", from);
		values.put("subdesc", subject);
		values.put("subaction", 0);
		// subtime holds wall-clock milliseconds.
		values.put("subtime", System.currentTimeMillis());
		values.put("subseen", 0);
		Uri uri = getContentResolver().insert(
				DatabaseContract.SubscribeTable.CONTENT_URI, values);
		EllaZoBaseActivity.pendingSubscriptions.put(
				ContentUris.parseId(uri) + 5000, subscribeId);
		// There is only one request notification, so with several requests it shows only the
		// latest name.
		SubscribeManager.getInstance(this).showNotification(this, name);
	}

	@Override
	public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
		// The friend's status goes to the StatusUpdates row of the friend's "ellazo_sip" IM entry,
		// where the friends list reads it. Offline comes here with no state text.
		ContentResolver resolver = getContentResolver();
		// Matches IM rows whose address is the SIP from value, whose protocol column (data5) is
		// -1, the custom protocol, and whose custom protocol name (data6) is ellazo_sip.
		Cursor cursor = CursorHelper.query(resolver,
				Data.CONTENT_URI,
				new String[] { Data._ID },
				"mimetype=? AND data1=? AND data5=? AND data6=?",
				new String[] { Im.CONTENT_ITEM_TYPE, from,
						"-1", "ellazo_sip" }, null);
		// A null state text means offline; any non-null text, even an empty one, counts as online.
		boolean online = stateText != null;
		// moveToNext from the starting position visits every match, and one status row is inserted
		// for each matching data row.
		while (CursorHelper.moveToNext(cursor)) {
			ContentValues values = new ContentValues();
			values.put(StatusUpdates.DATA_ID, cursor.getLong(0));
			values.put(StatusUpdates.PRESENCE, online
					? StatusUpdates.AVAILABLE
					: StatusUpdates.OFFLINE);
			values.put(StatusUpdates.STATUS, stateText);
			// Label and icon hold this app's resource ids, not text.
			values.put(StatusUpdates.STATUS_LABEL,
					online ? R.string.status_online : R.string.status_offline);
			values.put(StatusUpdates.STATUS_ICON, online
					? R.drawable.mid_content_status_online_ico : R.drawable.mid_content_status_offline_ico);
			resolver.insert(StatusUpdates.CONTENT_URI, values);
		}
		CursorHelper.close(cursor);
	}

	@Override
	public void onPresenceOffline(String fromDisplayName, String from) {
		// Offline reuses the online path with a null state, which writes OFFLINE and a null
		// status.
		onPresenceOnline(fromDisplayName, from, null);
	}
}
