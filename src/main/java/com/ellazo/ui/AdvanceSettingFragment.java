/*
 * Shows and edits the advanced settings screen, and saves each change to baseActivity.preferences.
 * Each toggle, list choice, ringtone and the rtp port field is read under its own key when the
 * view is created, and written back under the same key when the user changes it. onCreateView
 * first captures the system default ringtone and notification URIs. onViewCreated then runs
 * setupViews, which fills the controls from stored values, falls back to resource defaults, and
 * registers this fragment as their listener. List and ringtone choices go out through onClick with
 * the row's view ID as request code and come back through onActivityResult, while toggles save in
 * onCheckedChanged and the port saves on focus loss.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.manager.AppPermissions;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.PortSipClient;
import com.ellazo.util.IntParser;
import com.ellazo.view.CursorEndEditTextView;
import com.sms.telecomniue.R;

import java.util.Map;

/**
 * Acts as the single click, focus and checked-change listener for the whole screen; each callback
 * switches on the view ID to find the preference key to read or write.
 */
public class AdvanceSettingFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * System default ringtone URI, read in onCreateView and used only as the fallback when no call
	 * ring is stored; it stays null if reading it throws SecurityException.
	 */
	Uri callRingUri;
	/**
	 * Default notification sound URI, captured the same way as callRingUri and used as the
	 * fallback for the IM ring setting.
	 */
	Uri imRingUri;

	/**
	 * Must run after onCreateView, because the ring fallbacks read callRingUri and imRingUri. It
	 * must also run after the view is attached, because the later steps look controls up through
	 * getView() rather than fragmentView.
	 */
	private void setupViews(View fragmentView) {
		// These seven rows open a picker in onClick, and their results come back in
		// onActivityResult under the same IDs used as request codes.
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_video_fps).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_srtp).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_video_resolution).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_imring).setOnClickListener(this);
		fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_callring).setOnClickListener(this);

		
		// The port is stored as an int and shown as text with the cursor placed at the end; it is
		// written back only when the field loses focus, in onFocusChange.
		int rtpport = baseActivity.preferences.getInt(getActivity(), "foidsafoja", getResources().getInteger(R.integer.prefrence_rtpport_default));
		CursorEndEditTextView mRtp = (CursorEndEditTextView) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_rtp);
		mRtp.setOnFocusChangeListener(this);
		mRtp.setTextCursorEnd(rtpport + "");

		//media setting
		ToggleButton mAEC = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_aec_switch);
		// Unlike the other toggles, this listener is attached before setChecked. If the stored
		// value differs from the layout's initial state, onCheckedChanged fires once and writes
		// that same value back under its key.
		mAEC.setOnCheckedChangeListener(this);
		boolean checked = baseActivity.preferences.getBoolean(getActivity(), "nvweqiw", getResources().getBoolean(R.bool.prefrence_aec_default));
		mAEC.setChecked(checked);
		
		ToggleButton mCNG = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_cng_switch);
		// Each toggle from here on follows one pattern: read the stored boolean with a resource
		// default, set it, then attach the listener, so the initial set does not trigger a save.
		checked = baseActivity.preferences.getBoolean(getActivity(), "afssafdf", getResources().getBoolean(R.bool.prefrence_cng_default));
		mCNG.setChecked(checked);
		mCNG.setOnCheckedChangeListener(this);
		
		ToggleButton mNR = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_nr_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "43vv43ew", getResources().getBoolean(R.bool.prefrence_nr_default));
		mNR.setChecked(checked);
		mNR.setOnCheckedChangeListener(this);
		
		ToggleButton mVAD = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_vad_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "fewfaf", getResources().getBoolean(R.bool.prefrence_vad_default));
		mVAD.setChecked(checked);
		mVAD.setOnCheckedChangeListener(this);
		
		ToggleButton mAGC = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_agc_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "sdgdsgs", getResources().getBoolean(R.bool.prefrence_agc_default));
		mAGC.setChecked(checked);
		mAGC.setOnCheckedChangeListener(this);
		

		ToggleButton mDB = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "li8kkiu", getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default));
		mDB.setChecked(checked);
		mDB.setOnCheckedChangeListener(this);

		ToggleButton mVideoNack = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_video_nack_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "kuikfy", getResources().getBoolean(R.bool.prefrence_video_nack_default));
		mVideoNack.setChecked(checked);
		mVideoNack.setOnCheckedChangeListener(this);

		//signal
		ToggleButton mPrack = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "treytry", getResources().getBoolean(R.bool.prefrence_prack_default));
		mPrack.setChecked(checked);
		mPrack.setOnCheckedChangeListener(this);

		ToggleButton mEarlyMedia = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "dsfhfa", getResources().getBoolean(R.bool.prefrence_earlymedia_default));
		mEarlyMedia.setChecked(checked);
		mEarlyMedia.setOnCheckedChangeListener(this);

		ToggleButton mPST = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_sessiontime_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "fdhfdgh", getResources().getBoolean(R.bool.prefrence_pst_default));
		mPST.setChecked(checked);
		mPST.setOnCheckedChangeListener(this);

		ToggleButton mIMS = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_ims_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "hfdghfd", getResources().getBoolean(R.bool.prefrence_ims_default));
		mIMS.setChecked(checked);
		mIMS.setOnCheckedChangeListener(this);

		//record

		ToggleButton mAutoRec = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "ytryrey", getResources().getBoolean(R.bool.prefrence_record_default));
		mAutoRec.setChecked(checked);
		mAutoRec.setOnCheckedChangeListener(this);


		ToggleButton mRingToggleButton = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_ring_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "sdgdsg", getResources().getBoolean(R.bool.prefrence_ring_default));
		mRingToggleButton.setChecked(checked);
		mRingToggleButton.setOnCheckedChangeListener(this);

		ToggleButton mVibrateToggleButton = (ToggleButton) fragmentView.findViewById(R.id.activity_main_fragment_setting_advance_vibrate_switch);
		checked = baseActivity.preferences.getBoolean(getActivity(), "sgfdty", getResources().getBoolean(R.bool.prefrence_vibrate_default));
		mVibrateToggleButton.setChecked(checked);
		mVibrateToggleButton.setOnCheckedChangeListener(this);

		ToggleButton mNativeDialer = (ToggleButton) fragmentView.findViewById(R.id.fragment_setting_advance_dialer_intergrate_switch);
		boolean enabled = baseActivity.preferences.getBoolean(getActivity(), "ruoewr", getResources().getBoolean(R.bool.prefrence_native_dialer));
		// This initial setChecked does not run onCheckedChanged, so the default-account switch
		// gets its enabled state here.
		mNativeDialer.setChecked(enabled);
		fragmentView.findViewById(R.id.fragment_setting_advance_default_account_switch).setEnabled(enabled);
		mNativeDialer.setOnCheckedChangeListener(this);

		// This is the same view whose enabled state was set just above; whether it is checked is a
		// separate preference with its own key.
		ToggleButton mNativeDialerActivity = (ToggleButton) fragmentView.findViewById(R.id.fragment_setting_advance_default_account_switch);
		enabled = baseActivity.preferences.getBoolean(getActivity(), "fsdoif", getResources().getBoolean(R.bool.prefrence_native_dialer_activity));
		mNativeDialerActivity.setChecked(enabled);
		mNativeDialerActivity.setOnCheckedChangeListener(this);


		//read profile
		int result = baseActivity.preferences.getInt(getActivity(), "h5h4h", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
		// Each list setting stores an index into its string array, and the label shows that entry;
		// for example, a stored 2 shows the third string of dtmf_type. onClick sends the same
		// index as SELECT_ID, so the array order must stay stable.
		TextView valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value);
		valueText.setText(getResources().getStringArray(R.array.dtmf_type)[result]);

		result = baseActivity.preferences.getInt(getActivity(), "fsdafdsaf", getResources().getInteger(R.integer.prefrence_video_fps_default));
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value);
		valueText.setText(getResources().getStringArray(R.array.videofps_type)[result]);

		result = baseActivity.preferences.getInt(getActivity(), "fdsfaf", getResources().getInteger(R.integer.prefrence_video_bitrate_default));
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value);
		valueText.setText(getResources().getStringArray(R.array.videobits_type)[result]);

		result = baseActivity.preferences.getInt(getActivity(), "tyuru", getResources().getInteger(R.integer.prefrence_srtp_default));
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value);
		valueText.setText(getResources().getStringArray(R.array.srtp_type)[result]);

		//read res
		result = baseActivity.preferences.getInt(getActivity(), "eurowquroqw", getResources().getInteger(R.integer.prefrence_video_resolution_default));
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value);
		valueText.setText(getResources().getStringArray(R.array.videoresolution_type)[result]);

		// With no stored ring, the system default captured in onCreateView is used. If that is
		// null too, the string is empty, Uri.parse gives a URI with no scheme, and getDisplayName
		// returns an empty label.
		String ring = baseActivity.preferences.getString(getActivity(), "retewt", callRingUri==null || callRingUri == null ? "" : callRingUri.toString());
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value);
		valueText.setText(getDisplayName(Uri.parse(ring)));


		ring = baseActivity.preferences.getString(getActivity(), "gfdsg", imRingUri == null ? "" : imRingUri.toString());
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_value);
		valueText.setText(getDisplayName(Uri.parse(ring)));
		//read location
		String path = getString(R.string.prefrence_record_filepath_default);
		// The default location is the app-specific external files directory with the subfolder
		// named by the resource string; a stored path, when present, is shown instead.
		String defaultPath = this.baseActivity.getApplicationContext().getExternalFilesDir(path).getAbsolutePath();
		String rec = baseActivity.preferences.getString(getActivity(), "dfghdfh", defaultPath);
		// Tapping this row only opens the records screen from onClick; nothing here edits or saves
		// the path.
		getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory).setOnClickListener(this);
		valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory_value);
		valueText.setText(rec);
	}

	String getDisplayName(Uri uri) {
		
		String result = "";
		if (uri != null) {
			if ("file".equals(uri.getScheme())) {
				String path = uri.getPath();
				result = path.substring(uri.getPath().lastIndexOf("/") + 1, path.length());
			}
			if ("content".equals(uri.getScheme())) {
				// CursorHelper wraps the query, the first-row move and the close; the close runs
				// whether or not a row was found.
				Cursor returnCursor = CursorHelper.query(getActivity().getContentResolver(), uri, null, null, null, null);
				if (CursorHelper.moveToFirst(returnCursor)) {
					int nameIndex = returnCursor.getColumnIndex("title");
					// getColumnIndex returns -1 when the provider has no title column, so the
					// label stays empty rather than failing.
					if (nameIndex > -1) {
						result = returnCursor.getString(nameIndex);
					}
				}

				CursorHelper.close(returnCursor);
			}
		}

		return result;
	}

	/**
	 * Always removes this fragment. It returns false, leaving back handling to the caller, when no
	 * target fragment or next key is recorded. Otherwise it navigates to the target with targetId.
	 */
	@Override
	public boolean handleBack(FragmentManager fragmentManager, Map<Integer, Fragment> fragments, Bundle fragmentBackStack) {
		// removeSelf, fragmentKey, targetKey and targetId are inherited from BaseFragment; when
		// removeSelf is set, the map no longer holds this fragment under fragmentKey after going
		// back.
		if (removeSelf) {
			fragments.remove(fragmentKey);
		}

		fragmentManager.beginTransaction().remove(this).commit();

		BaseFragment targetFragment = (BaseFragment) fragments.get(targetKey);
		// -1 marks an unset key or id; a key that is set but has no fragment in the map also takes
		// the false path.
		if (targetKey == -1 || targetFragment == null || targetId == -1) {
			return false;
		}
		switchToFragment(getActivity(), fragmentManager, fragments, targetId, targetFragment);

		return true;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri uri;
		switch (reqCode) {
			case R.id.activity_main_fragment_setting_advance_dtmf_type:
				// The selector returns the chosen index in SELECT_ID. It is shown and saved under
				// the same key that setupViews and onClick read, so a change to any key has to be
				// made in all three places.
				int result = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
				TextView valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value);
				valueText.setText(getResources().getStringArray(R.array.dtmf_type)[result]);
				baseActivity.preferences.setInt(getActivity(), "h5h4h", result);
				break;
			case R.id.activity_main_fragment_setting_advance_video_fps:
				result = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_fps_default));
				valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value);
				valueText.setText(getResources().getStringArray(R.array.videofps_type)[result]);
				baseActivity.preferences.setInt(getActivity(), "fsdafdsaf", result);
				break;
			case R.id.activity_main_fragment_setting_advance_video_bitrate:
				result = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_bitrate_default));
				valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value);
				valueText.setText(getResources().getStringArray(R.array.videobits_type)[result]);
				baseActivity.preferences.setInt(getActivity(), "fdsfaf", result);
				break;
			case R.id.activity_main_fragment_setting_advance_srtp:
				result = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_srtp_default));
				valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value);
				valueText.setText(getResources().getStringArray(R.array.srtp_type)[result]);
				baseActivity.preferences.setInt(getActivity(), "tyuru", result);
				break;
			case R.id.activity_main_fragment_setting_advance_video_resolution:
				result = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_resolution_default));
				valueText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value);
				valueText.setText(getResources().getStringArray(R.array.videoresolution_type)[result]);
				baseActivity.preferences.setInt(getActivity(), "eurowquroqw", result);
				break;
			case R.id.activity_main_fragment_setting_advance_callring:
				try {
					// If the picker returns no URI, uri.toString() throws, the catch only prints
					// the stack trace, and the stored ring and its label stay as they were.
					uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					String uriString = uri.toString();
					baseActivity.preferences.setString(getActivity(), "retewt", uriString);
					TextView ring = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value);
					ring.setText(getDisplayName(uri));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.activity_main_fragment_setting_advance_imring:
				try {
					// Same flow as the call ring, but saved under the IM ring key and shown in the
					// IM ring label.
					uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					String uriString = uri.toString();
					baseActivity.preferences.setString(getActivity(), "gfdsg", uriString);
					TextView ring = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_value);
					ring.setText(getDisplayName(uri));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
		}


	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.activity_main_fragment_setting_advance_aec_switch:
				baseActivity.preferences.setBoolean(getActivity(), "nvweqiw", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_cng_switch:
				baseActivity.preferences.setBoolean(getActivity(), "afssafdf", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_nr_switch:
				baseActivity.preferences.setBoolean(getActivity(), "43vv43ew", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_vad_switch:
				baseActivity.preferences.setBoolean(getActivity(), "fewfaf", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_agc_switch:
				baseActivity.preferences.setBoolean(getActivity(), "sdgdsgs", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_ims_switch:
				baseActivity.preferences.setBoolean(getActivity(), "hfdghfd", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch:
				baseActivity.preferences.setBoolean(getActivity(), "li8kkiu", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_video_nack_switch:
				baseActivity.preferences.setBoolean(getActivity(), "kuikfy", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_earlymedia_switch:
				baseActivity.preferences.setBoolean(getActivity(), "dsfhfa", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_prack_switch:
				baseActivity.preferences.setBoolean(getActivity(), "treytry", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_sessiontime_switch:
				baseActivity.preferences.setBoolean(getActivity(), "fdhfdgh", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_autorec_switch:
				baseActivity.preferences.setBoolean(getActivity(), "ytryrey", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_ring_switch:
				baseActivity.preferences.setBoolean(getActivity(), "sdgdsg", isChecked);
				break;
			case R.id.activity_main_fragment_setting_advance_vibrate_switch:
				baseActivity.preferences.setBoolean(getActivity(), "sgfdty", isChecked);
				break;
			case R.id.fragment_setting_advance_dialer_intergrate_switch:
				baseActivity.preferences.setBoolean(getActivity(), "ruoewr", isChecked);
				// The preference is saved before any permission request, so it stays on even if
				// phone permissions are then denied, and the default-account switch is enabled
				// either way.
				if (isChecked) {
					if (!AppPermissions.hasPhonePermissions(baseActivity)) {
						AppPermissions.requestPhonePermissions(baseActivity);
					}
					getView().findViewById(R.id.fragment_setting_advance_default_account_switch).setEnabled(true);
				} else {
					// Turning integration off disables the default-account switch but leaves its
					// stored value untouched, so it comes back unchanged when re-enabled.
					getView().findViewById(R.id.fragment_setting_advance_default_account_switch).setEnabled(false);
				}
				break;
			case R.id.fragment_setting_advance_default_account_switch: {
				baseActivity.preferences.setBoolean(getActivity(), "fsdoif", isChecked);
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(baseActivity, PortActivityPrefrenceSelector.class);
		String currentValue;
		switch (v.getId()) {
			case R.id.activity_main_fragment_setting_advance_dtmf_type:
				String[] datas = getResources().getStringArray(R.array.dtmf_type);
				// The current index is sent so the selector can show it as chosen; the answer
				// comes back in onActivityResult under this same request code.
				int select = baseActivity.preferences.getInt(getActivity(), "h5h4h", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
				intent.putExtra("CONTENT_DATA", datas);
				intent.putExtra("SELECT_ID", select);
				intent.putExtra("SELECT_TITLE", getString(R.string.dtmf_select_title));
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_dtmf_type);
				break;
			case R.id.activity_main_fragment_setting_advance_video_fps:
				datas = getResources().getStringArray(R.array.videofps_type);
				select = baseActivity.preferences.getInt(getActivity(), "fsdafdsaf", getResources().getInteger(R.integer.prefrence_video_fps_default));
				intent.putExtra("CONTENT_DATA", datas);
				intent.putExtra("SELECT_ID", select);
				intent.putExtra("SELECT_TITLE", getString(R.string.fps_select_title));
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_video_fps);
				break;
			case R.id.activity_main_fragment_setting_advance_video_bitrate:
				datas = getResources().getStringArray(R.array.videobits_type);
				select = baseActivity.preferences.getInt(getActivity(), "fdsfaf", getResources().getInteger(R.integer.prefrence_video_bitrate_default));
				intent.putExtra("CONTENT_DATA", datas);
				intent.putExtra("SELECT_ID", select);
				intent.putExtra("SELECT_TITLE", getString(R.string.vbr_select_title));
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_video_bitrate);
				break;
			case R.id.activity_main_fragment_setting_advance_srtp:
				datas = getResources().getStringArray(R.array.srtp_type);
				select = baseActivity.preferences.getInt(getActivity(), "tyuru", getResources().getInteger(R.integer.prefrence_srtp_default));
				intent.putExtra("CONTENT_DATA", datas);
				intent.putExtra("SELECT_ID", select);
				intent.putExtra("SELECT_TITLE", getString(R.string.srtp_select_title));
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_srtp);
				break;
			case R.id.activity_main_fragment_setting_advance_video_resolution:
				datas = getResources().getStringArray(R.array.videoresolution_type);
				select = baseActivity.preferences.getInt(getActivity(), "eurowquroqw", getResources().getInteger(R.integer.prefrence_video_resolution_default));
				intent.putExtra("CONTENT_DATA", datas);
				intent.putExtra("SELECT_ID", select);
				intent.putExtra("SELECT_TITLE", getString(R.string.vr_select_title));
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_video_resolution);
				break;
			case R.id.activity_main_fragment_setting_advance_callring:
				intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// TYPE_RINGTONE limits the picker to ringtones, while the IM ring below asks for
				// TYPE_NOTIFICATION sounds.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.label_call_ring));
				currentValue = baseActivity.preferences.getString(getActivity(), "retewt", callRingUri==null ? "" : callRingUri.toString());
				// The existing-URI extra is added only for a non-empty value. With no stored ring
				// and no readable system default, the picker opens with nothing marked as current.
				if (!TextUtils.isEmpty(currentValue)) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentValue));
				}
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_callring);
				break;
			case R.id.activity_main_fragment_setting_advance_imring:
				intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.label_im_ring));
				currentValue = baseActivity.preferences.getString(getActivity(), "gfdsg", imRingUri == null ? "" : imRingUri.toString());
				if (!TextUtils.isEmpty(currentValue)) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentValue));
				}
				startActivityForResult(intent, R.id.activity_main_fragment_setting_advance_imring);
				break;
			case R.id.activity_main_fragment_setting_advance_recdirectory:
				// Plain startActivity: the records screen returns nothing, so onActivityResult has
				// no case for this row.
				intent = new Intent(getActivity(), PortActivityRecords.class);
				startActivity(intent);
				break;

		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item already in the menu passed in, so this screen shows no options items
		// of its own.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The system defaults are read before inflating, so setupViews, which runs later from
		// onViewCreated, can use them as fallbacks.
		super.onCreateView(inflater, container, savedInstanceState);
		try {
			callRingUri = RingtoneManager.getActualDefaultRingtoneUri(baseActivity, RingtoneManager.TYPE_RINGTONE);
			imRingUri = RingtoneManager.getActualDefaultRingtoneUri(baseActivity, RingtoneManager.TYPE_NOTIFICATION);
		} catch (SecurityException se) {
			// default ringtones stay unset when they may not be read
		}
		return inflater.inflate(R.layout.activity_main_setting_fragment_advance, null);
	}

	@Override
	public void onDestroyView() {
		// Persists the shared client from PortSipClient.getInstance() through
		// preferences.saveSipClient each time the view is torn down, before the superclass runs.
		baseActivity.preferences.saveSipClient(getActivity(), PortSipClient.getInstance());
		super.onDestroyView();
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Saves the port only when its field loses focus, so text still being typed is not stored.
		// IntParser gets the resource default as its fallback; input "5000" saves 5000.
		if (v.getId() == R.id.activity_main_fragment_setting_advance_rtp && !hasFocus) {
			String input = ((EditText) v).getText().toString();
			int select = IntParser.parseInt(input, getResources().getInteger(R.integer.prefrence_rtpport_default));
			baseActivity.preferences.setInt(getActivity(), "foidsafoja", select);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// setupViews runs here because the view now exists and onCreateView has already set the
		// ring fallbacks; the inherited setupToolbar then gets the preference title.
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
		setupToolbar(view, getString(R.string.title_preference), true);
	}
}
