package com.ellazo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellazo.adapter.CallHistoryAdapter;
import com.ellazo.database.DatabaseContract.CallLogUri;
import com.ellazo.manager.CallItem;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CursorHelper;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab: the grouped call history (view_history), newest first.
 */
public class HistoryFragment extends BaseFragment {
	final List<CallItem> calls = new ArrayList<CallItem>();
	CallHistoryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.h5_history_fragment, container, false);
		setToolbarTitle(view, getString(R.string.h5_tab_history));
		adapter = new CallHistoryAdapter(getActivity(), calls, null);
		((ListView) view.findViewById(R.id.h5_history_list)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		calls.clear();
		Cursor cursor = CursorHelper.query(getActivity().getContentResolver(), CallLogUri.CONTENT_URI,
				null, null, null, "starttime DESC");
		while (CursorHelper.moveToNext(cursor)) {
			calls.add(new CallItem(CallRecord.fromCursor(getActivity(), cursor)));
		}
		CursorHelper.close(cursor);
		adapter.notifyDataSetChanged();
	}
}
