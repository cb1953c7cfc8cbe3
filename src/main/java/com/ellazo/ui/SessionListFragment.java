/*
 * Shows the default account's conversations in a swipeable list with a multi-select mode for batch
 * actions, and puts a count badge on a toolbar icon for pending subscription rows. Two loaders
 * started in onActivityCreated feed dispatchLoadResult. One rebuilds the shared sessions list,
 * pairing each conversation with its cached contact; the other sets unseenCount and the badge. The
 * contact cache is observed from onViewCreated until onDestroyView, and update re-attaches
 * contacts to the same list under the lock the loader swap uses. Select mode is tracked only by
 * the list's choice mode, which enterSelectMode, refreshSelectMode and exitSelectMode set up, keep
 * current and undo.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.adapter.MessageListAdapter;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.Call;
import com.ellazo.manager.ContactLink;
import com.ellazo.manager.Conversation;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.manager.Message;
import com.ellazo.manager.SubscribeManager;
import com.ellazo.view.IconTipsMenu;
import com.ellazo.view.MenuCreator;
import com.ellazo.view.SlideMenuListView;
import com.ellazo.view.SwipeMenu;
import com.ellazo.view.SwipeMenuItem;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SessionListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, Toolbar.OnMenuItemClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {

	/**
	 * Built in setupListView around the sessions list itself, so edits to sessions appear once
	 * notifyDataSetChanged runs.
	 */
	private MessageListAdapter adapter;
	/**
	 * onCreateLoader, dispatchLoadResult and onLoaderReset tell the two queries apart by these
	 * ids, so the two values must stay different.
	 */
	private final int sessionLoaderId = 0x3324;
	private final int unseenLoaderId = 0x44;
	/**
	 * Its choice mode is the only record of select mode: CHOICE_MODE_MULTIPLE means selecting, and
	 * CHOICE_MODE_NONE means normal browsing.
	 */
	private SlideMenuListView listView;
	/**
	 * Assigned in onViewCreated; refreshSelectMode and the unseen branch of dispatchLoadResult
	 * dereference it, so they need the view to exist.
	 */
	private Toolbar toolbar;
	/**
	 * Shared with the adapter and with update. Access is guarded by synchronizing on this list,
	 * which is never replaced, only cleared and refilled.
	 */
	List<ContactLink> sessions = new ArrayList<ContactLink>();
	/**
	 * Row count of the latest unseen loader result; the presence icon's click handler reads it to
	 * decide whether to write subseen.
	 */
	int unseenCount = 0;

	/**
	 * Adds a freshly inflated bottom bar to the activity's frame each time it runs, so a second
	 * call would stack a second bar. onItemLongClick checks the choice mode first to avoid this.
	 * The tab bar is set INVISIBLE, which keeps its space in the layout.
	 */
	private void enterSelectMode() {
		View bottombar = LayoutInflater.from(baseActivity).inflate(
				R.layout.view_bottombar, null);
		TextView left = (TextView) bottombar.findViewById(R.id.bottombar_left);
		TextView right = (TextView) bottombar
				.findViewById(R.id.bottombar_right);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		left.setText(R.string.already_read);
		FrameLayout frameLayout = (FrameLayout) baseActivity
				.findViewById(R.id.activity_main_bottombar);
		View mainbottombar = frameLayout
				.findViewById(R.id.activity_main_tabs);
		mainbottombar.setVisibility(View.INVISIBLE);
		frameLayout.addView(bottombar);

		// The back arrow set here is the on-screen way out of select mode; it swaps the toolbar
		// from the normal menu group to the select group.
		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitSelectMode();
				}
			});
			toolbar.getMenu().setGroupVisible(R.id.group_message_normal, false);
			toolbar.getMenu().setGroupVisible(R.id.group_message_select, true);
			toolbar.invalidate();
			toolbar.setTitle(R.string.please_select);
		}
		// handleBack, onItemClick, onItemLongClick and refreshSelectMode all test this mode, so it
		// must change before the adapter redraws the rows.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshSelectMode() {
		// Outside select mode this does nothing, which lets onMenuItemClick call it after every
		// item.
		if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
			return;
		}
		// Only one of select-all and clear is shown: clear when every row is selected, select-all
		// otherwise.
		if (adapter == null || adapter.isAllSelected()) {
			toolbar.getMenu().findItem(R.id.menu_message_clear).setVisible(true);
			toolbar.getMenu().findItem(R.id.menu_message_select).setVisible(false);
		} else {
			toolbar.getMenu().findItem(R.id.menu_message_select).setVisible(true);
			toolbar.getMenu().findItem(R.id.menu_message_clear).setVisible(false);
		}
		// The checked count drives both bottom-bar buttons and the title. For example, 3 checked
		// rows give select_sum formatted with 3 and enabled buttons; 0 rows give please_select and
		// disabled buttons.
		int checkedCount = adapter.getCheckedItemIds().size();

		FrameLayout framelayout = (FrameLayout) baseActivity
				.findViewById(R.id.activity_main_bottombar);
		// Found by the bottom_toolbar id, so the view_bottombar layout added in enterSelectMode
		// has to carry that id.
		View bottombar = framelayout.findViewById(R.id.bottom_toolbar);
		TextView left = (TextView) bottombar.findViewById(R.id.bottombar_left);
		TextView right = (TextView) bottombar
				.findViewById(R.id.bottombar_right);
		left.setEnabled(!(checkedCount <= 0));
		right.setEnabled(!(checkedCount <= 0));
		toolbar.setNavigationIcon(R.drawable.nav_back_ico);

		if (checkedCount > 0) {
			toolbar.setTitle(String.format(getString(R.string.select_sum),
					checkedCount));
		} else {
			toolbar.setTitle(R.string.please_select);
		}

	}

	private void exitSelectMode() {
		// Removes the bottom bar only if one is found, then restores the tabs, the toolbar menu
		// groups, the title and CHOICE_MODE_NONE. It is reached from the back arrow, from
		// handleBack and after either bottom-bar action.
		FrameLayout frameLayout = (FrameLayout) baseActivity
				.findViewById(R.id.activity_main_bottombar);

		View bottombar = frameLayout.findViewById(R.id.bottom_toolbar);
		if (bottombar != null) {
			frameLayout.removeView(bottombar);
		}
		View mainbottombar = frameLayout
				.findViewById(R.id.activity_main_tabs);
		mainbottombar.setVisibility(View.VISIBLE);

		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(null);
			toolbar.setNavigationOnClickListener(null);
			toolbar.getMenu().setGroupVisible(R.id.group_message_normal, true);
			toolbar.getMenu()
					.setGroupVisible(R.id.group_message_select, false);
			toolbar.invalidate();
			toolbar.setTitle(R.string.ellazo_title_message);
		}

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/****************************
	 *
	 * CursorLoader
	 */

	public void dispatchLoadResult(Loader<Cursor> loder, Cursor cursor) {
		switch (loder.getId()) {
		case sessionLoaderId:
			List<ContactLink> newList = new ArrayList<ContactLink>();
			// Rewinds to before the first row so every row is read even if the cursor was moved
			// earlier. Only conversations with a contact id above 0 get a cache lookup.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				Conversation conversation = Conversation.fromCursor(cursor);
				ContactLink contactLink = new ContactLink(conversation);
				if (conversation.getContactId() > 0) {
					contactLink.setContact(baseActivity.contactManager
							.ensureContactCache().get(conversation.getContactId()));
				}
				newList.add(contactLink);
			}
			// The new list is built outside the lock and swapped in under it, so update never
			// walks a half-filled list.
			synchronized (sessions) {
				sessions.clear();
				sessions.addAll(newList);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		case unseenLoaderId:
			// A count of 4 shows the badge with 4; a count of 0 sets the badge INVISIBLE instead
			// of drawing a zero.
			IconTipsMenu itemPresence = (IconTipsMenu) MenuItemCompat
					.getActionView(toolbar.getMenu().findItem(R.id.menu_message_presence));
			unseenCount = cursor.getCount();
			if (cursor.getCount() > 0) {
				itemPresence.setTipsVisable(View.VISIBLE);
				itemPresence.setNumTips(unseenCount);
			} else {
				itemPresence.setTipsVisable(View.INVISIBLE);
			}
			break;

		default:
			break;
		}
	}

	void setupListView(View view) {
		adapter = new MessageListAdapter(baseActivity, sessions);
		listView = (SlideMenuListView) view
				.findViewById(R.id.messages_listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Every row's swipe menu gets the same two items, the audio call item at index 0 and the
		// delete item at index 1, both with the slide_item_width dimension.
		MenuCreator creator = new MenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem callItem = new SwipeMenuItem.SwipeMenuItemBuilder(
						baseActivity)
						.setWidth((int) baseActivity.getResources()
								.getDimension(R.dimen.slide_item_width))
						.setBackground(baseActivity.getResources().getDrawable(
								R.color.ellazo_color_blue))
						.setTitle(getString(R.string.string_Audio_Call)).build();
				menu.addMenuItem(callItem);
				SwipeMenuItem deleteItem = new SwipeMenuItem.SwipeMenuItemBuilder(
						baseActivity)
						.setWidth((int) baseActivity.getResources()
								.getDimension(R.dimen.slide_item_width))
						.setBackground(baseActivity.getResources().getDrawable(
								R.color.ellazo_color_red))
						.setTitle(getString(R.string.string_Delete)).build();
				menu.addMenuItem(deleteItem);

			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position,
					SwipeMenu menu, int index) {
				Conversation conversation = ((ContactLink) adapter
						.getItem(position)).getIm();
				// Shifts the zero-based swipe index so that case 1 is the call item and case 2 is
				// the delete item.
				switch (index + 1) {
				case 1:
					// audio call
					baseActivity.makeCall(conversation.getRemoteId(),
							conversation.getRemoteUri(), Call.MEDIA_TYPE_AUDIO);
					break;
				case 2:
					// Delete.
					baseActivity.getContentResolver()
							.delete(DatabaseContract.ContactsUri.CONTENT_URI,
									"_id=?",
									new String[] { conversation.getConversationId() + "" });
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	public boolean isBackAllowed() {
		// Returns true on both paths, whether or not the adapter exists.
		if (adapter != null) {
			return true;
		};
		return true;
	}

	@Override
	public boolean handleBack(FragmentManager fM,
			Map<Integer, Fragment> fragmentStack, Bundle args) {
		// In select mode, back only leaves select mode and consumes the event; otherwise the base
		// class decides.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			exitSelectMode();
			return true;
		}
		return super.handleBack(fM, fragmentStack, args);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_search: {
			Intent intent = new Intent(getActivity(),
					PortActivityMessageSearch.class);
			getActivity().startActivity(intent);
			break;
		}
		case R.id.menu_message_new:
			PortActivityChat.startByUri(baseActivity, null,
					0, null);
			break;
		case R.id.menu_message_select:
			// Select-all and clear change the adapter's checked set, and the refreshSelectMode
			// call below then updates the title, buttons and menu items.
			adapter.selectAll();
			adapter.notifyDataSetChanged();
			break;
		case R.id.menu_message_clear:
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		refreshSelectMode();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both loaders start here through LoaderUtils on the UI thread. This is after
		// onViewCreated has inflated the toolbar menu that the unseen result updates.
		LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager,
				sessionLoaderId, null, this);
		LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager,
				unseenLoaderId, null, this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottombar_left:
			// Mark the messages of the selected sessions as read
			for (long id : adapter.getCheckedItemIds()) {
				// For each checked session id this queries its messages. Only if at least one row
				// exists does it write seen=0 to all messages with that session_id. The cursor is
				// closed on every pass.
				Cursor cursor = CursorHelper
						.query(getActivity()
								.getContentResolver(),
								DatabaseContract.MessageContract.CONTENT_URI,
								null,
								"session_id='" + id + "'", null, null);
				if (CursorHelper.moveToFirst(cursor)) {
					Message.fromCursor(cursor);
					ContentValues values = new ContentValues();
					values.put("seen", 0);
					getActivity()
							.getContentResolver()
							.update(DatabaseContract.MessageContract.CONTENT_URI,
									values,
									"session_id=?",
									new String[] { id + "" });
				}
				CursorHelper.close(cursor);
			}
			break;
		case R.id.bottombar_right:
			// Deletes one ContactsUri row per checked id, matching _id against the id the adapter
			// reports.
			for (long id : adapter.getCheckedItemIds()) {
				baseActivity.getContentResolver().delete(DatabaseContract.ContactsUri.CONTENT_URI,
						"_id=?",
						new String[] { id + "" });
			}
			break;
		default:
			// Any other view returns here without leaving select mode; both bar actions fall
			// through to exitSelectMode.
			return;
		}
		exitSelectMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without a default account, neither id gets a loader.
		Account account = AccountManager.getDefaultAccount(baseActivity);
		if (account == null) {
			return null;
		}
		switch (id) {
		case sessionLoaderId:
			// Limits conversations to the account's local uri, ordered by last_time_connect,
			// newest first.
			String where = "local_uri=?";
			String[] selctiongArgs = { account.getLocalUri() };
			return new CursorLoader(baseActivity, DatabaseContract.ConversationContract.CONTENT_URI,
					null, where, selctiongArgs,
					"last_time_connect DESC");
		case unseenLoaderId:
			// Counts subscribe rows whose subaction and subseen are both "0"; dispatchLoadResult
			// uses only the row count.
			return new CursorLoader(getActivity(),
					DatabaseContract.SubscribeTable.CONTENT_URI, null,
					"subaction =? AND subseen=?",
					new String[] { "0", "0" }, null);
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(
				R.layout.activity_main_message_fragment, null);
	}

	@Override
	public void onDestroyView() {
		// Pairs with addObserver in onViewCreated, so the cache stops calling update once the view
		// is gone.
		baseActivity.contactManager.ensureContactCache().deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		// In select mode a tap only toggles the row. Otherwise a login state other than 1 stops
		// with a toast. When logged in, the session's messages with seen above 0 are set to 0 and
		// the chat opens with the row id cast to int.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			adapter.setItemChecked(view, id, !adapter.isItemChecked(id));
			refreshSelectMode();
		} else {
			if (AccountManager.getInstance().getLoginState() != 1) {
				Toast.makeText(baseActivity, R.string.please_login_tips,
						Toast.LENGTH_SHORT).show();
				return;
			}
			ContentValues values = new ContentValues();
			values.put("seen", 0);
			getActivity()
					.getContentResolver()
					.update(DatabaseContract.MessageContract.CONTENT_URI,
							values,
							"session_id=? AND seen>0", new String[] { id + "" });
			PortActivityChat.startBySession(baseActivity, (int) id, -1L);

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press outside select mode enters it first, so the pressed row becomes the first
		// checked item. Inside select mode it toggles the row like a tap.
		if (this.listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
			enterSelectMode();
		}
		ListView listView = (ListView) parent;

		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			adapter.setItemChecked(view, id, !adapter.isItemChecked(id));
			refreshSelectMode();
		}
		return true;
	}

	@Override
	public void onLoadFinished(Loader loder, Object data) {
		// The cast holds because onCreateLoader only ever returns CursorLoaders.
		dispatchLoadResult(loder, (Cursor) data);

	}

	@Override
	public void onLoaderReset(Loader loder) {
		// Neither id releases anything on reset, so sessions keeps the last rows it was given.
		switch (loder.getId()) {
		case sessionLoaderId:
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registered before the list and toolbar are set up; onDestroyView removes it.
		baseActivity.contactManager.ensureContactCache().addObserver(this);
		setupListView(view);
		toolbar = (Toolbar) view.findViewById(R.id.toolBar);
		setToolbarTitle(view, getString(R.string.ellazo_title_message));
		// The menu must be inflated before the presence action view is looked up here and in the
		// unseen branch of dispatchLoadResult.
		toolbar.inflateMenu(R.menu.menu_message);
		IconTipsMenu itemPresence = (IconTipsMenu) MenuItemCompat.getActionView(toolbar.getMenu()
				.findItem(R.id.menu_message_presence));
		itemPresence.setOnClickListener(0, new IconTipsMenu.OnClickListener() {

			@Override
			public void onClick(int index) {
				// Only a nonzero badge count triggers the write that sets every subseen 0 row to
				// 1. Clearing notifications and opening the subscribe screen happen either way.
				if (unseenCount > 0) {
					ContentValues values = new ContentValues(1);
					values.put("subseen", 1);
					getActivity().getContentResolver().update(
							DatabaseContract.SubscribeTable.CONTENT_URI, values,
							"subseen=?", new String[] { "0" });
				}
				SubscribeManager.getInstance(getActivity()).clearNotification(getActivity());
				startActivity(new Intent(getActivity(), PortActivitySubscribe.class));
			}
		});
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Re-reads the cached contact for every conversation with a contact id above 0, under the
		// same lock as the loader swap, then redraws the list on the UI thread.
		synchronized (sessions) {
			for (ContactLink contactLink : sessions) {
				Conversation conversation = contactLink.getIm();
				if (conversation.getContactId() > 0) {
					contactLink
							.setContact(baseActivity.contactManager
									.ensureContactCache()
									.get(conversation.getContactId()));
				}
			}
		}
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

}
