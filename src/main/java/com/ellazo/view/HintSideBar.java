/*
 * Combines a ContactSideBar and a hint TextView inflated from a layout. It registers itself as the
 * bar's listener, shows the touched letter in the hint, hides the hint on release, and forwards
 * both events to an optional outer listener.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sms.telecomniue.R;

public class HintSideBar extends RelativeLayout implements ContactSideBar.TouchLetterListener {

	private TextView hintText;
	private ContactSideBar.TouchLetterListener listener;

	public HintSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this as root attaches the layout's views here, so bindViews can find them
		// by id.
		LayoutInflater.from(context).inflate(R.layout.view_contact_sidebar, this);
		bindViews();
	}

	private void bindViews() {
		ContactSideBar contactSideBar = (ContactSideBar) findViewById(R.id.contact_side_bar);
		hintText = (TextView) findViewById(R.id.contact_first_letter);
		contactSideBar.setOnTouchingLetterChangedListener(this);
	}

	@Override
	public void onTouchingLetter(String letter) {
		hintText.setText(letter);
		hintText.setVisibility(VISIBLE);
		if(listener != null) {
			listener.onTouchingLetter(letter);
		}
	}

	@Override
	public void onTouchReleased() {
		// GONE also takes the hint out of layout until the next letter is touched.
		hintText.setVisibility(View.GONE);
		if(listener != null) {
			listener.onTouchReleased();
		}
	}

	/**
	 * Receives the same events the bar reports, after the hint has been updated.
	 */
	public void setOnChooseLetterChangedListener(ContactSideBar.TouchLetterListener listener) {
		this.listener = listener;
	}
}
