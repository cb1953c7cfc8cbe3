/*
 * Shows a static about screen. onCreateView inflates the layout, fills the version line from the
 * package manager, underlines the company label so it opens the home page, and renders fixed HTML
 * into a text view. onViewCreated then builds the toolbar, which depends on the activity field
 * that onCreateView sets last. The options menu is emptied, and the home arrow finishes the host
 * activity.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.manager.AppPermissions;
import com.ellazo.util.IntParser;
import com.sms.telecomniue.R;

public class AboutFragment extends Fragment implements View.OnClickListener {

	AppCompatActivity activity = null;
	String title = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	@Override
    public void onPause() {
		super.onPause();		
	}
    
	@Override
    public void onResume() {
		super.onResume();
    }
	
	/**
	 * Stores the title, styles the toolbar and installs it as the activity's support action bar;
	 * the back icon and home-as-up are set only when isBackOption is true. It relies on activity
	 * already being assigned, which onCreateView does before onViewCreated calls this. If the
	 * layout has no toolbar view, only the title field changes.
	 */
	private void setupToolbar(View parent, String text, boolean isBackOption) {
		title = text;
		Toolbar toolbar = (Toolbar)parent.findViewById(R.id.toolBar);
		if(toolbar != null) {
			toolbar.setBackgroundResource(R.color.ellazo_color_toobar_gray);
			setHasOptionsMenu(true);
			toolbar.setTitleTextAppearance(getActivity(), R.style.ToolBarTextAppearance);
			if(isBackOption)
				toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			toolbar.setTitleMarginStart(0);
			if(!IntParser.isEmpty(title))
				toolbar.setTitle(title);
			activity.setSupportActionBar(toolbar);
			if(isBackOption)
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(isBackOption);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View parent = inflater.inflate(
				R.layout.activity_main_setting_fragment_about, null);
		TextView ver = (TextView) parent
				.findViewById(R.id.activity_about_ver);

		TextView company = (TextView) parent
				.findViewById(R.id.activity_about_company);
		// setFlags replaces the paint's whole flag set with just the underline flag rather than
		// adding it to the existing flags.
		company.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		company.setOnClickListener(this);

		TextView sdk_ver = (TextView) parent
				.findViewById(R.id.activity_about_sdk_ver);

		ver.setText(getAppVersionText());
		
				
		String htmlText = "<h2><font color=\"#3f57a8\">About</font></h2><p>Acme Connect Ltd is a company incorporated in Niue and owned 100% by the Government of Niue.<br/>Acme Connect is the sole provider of mobile and fixed telephone services in Niue and the main provider of internet services.</p><h2><font color=\"#3f57a8\">Our vision</font></h2><p>To be leaders in technology for Niue Island.</p><h2><font color=\"#3f57a8\">Our Mission</font></h2><p>To provide quality service for the people of Niue, ensuring affordability, reliability, security, and high quality telecommunication service anytime, anywhere.</p>";
		// The view found by the sdk version id holds this about text, not a version; Html.fromHtml
		// turns the headings, font colors and line breaks into styled spans.
		sdk_ver.setText(Html.fromHtml(htmlText));
		
		// Assigned last, but still before onViewCreated, which is the first place that reads it
		// through setupToolbar.
		activity = (AppCompatActivity)getActivity();
		return parent;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setupToolbar(view, getString(R.string.title_about), true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing leaves this screen with no menu items contributed by the host activity or other
		// fragments.
		menu.clear();
	}
	
	/**
	 * Joins the app name, a space and the package versionName, so name "App" with version "2.1"
	 * gives "App 2.1". Any exception during the lookup is swallowed and null is returned, which
	 * TextView.setText shows as empty text.
	 */
	public String getAppVersionText() {

		PackageInfo info;
		String version = null;
		String appname = null;
		try {
			info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);

			appname = getString(R.string.app_name);
			version = appname + " " + info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_about_company: {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.activity_about_homeurl)));
			// The view intent for the home page URL is started only when this check returns true.
			if (AppPermissions.canHandleIntent(getActivity(),
					intent)) {
				startActivity(intent);
			}
			break;
		}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// The home arrow finishes the whole host activity rather than popping a fragment, and
			// the item is still passed on to the superclass.
			getActivity().finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
