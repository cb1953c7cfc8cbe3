/*
 * Keeps the app-wide login state in a singleton Observable and reads the default account from the
 * account table on demand.
 */
package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import com.ellazo.database.DatabaseContract;

import java.util.Observable;

/**
 * Holds the login state and finds the default account (the stored row marked isdefault=1).
 * Observers hear each change of the login state.
 */
public class AccountManager extends Observable {
    private static final AccountManager instance = new AccountManager();

    /**
     * 0 signed out, 1 logged in (registered), 2 signed in but not registered.
     */
    private int loginState = 0;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * The account marked default, read fresh from the database, or null when there is none.
     */
    public static Account getDefaultAccount(Context context) {
        Cursor cursor = CursorHelper.query(context.getContentResolver(),
                DatabaseContract.AccountUris.CONTENT_URI, null, "isdefault=?", new String[]{"1"},
                "_id DESC");
        Account account = null;
        if (CursorHelper.moveToFirst(cursor)) {
            account = Account.fromCursor(cursor);
        }
        CursorHelper.close(cursor);
        return account;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
        // setChanged is needed because Observable.notifyObservers skips observers while its
        // changed flag is clear. Observers run on the calling thread and hear every set, even one
        // to the same value.
        setChanged();
        notifyObservers(loginState);
    }
}
