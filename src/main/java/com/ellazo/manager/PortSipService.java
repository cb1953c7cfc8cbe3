package com.ellazo.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityFoward;
import com.ellazo.ui.PortActivityMain;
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

	static final int REGISTER_EXPIRES = 3600;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PortSipClient.getInstance().setEventListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_REGIEST.equals(action)) {
			register();
		} else if (ACTION_UNREGIEST.equals(action)) {
			unregister();
		} else if (ACTION_TOKEN.equals(action)) {
			PreferenceManager.getInstance().setString(this, "pushtoken", intent.getStringExtra("token"));
			if (AccountManager.getInstance().getLoginState() == 1) {
				register();
			}
		}
		return START_NOT_STICKY;
	}

	private void register() {
		Account account = AccountManager.getDefaultAccount(this);
		if (account == null) {
			return;
		}
		PortSipClient client = PortSipClient.getInstance();
		PreferenceManager preferences = PreferenceManager.getInstance();
		int rtpPort = preferences.getInt(this, "foidsafoja",
				getResources().getInteger(R.integer.prefrence_rtpport_default));
		boolean logging = preferences.getBoolean(this, "ncnnc", getResources().getBoolean(R.bool.debug_default));
		int localSipPort = 10000 + new Random().nextInt(50000);
		int result = client.initSdk(this, account.getTransport(), "0.0.0.0", localSipPort, rtpPort,
				account.getServer(), account.getPort(), account.getProxyServer(), account.getPort(),
				CallManager.getMaxCalls(), getString(R.string.app_name), "", logging,
				getFilesDir().getAbsolutePath(), null);
		if (result != 0) {
			onRegisterFailure("initialize", result);
			return;
		}
		client.setEventListener(this);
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
		preferences.saveSipClient(this, client);
		((PortApplication) getApplication()).setCallManager(SessionManager.getInstance(this));
		client.registerServer(REGISTER_EXPIRES, 0);
	}

	private void unregister() {
		SessionManager.getInstance(this).release();
		((PortApplication) getApplication()).setCallManager(null);
		AccountManager.getInstance().setLoginState(0);
	}

	@Override
	public void onRegisterSuccess(String reason, int code) {
		AccountManager.getInstance().setLoginState(1);
		Intent intent = new Intent(this, PortActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onRegisterFailure(String reason, int code) {
		AccountManager.getInstance().setLoginState(2);
		Toast.makeText(this, getString(R.string.h5_register_failed, reason), Toast.LENGTH_LONG).show();
	}

	// Calls (H6)

	@Override
	public void onInviteIncoming(long sessionId, String callerDisplayName, String caller,
			String calleeDisplayName, String callee, boolean existsAudio, boolean existsVideo) {
		// Rings, logs the call (as missed until it connects) and opens the in-call screen. A call
		// the manager refuses is rejected there and stays logged as missed.
		Account account = AccountManager.getDefaultAccount(this);
		if (account == null) {
			PortSipClient.getInstance().rejectCall(sessionId, 480);
			return;
		}
		com.ellazo.util.ReminderTask reminder = null;
		if (account.getForwardMode() == 2) {
			// Forward on no answer: after the delay the ringing call goes to the forward target.
			reminder = new com.ellazo.util.ReminderTask(sessionId, account.getForwardTime(),
					account.getForwardTo(), AccountRegistrar.getInstance(), CallManager.getInstance(), this);
		}
		com.ellazo.util.AlertPlayer.getInstance().init(this);
		String name = android.text.TextUtils.isEmpty(callerDisplayName) ? caller : callerDisplayName;
		long remoteId = com.ellazo.database.CallLogDao.queryRemoteId(getContentResolver(), caller, name);
		try {
			Call call = CallManager.getInstance().createCall(this, SipEngine.getInstance(), reminder, sessionId,
					name, (int) remoteId, caller, account.getDomain(),
					existsVideo ? Call.MEDIA_TYPE_VIDEO : Call.MEDIA_TYPE_AUDIO);
			((PortApplication) getApplication()).sendPendingId(call.getUuid());
		} catch (com.ellazo.error.FormatException | com.ellazo.error.LengthException e) {
			android.util.Log.i("PortSipService", "incoming call refused: " + e);
		}
	}

	@Override
	public void onInviteRinging(long sessionId) {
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

	// Messages and presence (H8)

	@Override
	public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName,
			String to, String mimeType, String subMimeType, byte[] messageData) {
		// Chat comes as plain text or as a 3GPP SMS PDU: an RP-DATA carrying an SMS-DELIVER whose
		// originating address is the sender. The RP-DATA is answered with an RP-ACK carrying the
		// same message reference (its second octet).
		String text = null;
		String number = com.ellazo.util.NumberFormatter.extractNumber(from);
		if ("text".equals(mimeType) && "plain".equals(subMimeType)) {
			text = new String(messageData);
		} else if ("application".equals(mimeType) && "vnd.3gpp.sms".equals(subMimeType)) {
			String pdu = com.ellazo.androidcontacts.HexCodec.toHexString(messageData, false);
			try {
				com.ellazo.sms.Tpdu tpdu = com.ellazo.sms.Tpdu.parse(pdu);
				if (tpdu instanceof com.ellazo.sms.DataMessage && tpdu.getHeader().getPayload() != null) {
					com.ellazo.sms.DataMessage.IncomingData data =
							(com.ellazo.sms.DataMessage.IncomingData) tpdu.getHeader().getPayload();
					text = data.decodeText();
					if (data.getUdh() != null && !android.text.TextUtils.isEmpty(data.getUdh().getNumber())) {
						number = data.getUdh().getNumber();
					}
					com.ellazo.sms.AckMessage ack = new com.ellazo.sms.AckMessage();
					ack.toBitSet((byte) com.ellazo.androidcontacts.HexCodec.parseHexByte(pdu, 2));
					String ackPdu = ack.encode(new com.ellazo.sms.AckMessage.AckPayload());
					PortSipClient.getInstance().sendDataMessage(from, mimeType + "/" + subMimeType, false,
							com.ellazo.androidcontacts.HexCodec.fromHexString(ackPdu));
				}
			} catch (com.ellazo.sms.SmsPdu.PduFormatException e) {
				e.printStackTrace();
			}
		}
		Account account = AccountManager.getDefaultAccount(this);
		if (text == null || account == null) {
			return;
		}
		// The conversation is found or made as ChatFragment does, by the formatted number and the
		// account's local uri; the message is stored unseen.
		android.content.ContentResolver resolver = getContentResolver();
		String remoteUri = com.ellazo.util.NumberFormatter.formatNumber(number, account.getCountryCode());
		String name = android.text.TextUtils.isEmpty(fromDisplayName) ? number : fromDisplayName;
		android.database.Cursor cursor = CursorHelper.query(resolver,
				com.ellazo.database.DatabaseContract.ConversationContract.CONTENT_URI, null,
				"remote_uri=? AND local_uri=?", new String[] { remoteUri, account.getLocalUri() }, null);
		int sessionId;
		if (CursorHelper.moveToFirst(cursor)) {
			sessionId = cursor.getInt(cursor.getColumnIndex("_id"));
		} else {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("local_uri", account.getLocalUri());
			values.put("remote_id", com.ellazo.database.CallLogDao.queryRemoteId(resolver, remoteUri, name));
			sessionId = (int) android.content.ContentUris.parseId(resolver.insert(
					com.ellazo.database.DatabaseContract.SessionContract.CONTENT_URI, values));
		}
		CursorHelper.close(cursor);
		Message message = new Message(sessionId, name, text, Message.MessageStatus.SUCCESS, false);
		message.setMimeAndContent("text/plain", text.getBytes());
		resolver.insert(com.ellazo.database.DatabaseContract.MessageContract.CONTENT_URI, message.toContentValues());
		Engine.getInstance(this).showNotification(this, R.drawable.pending_message, name, text);
	}

	@Override
	public void onSendOutOfDialogMessageSuccess(long messageId) {
		// The sent message is stored under the id the engine returned.
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("mStatus", Message.MessageStatus.SUCCESS.ordinal());
		getContentResolver().update(com.ellazo.database.DatabaseContract.MessageContract.CONTENT_URI, values,
				"messgeid=?", new String[] { "" + messageId });
	}

	@Override
	public void onSendOutOfDialogMessageFailure(long messageId, String reason, int code) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("mStatus", Message.MessageStatus.Failed.ordinal());
		getContentResolver().update(com.ellazo.database.DatabaseContract.MessageContract.CONTENT_URI, values,
				"messgeid=?", new String[] { "" + messageId });
	}

	@Override
	public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from,
			String subject) {
		// Stored pending (subaction 0) and unseen; the engine's id waits under row id + 5000 for
		// SubscribeFragment's accept or reject.
		String name = android.text.TextUtils.isEmpty(fromDisplayName)
				? com.ellazo.util.NumberFormatter.extractNumber(from) : fromDisplayName;
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("subdisname", name);
		values.put("subremote", from);
		values.put("subdesc", subject);
		values.put("subaction", 0);
		values.put("subtime", System.currentTimeMillis());
		values.put("subseen", 0);
		android.net.Uri uri = getContentResolver().insert(
				com.ellazo.database.DatabaseContract.SubscribeTable.CONTENT_URI, values);
		com.ellazo.ui.EllaZoBaseActivity.pendingSubscriptions.put(
				android.content.ContentUris.parseId(uri) + 5000, subscribeId);
		SubscribeManager.getInstance(this).showNotification(this, name);
	}

	@Override
	public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
		// The friend's status goes to the StatusUpdates row of the friend's "ellazo_sip" IM entry,
		// where the friends list reads it. Offline comes here with no state text.
		android.content.ContentResolver resolver = getContentResolver();
		android.database.Cursor cursor = CursorHelper.query(resolver,
				android.provider.ContactsContract.Data.CONTENT_URI,
				new String[] { android.provider.ContactsContract.Data._ID },
				"mimetype=? AND data1=? AND data5=? AND data6=?",
				new String[] { android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, from,
						"-1", "ellazo_sip" }, null);
		boolean online = stateText != null;
		while (CursorHelper.moveToNext(cursor)) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put(android.provider.ContactsContract.StatusUpdates.DATA_ID, cursor.getLong(0));
			values.put(android.provider.ContactsContract.StatusUpdates.PRESENCE, online
					? android.provider.ContactsContract.StatusUpdates.AVAILABLE
					: android.provider.ContactsContract.StatusUpdates.OFFLINE);
			values.put(android.provider.ContactsContract.StatusUpdates.STATUS, stateText);
			values.put(android.provider.ContactsContract.StatusUpdates.STATUS_LABEL,
					online ? R.string.status_online : R.string.status_offline);
			values.put(android.provider.ContactsContract.StatusUpdates.STATUS_ICON, online
					? R.drawable.mid_content_status_online_ico : R.drawable.mid_content_status_offline_ico);
			resolver.insert(android.provider.ContactsContract.StatusUpdates.CONTENT_URI, values);
		}
		CursorHelper.close(cursor);
	}

	@Override
	public void onPresenceOffline(String fromDisplayName, String from) {
		onPresenceOnline(fromDisplayName, from, null);
	}
}
