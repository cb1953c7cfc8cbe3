/*
 * Base ContentProvider that runs insert, update, delete, bulkInsert and applyBatch against one
 * TransactionState per thread, held in a ThreadLocal that the subclass supplies. startTransaction
 * creates the state on a thread's first call and attaches the writable database of the chosen
 * helper. Unless it returns early for an outer state, endTransaction lets the subclass react
 * through onTransactionFinish, then finishes the state and removes it. Single operations pass the
 * actual work to the abstract Internal methods, while the two batch paths call yieldIfNeeded at
 * intervals and abort the state if it throws. onCreate must run first, since it builds the helper
 * and the ThreadLocal.
 */
package com.ellazo.androidcontacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider base that runs each operation inside a per-thread transaction.
 */
public abstract class AbstractTransactionProvider extends ContentProvider implements SQLiteTransactionListener {
    private SQLiteOpenHelper databaseHelper;
    /**
     * Set by setDatabase. When present, it and databaseName are used instead of databaseHelper for
     * states created afterwards.
     */
    private SQLiteOpenHelper pendingHelper;
    private String databaseName;
    private ThreadLocal<TransactionState> transactionStates;


    /**
     * when implement the content provider, this method should be override
     * and at first call super.onCreate() to ensure the database and transactionStates.
     */
    @Override
    public boolean onCreate() {
        // The helper and the ThreadLocal are both created here, so no operation may run before
        // onCreate.
        this.databaseHelper = createDatabaseHelper(getContext());
        this.transactionStates = createTransactionStates();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        TransactionState transactionState = startTransaction(false);
        try {
            int feedBack = deleteInternal(uri, selection, selectionArgs);
            if (feedBack > 0) {
                transactionState.markChanged();
            }
            transactionState.setSuccessful(false);
            return feedBack;
        } finally {
            // Runs in finally so the thread's state is ended even when deleteInternal throws;
            // insert and update follow the same pattern.
            endTransaction(false);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        TransactionState transactionState = startTransaction(false);
        try {
            Uri feedBack = insertInternal(uri, values);
            if (null != feedBack) {
                transactionState.markChanged();
            }
            transactionState.setSuccessful(false);
            return feedBack;
        } finally {
            endTransaction(false);
        }
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        TransactionState transactionState = startTransaction(false);
        try {
            int feedBack = updateInternal(uri, values, selection, selectionArgs);
            if (feedBack > 0) {
                transactionState.markChanged();
            }
            transactionState.setSuccessful(false);
            return feedBack;
        } finally {
            endTransaction(false);
        }
    }


    /**
     * batch insert, yielding the transaction every 50 rows.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each row goes through insert, which finds this state already on the thread and reuses it
        // rather than starting its own.
        TransactionState state = startTransaction(true);
        int numValues = values.length;
        try {
            int opCount = 0;
            for (int i = 0; i < numValues; i++) {
                insert(uri, values[i]);

                opCount++;
                // Every 50 rows the subclass may yield, so 120 rows give checks after rows 50 and
                // 100. If yielding throws, the state is aborted before the exception propagates
                // and endTransaction runs.
                if (opCount >= 50) {
                    try {
                        yieldIfNeeded(state);
                    } catch (RuntimeException e) {
                        state.abort();
                        throw e;
                    }

                    opCount = 0;
                }
            }
            state.setSuccessful(true);
            // The count returned is the number of values given, not how many inserts returned a
            // Uri.
            return numValues;
        } finally {
            endTransaction(true);
        }
    }

    protected abstract boolean yieldIfNeeded(TransactionState state);


    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        TransactionState transactionState = startTransaction(true);
        try {
            ContentProviderResult[] feedBacks = new ContentProviderResult[operations.size()];
            int ops = 0;
            int yieldOps = 0;

            for (int i = 0; i < feedBacks.length; i++) {

                // ops is incremented before the test, so with no yield points the operation at
                // index 499 throws. The exception carries yieldOps, the number of yields that
                // actually happened.
                if (++ops >= 500) {
                    throw new OperationApplicationException("Too many content provider operations between yield points. "
                            + "The maximum number of operations per yield point is 500", yieldOps);
                }

                ContentProviderOperation operation = operations.get(i);
                // The first operation is never a yield point. ops restarts at each operation
                // allowed to yield, whether or not the subclass actually yielded.
                if ((i > 0) && operation.isYieldAllowed()) {
                    boolean yielded = false;
                    try {
                        yielded = yieldIfNeeded(transactionState);
                    } catch (RuntimeException e) {
                        transactionState.abort();
                        throw e;
                    }

                    if (yielded) {
                        yieldOps++;
                    }
                    ops = 0;
                }
                // apply receives the results so far, so an operation can refer back to earlier
                // results.
                feedBacks[i] = operation.apply(this, feedBacks, i);
            }
            transactionState.setSuccessful(true);
            return feedBacks;
        } finally {
            endTransaction(true);
        }
    }

    protected abstract ThreadLocal<TransactionState> createTransactionStates();

    /**
     * Returns null when no state is set on the calling thread.
     */
    public TransactionState getTransactionState() {
        return this.transactionStates.get();
    }

    protected abstract void onTransactionFinish();

    public SQLiteOpenHelper getDatabaseHelper() {
        return databaseHelper;
    }

    protected abstract Uri insertInternal(Uri uri, ContentValues values);

    protected abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    protected abstract SQLiteOpenHelper createDatabaseHelper(Context context);

    public void setDatabase(SQLiteOpenHelper helper,
                            String databaseName) {
        // The helper is only stored here. A state already attached on some thread keeps its
        // database, and the new helper applies from the next state created.
        pendingHelper = helper;
        this.databaseName = databaseName;
    }


    private TransactionState startTransaction(boolean callerIsBatch) {
        TransactionState state = transactionStates.get();
        if (null == state) {
            state = new TransactionState(callerIsBatch);
            // A helper given through setDatabase wins over the one made in onCreate.
            SQLiteOpenHelper helper = pendingHelper != null ? pendingHelper : databaseHelper;
            if (helper != null) {
                state.attach(helper.getWritableDatabase(),
                        pendingHelper != null ? databaseName : helper.getDatabaseName(), this);
            }
            transactionStates.set(state);

        }
        return state;
    }


    private void endTransaction(boolean callerIsbath) {
        TransactionState state = transactionStates.get();
        // When the state reports isOuter, only a batch call finishes and clears it. A single
        // operation ending inside that batch returns here and leaves the state in place.
        if (null == state || (state.isOuter() && !callerIsbath)) {
            return;
        }
        try {
            // onTransactionFinish runs before state.finish, and only when the state reports a
            // pending finish.
            if (state.isFinishPending()) {
                onTransactionFinish();
            }
            state.finish(callerIsbath);
        } finally {
            // Cleared in finally so that, even if finishing throws, the next call on this thread
            // builds a fresh state.
            transactionStates.set(null);
        }

    }
}
