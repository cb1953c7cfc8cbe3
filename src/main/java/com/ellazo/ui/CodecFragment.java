/*
 * Lets the user reorder and enable audio and video codecs in two drag lists, and stores the result
 * as preference string sets. onCreateView loads each list from its stored set, or from a resource
 * array when none is stored, forces hidden entries to the default-enabled preference and sorts
 * them; onViewCreated then binds the adapters and the toolbar. A checkbox change saves its own
 * list, a finished drag saves both lists plus the SIP client, and the edit menu item toggles edit
 * mode on both adapters.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ellazo.adapter.CodecAdapter;
import com.ellazo.util.RuleEntry;
import com.ellazo.view.DragListView;
import com.sms.telecomniue.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodecFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, DragListView.DragModeListener {

	Context context = null;
	
	CodecAdapter audioAdapter;
	CodecAdapter videoAdapter;
	
	List<RuleEntry> audioCodecs = null;
	List<RuleEntry> videoCodecs = null;

	boolean editMode = false;
	boolean defaultEnabled = false;
		
	/**
	 * The button's tag must hold the Integer row index; the changed entry is updated and then the
	 * whole audio list is saved at once.
	 */
	class AudioCodecCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int index = (Integer) buttonView.getTag();
			if(audioAdapter != null) {
				RuleEntry e = audioAdapter.getItem(index);
				e.setEnabled(isChecked);
				saveAudioCodecs();
			}
		}
	}

	class VideoCodecCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int index = (Integer) buttonView.getTag();
			if(videoAdapter != null) {
				RuleEntry e = videoAdapter.getItem(index);
				e.setEnabled(isChecked);
				saveVideoCodecs();
			}
		}
	}

	private void setupCodecAdapters(View parent) {
		final DragListView audio = (DragListView) parent.findViewById(R.id.activity_main_fragment_setting_codec_audio);
		final DragListView video = (DragListView) parent.findViewById(R.id.activity_main_fragment_setting_codec_video);

		audioAdapter = new CodecAdapter(getActivity(), audioCodecs, new AudioCodecCheckListener());
		videoAdapter = new CodecAdapter(getActivity(), videoCodecs, new VideoCodecCheckListener());

		audio.setAdapter(audioAdapter);
		video.setAdapter(videoAdapter);

		// Both lists ask this fragment whether a touch may begin a drag.
		audio.setDragModeJudgeMent(this);
		video.setDragModeJudgeMent(this);
	}

	/**
	 * The view's position comes from getLocationOnScreen, so x and y must be screen coordinates. A
	 * handle at (600, 300) sized 48 by 48 covers x 600 to 647 and y 300 to 347, because
	 * Rect.contains excludes the right and bottom edges; (620, 320) falls inside.
	 */
	private boolean isPointInsideView(View child, int x, int y) {
		int[] atLocation = new int[2];
		child.getLocationOnScreen(atLocation);

		int left = atLocation[0];
		int top = atLocation[1];
		int right = left + child.getWidth();
		int bottom = top + child.getHeight();

		Rect r = new Rect(left, top, right, bottom);
		return r.contains(x, y);
	}

	// a drag may only start on the visible mover handle of an item
	@Override
	public synchronized boolean canStartDrag(View itemView, int position,
			int x, int y) {

		if (itemView == null || position == AdapterView.INVALID_POSITION) {
			return false;
		}

		ImageView view = (ImageView) itemView
				.findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
		// A hidden or gone handle blocks dragging even when the touch point lies over its bounds.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}

		if (!isPointInsideView(view, x, y)) {
			return false;
		}

		return true;
	}

	@Override
	public void onDragEnd() {
		// Ranks are rewritten from the new on-screen order before the SIP client settings are
		// stored.
		saveAllCodecs();
		baseActivity.preferences.saveSipClient(getActivity(), com.ellazo.manager.PortSipClient.getInstance());
	}

	@Override
	public boolean handleBack(FragmentManager fragmentManager,
			Map<Integer, Fragment> fragments, Bundle bundle) {

		if(removeSelf)
			fragments.remove(fragmentKey);
		
		// Follows the same back flow as AccountFragment: optional removal from the map, removal of
		// this fragment, then a switch to the target when both ids are set.
		fragmentManager.beginTransaction().remove(CodecFragment.this).commit();
		
		BaseFragment target = (BaseFragment)fragments.get(targetKey);
		if(targetKey != -1 && target != null && targetId != -1) {
			switchToFragment(getActivity(), fragmentManager, fragments, targetId, target);
			return true;
		}
		
		return false;
	}

	
	private void saveAllCodecs() {
		saveAudioCodecs();
		saveVideoCodecs();
	}

	/**
	 * Each adapter row's rank is set to its position, so row 0 gets rank 0. Every entry of
	 * audioCodecs is then turned into its string form after that renumbering. A HashSet keeps no
	 * order and merges equal strings.
	 */
	private void saveAudioCodecs() {
		
		if(audioAdapter != null) {
			int count = audioAdapter.getCount();
			
			for (int i = 0; i < count; i++) {				
				RuleEntry e = audioAdapter.getItem(i);
				e.setRank(i);
			}
		}
		
		Set<String> audioset = new HashSet<String>();
		
		if(audioCodecs != null && audioCodecs.size() >= 0) {
			for (RuleEntry entry : audioCodecs) {
				audioset.add(entry.toString());
			}
		}
		
		baseActivity.preferences.saveStringSet(
				getActivity(), CODEC_PREFS_KEY_AUDIO, audioset);
	}

	/**
	 * Mirrors saveAudioCodecs for the video adapter, the video list and the video key.
	 */
	private void saveVideoCodecs() {

		Set<String> videoset = new HashSet<String>();

		if(videoAdapter != null) {
			int count = videoAdapter.getCount();
			
			for (int i = 0; i < count; i++) {				
				RuleEntry e = videoAdapter.getItem(i);
				e.setRank(i);
			}
		}
		
		if (videoCodecs != null && videoCodecs.size() >= 0) {
			for (RuleEntry entry : videoCodecs) {
				videoset.add(entry.toString());
			}
		}

		baseActivity.preferences.saveStringSet(
				getActivity(), CODEC_PREFS_KEY_VIDEO, videoset);
	}
	
	/**
	 * These keys are used for both loading and saving, so changing them leaves data stored under
	 * the old keys unread.
	 */
	static private final String CODEC_PREFS_KEY_AUDIO = "jfhgjghj";
	static private final String CODEC_PREFS_KEY_VIDEO = "gfhdfh";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		context = getActivity();
		View parent = inflater.inflate(
				R.layout.activity_main_setting_fragment_codec, null);
		
		Set<String> prefs_audio = baseActivity.preferences.loadStringSet(getActivity(), CODEC_PREFS_KEY_AUDIO);
		Set<String> prefs_video = baseActivity.preferences.loadStringSet(getActivity(), CODEC_PREFS_KEY_VIDEO);
				
		// A null or empty stored set falls back to the built-in resource array.
		audioCodecs = prefs_audio != null && prefs_audio.size()>0 ? 
				RuleEntry.parseAll(prefs_audio) : 		
				RuleEntry.parseAll(getResources().getStringArray(R.array.audio_codecs));
		videoCodecs = prefs_video != null && prefs_video.size()>0 ? 
				RuleEntry.parseAll(prefs_video) : 		
				RuleEntry.parseAll(getResources().getStringArray(R.array.video_codecs));
		
		defaultEnabled = baseActivity.preferences.isDefaultEnabled();
		
		// Hidden entries do not keep stored state; on every load, each one's forced flag is reset
		// to the default-enabled preference.
		for(RuleEntry e : audioCodecs) {
			if(e.isHidden()) {
				e.setForced(defaultEnabled);
			}
		}
		
		for(RuleEntry e : videoCodecs) {
			if(e.isHidden()) {
				e.setForced(defaultEnabled);
			}
		}
		
		// A null comparator sorts by RuleEntry's own compareTo, which gives the initial display
		// order.
		Collections.sort(audioCodecs, null);
		Collections.sort(videoCodecs, null);
		
		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupCodecAdapters(view);
		setupToolbar(view, getString(R.string.title_codec), true);
		
		Toolbar toolbar = (Toolbar) view
				.findViewById(R.id.toolBar);
		baseActivity.setToolbar(toolbar);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The SIP client is stored again whenever the view is destroyed, not only after a drag.
		baseActivity.preferences.saveSipClient(getActivity(), com.ellazo.manager.PortSipClient.getInstance());		 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_codec, menu);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			baseActivity.onBackPressed();
			break;
		case R.id.menu_codec_edit:
			// Each tap flips edit mode, switches the title between the finish and edit strings,
			// and redraws both lists so their rows reflect the new mode.
			editMode = !editMode;
			item.setTitle(getString(editMode?R.string.string_finish:R.string.string_edit));
			audioAdapter.setEditMode(editMode);
			videoAdapter.setEditMode(editMode);
			audioAdapter.notifyDataSetChanged();
			videoAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Returns true for every item, including unhandled ones, so the selection is always
		// reported as consumed.
		return true;
	}

}
