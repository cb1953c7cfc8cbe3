/*
 * Shows saved accounts from a cursor, one row per account with its display name, a delete icon and
 * a clickable body. Rows are bound through a UserHolder kept in the view tag. The delete icon's
 * tag holds the whole Account, so its listener gets the account directly. convertToString gives
 * the user name as the text form of a row.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.manager.Account;
import com.ellazo.view.ContactViewHolderHolder.UserHolder;
import com.sms.telecomniue.R;

public class UserAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    Context context;
    private View.OnClickListener deleteListener = null;
    private View.OnClickListener itemListener;

    public UserAdapter(Context context, Cursor cursor, int flags, View.OnClickListener deleteListener, View.OnClickListener itemListener) {
        super(context, cursor, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.deleteListener = deleteListener;
        this.itemListener = itemListener;
    }

    private void bindItem(UserHolder holder, Cursor cursor) {
        // Each bind rebuilds an Account from the cursor's current row, so the cursor must already
        // be positioned on that row.
        Account acct = Account.fromCursor(cursor);
        holder.nameView.setText(acct.getDisplayName());
        holder.deleteView.setTag(acct);
        holder.deleteView.setOnClickListener(this.deleteListener);
        holder.itemView.setOnClickListener(itemListener);
    }

    public String getUserName(Cursor cursor) {
        Account acct = Account.fromCursor(cursor);
        return acct.getUserName();
    }

    public void bindView(View view, Context context, Cursor cursor) {
        bindItem((UserHolder) view.getTag(), cursor);
    }

    /**
     * CursorAdapter uses this for the text of a chosen row, for example in a filterable dropdown,
     * so it yields the user name rather than the display name.
     */
    public CharSequence convertToString(Cursor cursor) {
        return getUserName(cursor);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        UserHolder holder = new UserHolder();
        View view = inflater.inflate(R.layout.view_activity_login_user_item, null);
        view.findViewById(R.id.activity_login_item_user);
        holder.itemView = view.findViewById(R.id.activity_login_item_user);
        holder.nameView = (TextView) view.findViewById(R.id.activity_login_item_user_name);
        holder.deleteView = (ImageView) view.findViewById(R.id.activity_login_item_user_del);
        view.setTag(holder);
        bindItem(holder, cursor);
        return view;
    }
}
