/*
 * Opens a chat screen in one of two ways: by session id and position, or by number, contact id and
 * nickname. Either way the values travel as intent extras, and onCreate reads them back with the
 * defaults null, 0 and -1. initFragment copies them into a bundle nested under "EXTRA_ARGS" for
 * ChatFragment. Activity results go to that fragment, and a first back-key press is offered to its
 * handleBack before the activity handles it.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sms.telecomniue.R;

import java.util.Map;

public class PortActivityChat extends EllaZoBaseActivity {
	/**
	 * These keys are used for both the intent extras and the fragment argument bundle, so renaming
	 * one changes both.
	 */
	static public String EXTRA_URI = "chat_uri";
	static public String EXTRA_CONTACT_ID = "chat_contactid";
	static public String EXTRA_DEST = "chat_dest";
	static public String EXTRA_SESSION = "chat_session";
	static public String EXTRA_POSITION = "chat_position";

	
	/**
	 * Start ChatActivity (Bysession)
	 * @param context
	 * @param sessionId
	 * @param position
	 */
	static public void startBySession(Context context,int sessionId,long position){
		// With a null context the call quietly does nothing.
		if(context == null){
			return;
		}
		
		Intent intent = new Intent();
		// Only session and position are set, so onCreate reads uri and dest as null and contact id
		// as 0.
		intent.putExtra(EXTRA_SESSION, sessionId);
		intent.putExtra(EXTRA_POSITION,position);
		intent.setClass(context, PortActivityChat.class);
		context.startActivity(intent);
		return;
	}

	/**
	 * Start ChatActivity（ByUri）
	 * @param context context
	 * @param number   String number
	 * @param contactId  int contactId
	 * @param destNick  String destNick
	 */
	static public void startByUri(Context context,String number,int contactId,String destNick){
		if(context == null){
			return;
		}

		Intent intent = new Intent();
		// Only these three are set, so onCreate reads session as 0 and position as -1.
		intent.putExtra(EXTRA_URI, number);	
		intent.putExtra(EXTRA_CONTACT_ID,contactId);
		intent.putExtra(EXTRA_DEST, destNick);
		intent.setClass(context, PortActivityChat.class);
		context.startActivity(intent);
		return;
	}
	
	private String uri = null;
	private String dest = null;
	private int contactId = 0;
	private int session = 0;
	/**
	 * The -1 matches the default used when reading EXTRA_POSITION, so a chat opened by startByUri
	 * keeps -1.
	 */
	private long position = -1;
	
	ChatFragment chatFragment;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Intent intent = getIntent();
		
		uri = intent.getStringExtra(EXTRA_URI);
		contactId = intent.getIntExtra(EXTRA_CONTACT_ID, 0);
		dest = intent.getStringExtra(EXTRA_DEST);
		session = intent.getIntExtra(EXTRA_SESSION, 0);
		position = intent.getLongExtra(EXTRA_POSITION, -1);

		// After a recreation the restored fragment is kept instead of adding a second one.
		chatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		if (chatFragment == null) initFragment();
	}

	void initFragment(){
		Bundle bundleArgument = new Bundle();
		bundleArgument.putString(EXTRA_URI, uri);
		bundleArgument.putInt(EXTRA_CONTACT_ID, contactId);
		bundleArgument.putString(EXTRA_DEST, dest);
		bundleArgument.putInt(EXTRA_SESSION, session);
		bundleArgument.putLong(EXTRA_POSITION,position);
			
		Bundle bundle = new Bundle();
		// The arguments sit one level down under "EXTRA_ARGS", not at the top level of the
		// fragment's arguments.
		bundle.putBundle("EXTRA_ARGS", bundleArgument);
	
		chatFragment = new ChatFragment();
		chatFragment.setArguments(bundle);

		getFragmentManager().beginTransaction()
			.add(R.id.conten_fragment, chatFragment)
			.show(chatFragment)
			.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(chatFragment != null){
			// If no fragment is attached, the result is dropped.
			chatFragment.onActivityResult(requestCode,resultCode,data);
		}	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press is offered to the fragment, not auto-repeats.
		// When handleBack returns true the key is consumed and the activity stays open; every
		// other key falls through to super.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Map<Integer, Fragment> roots = getFragmentCache();
			if ((null != chatFragment) && chatFragment.handleBack(getFragmentManager(), roots, null)) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
