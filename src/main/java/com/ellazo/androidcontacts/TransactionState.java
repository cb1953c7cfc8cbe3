/*
 * Tracks one open transaction that may span several named databases, so a provider can begin it
 * lazily per database, mark it successful and end it in one place. attach begins each database's
 * transaction at most once, and setSuccessful and finish act on all attached databases. For a
 * batch state they act only when the batch itself calls them, so the single operations inside run
 * within the batch's transaction. markChanged and abort only record flags, which isFinishPending
 * and finish read.
 */
package com.ellazo.androidcontacts;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread's open transaction in AbstractTransactionProvider, over every database attached
 * to it. A batch state is the outer one: the single operations inside it neither mark it
 * successful nor finish it, the batch does.
 */
public class TransactionState {
    private final boolean batch;
    /**
     * Keyed by name in attach order; finish walks it backwards, so databases attached as a then b
     * end as b then a.
     */
    private final Map<String, SQLiteDatabase> databases = new LinkedHashMap<>();
    private boolean changed;
    private boolean aborted;

    public TransactionState(boolean batch) {
        this.batch = batch;
    }

    /** Begins a transaction on db unless one is already open under this name. */
    public void attach(SQLiteDatabase db, String name, SQLiteTransactionListener listener) {
        if (!databases.containsKey(name)) {
            db.beginTransactionWithListener(listener);
            databases.put(name, db);
        }
    }

    /** Rows were changed inside the transaction. */
    public void markChanged() {
        changed = true;
    }

    public void setSuccessful(boolean callerIsBatch) {
        if (!batch || callerIsBatch) {
            for (SQLiteDatabase db : databases.values()) {
                db.setTransactionSuccessful();
            }
        }
    }

    /** A yield failed: finish then ends only the transactions still open. */
    public void abort() {
        aborted = true;
    }

    /** True for a batch's state, which only the batch itself may finish. */
    public boolean isOuter() {
        return batch;
    }

    /** True when rows were changed, so the provider has a change to report on finish. */
    public boolean isFinishPending() {
        return changed;
    }

    public void finish(boolean callerIsBatch) {
        if (!batch || callerIsBatch) {
            List<SQLiteDatabase> open = new ArrayList<>(databases.values());
            for (int i = open.size() - 1; i >= 0; i--) {
                SQLiteDatabase db = open.get(i);
                if (!aborted || db.inTransaction()) {
                    db.endTransaction();
                }
            }
            // Clearing lets the same state attach and begin the databases again.
            databases.clear();
        }
    }
}
