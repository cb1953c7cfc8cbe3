/*
 * Binds one Call to the in-call views and redraws them through updateView whenever the call
 * notifies this activity as its observer. The static shown set links the open in-call screens: a
 * screen whose call ends opens a screen for another live call only when none is open for it. Video
 * renderers are handed to the engine in onResume and taken back in onPause, except when the mini
 * view has just taken over. The transfer dialog uses this activity as its click listener, so its
 * buttons and the contact picker result are handled by onClick and onActivityResult.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellazo.adapter.AudioDeviceAdapter;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.AppPermissions;
import com.ellazo.manager.AudioManager2;
import com.ellazo.manager.Call;
import com.ellazo.ui2.DialogUtils;
import com.ellazo.view.MiniInCallView;
import com.ellazo.view.TextViewClock;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine.AudioDevice;
import com.sms.telecomniue.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;

/**
 * The in-call screen of one call (extra "ID" = the call's uuid; without it the first call):
 * remote party, state and call time; answer, hang up or reject, hold/resume, DTMF keys, audio
 * route and transfer. Leaving it with back shows the floating mini view, which returns here
 * (without the overlay permission back asks for it and the screen stays). A video call's screen
 * shows its remote and local video.
 */
public class PortIncallActivity extends EllaZoBaseActivity implements View.OnClickListener, Observer {
	/**
	 * Request codes for the contact picker and the overlay permission; only the picker's code is
	 * checked in onActivityResult.
	 */
	final int selectRequest = 6431;
	final int overlayRequest = 6432;
	/** Uuids of the calls whose screen is open. */
	static final Set<String> shown = new HashSet<>();
	Call call;
	Dialog transferDialog;
	PortSIPVideoRenderer remoteRender;
	PortSIPVideoRenderer localRender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra("ID");
		// An unknown uuid or a missing extra falls back to the first call in the list.
		call = uuid != null ? callManager.findCallByUuid(uuid) : null;
		if (call == null && callManager.getCallCount() > 0) {
			call = callManager.getCalls().getItems().get(0);
		}
		// Nothing is set up for a missing or ended call, so the rest of the class assumes call is
		// not null once past here.
		if (call == null || call.getState() == Call.CallState.TERMINATED) {
			finish();
			return;
		}
		// Added only after the checks above and removed in onDestroy, so the set holds the calls
		// whose screen is really open.
		shown.add(call.getUuid());
		setContentView(R.layout.activity_incall);
		((TextView) findViewById(R.id.incall_name)).setText(call.getDisplayName());
		((TextView) findViewById(R.id.incall_remote)).setText(call.getRemoteUri());
		for (int id : new int[]{R.id.incall_answer, R.id.incall_hangup, R.id.incall_hold,
				R.id.incall_audio_route, R.id.incall_transfer}) {
			findViewById(id).setOnClickListener(this);
		}
		ViewGroup keys = (ViewGroup) findViewById(R.id.incall_dtmf);
		for (int i = 0; i < keys.getChildCount(); i++) {
			// Every child of the DTMF pad shares one listener, which sends the first character of
			// the key's text.
			keys.getChildAt(i).setOnClickListener(dtmfListener);
		}
		if (call.isVideoCall()) {
			findViewById(R.id.incall_video).setVisibility(View.VISIBLE);
			remoteRender = (PortSIPVideoRenderer) findViewById(R.id.incall_remote_render);
			localRender = (PortSIPVideoRenderer) findViewById(R.id.incall_local_render);
		}
		// Paired with deleteObserver in onDestroy.
		call.addObserver(this);
		updateView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The floating mini view goes away whenever the full screen comes to the front.
		MiniInCallView.hide();
		// A video call's renderers go to the engine while the screen shows, as MiniInCallView's do.
		if (remoteRender != null) {
			callManager.setVideoRenderer(call.getCallId(), remoteRender);
			presenceNotifier.setLocalVideoWindow(localRender);
			presenceNotifier.displayLocalVideo(true);
		}
	}

	@Override
	protected void onPause() {
		// Taken back when the screen goes, unless the mini view has just taken the video over.
		if (remoteRender != null && !MiniInCallView.isShowing) {
			callManager.setVideoRenderer(call.getCallId(), null);
			presenceNotifier.displayLocalVideo(false);
			presenceNotifier.setLocalVideoWindow(null);
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Without overlay permission the mini view cannot be shown, so back requests the
		// permission and the screen stays.
		if (!AppPermissions.hasOverlayPermission(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
			AppPermissions.requestOverlayPermission(this, overlayRequest);
			return;
		}
		// The call is made active before the mini view shows, and then the activity closes.
		callManager.setActiveCall(call);
		MiniInCallView.show(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (call != null) {
			call.deleteObserver(this);
			shown.remove(call.getUuid());
		}
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observers may be notified off the main thread, so the redraw is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	void updateView() {
		// The first other call that is still live and has no open screen gets one; then this
		// screen finishes.
		if (call.getState() == Call.CallState.TERMINATING || call.getState() == Call.CallState.TERMINATED) {
			// Another call still up gets its screen as this one closes, unless its screen is open
			// (once: updates go on until onDestroy).
			for (Call other : callManager.getCalls().getItems()) {
				if (!isFinishing() && other != call && !shown.contains(other.getUuid())
						&& other.getState() != Call.CallState.TERMINATING
						&& other.getState() != Call.CallState.TERMINATED) {
					startActivity(new Intent(this, PortIncallActivity.class).putExtra("ID", other.getUuid()));
					break;
				}
			}
			finish();
			return;
		}
		String[] states = getResources().getStringArray(R.array.call_states);
		((TextView) findViewById(R.id.incall_state)).setText(call.isActive() ? states[call.getState().ordinal()]
				: getString(R.string.call_held));
		// Answer shows only for an incoming call; the controls, DTMF pad and timer show only once
		// the call is connected.
		findViewById(R.id.incall_answer).setVisibility(call.getState() == Call.CallState.INCOMING ? View.VISIBLE : View.GONE);
		int inCall = call.isConnected() ? View.VISIBLE : View.GONE;
		findViewById(R.id.incall_controls).setVisibility(inCall);
		findViewById(R.id.incall_dtmf).setVisibility(inCall);
		((Button) findViewById(R.id.incall_hold)).setText(call.isActive() ? R.string.incall_hold : R.string.incall_resume);
		AudioDeviceAdapter.setDeviceIcon((ImageButton) findViewById(R.id.incall_audio_route),
				AudioManager2.getInstance().getAudioDevice(), true);
		TextViewClock timer = (TextViewClock) findViewById(R.id.incall_timer);
		timer.setVisibility(inCall);
		// The clock is set once, while its text is still empty, and later updates leave it
		// running.
		if (call.isConnected() && timer.getText().length() == 0) {
			// The elapsed time read in GMT, so the calendar's fields are the duration itself.
			Calendar elapsed = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
			// For example, a call connected 65 seconds ago gives 65000 ms, which in a GMT calendar
			// reads 00:01:05.
			elapsed.setTimeInMillis(System.currentTimeMillis() - call.getConnectTime());
			timer.setCurrentTime(elapsed);
		}
	}

	final View.OnClickListener dtmfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The DTMF method and back-tone setting come from the preferences under the keys h5h4h
			// and li8kkiu, with resource defaults.
			int method = preferences.getInt(PortIncallActivity.this, "h5h4h",
					getResources().getInteger(R.integer.prefrence_dtmf_type_default));
			boolean tone = preferences.getBoolean(PortIncallActivity.this, "li8kkiu",
					getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default));
			callManager.sendDtmf(method, ((TextView) v).getText().charAt(0), tone);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.incall_answer:
				// Other calls are held before answering, and again before resuming below, so only
				// this call is active.
				callManager.holdOtherCalls(call);
				call.answer();
				break;
			case R.id.incall_hangup:
				call.hangup(this);
				break;
			case R.id.incall_hold:
				if (call.isActive()) {
					call.hold();
				} else {
					callManager.holdOtherCalls(call);
					call.resume();
				}
				break;
			case R.id.incall_audio_route: {
				// The chosen route is applied and updateView redraws the route button's icon.
				final List<AudioDevice> devices = AudioDeviceAdapter.toDeviceList(AudioManager2.getInstance().getAudioDevices());
				new AlertDialog.Builder(this).setAdapter(new AudioDeviceAdapter(this, devices),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AudioManager2.getInstance().setAudioDevice(devices.get(which));
								updateView();
							}
						}).show();
				break;
			}
			case R.id.incall_transfer:
				// The dialog takes this activity as its click listener, which is how
				// transfer_dest_selector, transfer_ok and transfer_cancel reach the cases below.
				transferDialog = DialogUtils.showTransferDialog(this, this);
				break;
			case R.id.transfer_dest_selector:
				startActivityForResult(new Intent(this, PortActivityPhoneNumberSelect.class), selectRequest);
				break;
			case R.id.transfer_ok: {
				String target = ((EditText) transferDialog.findViewById(R.id.transfer_dest)).getText().toString().trim();
				Account account = AccountManager.getDefaultAccount(this);
				// An empty target or no default account leaves the dialog open and transfers
				// nothing.
				if (target.length() > 0 && account != null) {
					call.transfer(target, account.getDomain());
					transferDialog.dismiss();
				}
				break;
			}
			case R.id.transfer_cancel:
				transferDialog.dismiss();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked number, returned in the extra "number", fills the transfer target, provided
		// the dialog was created.
		if (requestCode == selectRequest && resultCode == Activity.RESULT_OK && transferDialog != null) {
			((EditText) transferDialog.findViewById(R.id.transfer_dest)).setText(data.getStringExtra("number"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
