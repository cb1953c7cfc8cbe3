/*
 * Runs two content queries on a background thread and joins them on the given key columns into a
 * JoinCursor, delivering all three cursors as one QueryResult. loadInBackground runs queryBoth,
 * and each finished result goes through deliverResult into replaceResult, which caches it, passes
 * it on while the loader is started and closes the source cursors of the result it replaces. The
 * CancellationSignal field is shared between the loading thread and cancelLoadInBackground and is
 * read and written only under this object's lock. A ForceLoadContentObserver registered on both
 * source cursors makes a change to either one start a fresh load.
 */
package com.ellazo.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

public class JoinedCursorLoader extends AsyncTaskLoader{
    Uri leftUri;
    Uri rightUri;
    String[] leftProjection;
    String leftSelection;
    String[] leftSelectionArgs;
    String leftSortOrder;
    String[] rightProjection;
    String rightSelection;
    String[] rightSelectionArgs;
    String rightSortOrder;
    JoinCursor.JoinOptions options;
    String []leftJoinColumns;
    String []rightJoinColumns;
    /**
     * One observer for the loader's lifetime, registered on every pair of cursors queryBoth joins;
     * its onChange calls onContentChanged, which forces a reload while started or flags the change
     * for onStartLoading.
     */
    final Loader<QueryResult>.ForceLoadContentObserver observer;
    /**
     * Last delivered result; the loader owns its left and right cursors and closes them when the
     * result is replaced or the loader is reset.
     */
    QueryResult result;

    /**
     * Non-null only while queryBoth is running, so cancelLoadInBackground can abort the query in
     * flight.
     */
    CancellationSignal signal;

    public JoinedCursorLoader(Context context, Uri leftUri, String[] leftProjection, String leftSelection, String[] leftSelectionArgs, String leftSortOrder, Uri rightUri, String[] rightProjection, String rightSelection, String[] rightSelectionArgs, String rightSortOrder, String[] leftJoinColumns, String[] rightJoinColumns, JoinCursor.JoinOptions options) {
        super(context);
        this.observer = new ForceLoadContentObserver();
        this.leftUri = leftUri;
        this.leftProjection = leftProjection;
        this.leftSelection = leftSelection;
        this.leftSelectionArgs = leftSelectionArgs;
        this.leftSortOrder = leftSortOrder;
        this.rightUri = rightUri;
        this.rightProjection = rightProjection;
        this.rightSelection = rightSelection;
        this.rightSelectionArgs = rightSelectionArgs;
        this.rightSortOrder = rightSortOrder;
        this.leftJoinColumns = leftJoinColumns;
        this.rightJoinColumns = rightJoinColumns;
        this.options = options;
    }

    /**
     * The canceled check and the signal's creation share one locked block, so a cancel that lands
     * before the signal exists is caught here and one that lands later reaches the signal.
     */
    public QueryResult queryBoth() {
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            signal = new CancellationSignal();
        }
        try {
            Cursor left = getContext().getContentResolver().query(leftUri, leftProjection, leftSelection, leftSelectionArgs, leftSortOrder, signal);
            Cursor right;
            try {
                right = getContext().getContentResolver().query(rightUri, rightProjection, rightSelection, rightSelectionArgs, rightSortOrder, signal);
            } catch (RuntimeException ex) {
                // The left cursor has no owner yet, so it is closed here before rethrowing.
                if (left != null)
                    left.close();
                throw ex;
            }
            // If either query returned null, join stays null and no observer is registered; the
            // non-null cursor is still returned in the result so replaceResult or onReset can
            // close it later.
            JoinCursor join = null;

            if (left != null && right != null) {
                try {
                    // If registration or JoinCursor construction throws, both cursors are closed
                    // and the exception rethrown.
                    left.registerContentObserver(observer);
                    right.registerContentObserver(observer);
                    join = new JoinCursor(left, leftJoinColumns, right, rightJoinColumns, options);


                } catch (RuntimeException ex) {
                    left.close();
                    right.close();
                    throw ex;
                }
            }

            return new QueryResult(join, left, right);
        } finally {
            synchronized (this) {
                signal = null;
            }
        }
    }

    /**
     * Called for each delivered result. Old cursors are closed only after the new result is
     * delivered, and only when they are not the same objects as the new ones, so redelivering the
     * cached result from onStartLoading keeps its cursors open.
     */
    public void replaceResult(QueryResult result) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            Cursor left = result.getLeft();
            Cursor right = result.getRight();

            if (left != null)
                left.close();

            if (right != null)
                right.close();
            return;
        }
        QueryResult oldResult = this.result;
        this.result = result;

        if (isStarted()) {
            super.deliverResult(result);
        }

        if (oldResult != null) {
            Cursor left = oldResult.getLeft(), right = oldResult.getRight();

            if (left != null && left != result.getLeft() && !left.isClosed())
                left.close();

            if (right != null && right != result.getRight() && !right.isClosed())
                right.close();

        }
    }

    /**
     * Closes both source cursors of a result that will not be delivered, such as one that finished
     * after a cancel; a null result is ignored.
     */
    public void closeResult(QueryResult result) {
        if (result != null) {
            Cursor left = result.getLeft(), right = result.getRight();

            if (left != null && !left.isClosed())
                left.close();

            if (right != null && !right.isClosed())
                right.close();
        }
    }

    /**
     * Besides the base cancellation, cancels the ContentResolver queries in flight through the
     * shared signal.
     */
    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (signal != null)
                signal.cancel();
        }
    }

    @Override
    public void deliverResult(Object data) {
        replaceResult((QueryResult) data);
    }

    @Override
    public Object loadInBackground() {
        return queryBoth();
    }

    @Override
    public void onCanceled(Object data) {
        closeResult((QueryResult) data);
    }

    /**
     * Stops any pending load, then closes the cached cursors and drops the result, so a later
     * start begins with a fresh query.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (result != null) {
            Cursor left = result.getLeft(), right = result.getRight();

            if (left != null && !left.isClosed())
                left.close();

            if (right != null && !right.isClosed())
                right.close();

        }

        result = null;
    }

    /**
     * Redelivers the cached result first, then forces a load if content changed while stopped or
     * the cache lacks a cursor; e.g. a result whose right query returned null is queried again on
     * every start.
     */
    @Override
    protected void onStartLoading() {
        if (result != null) {
            replaceResult(result);
        }

        if (takeContentChanged() || (result == null
                || result.getLeft() == null
                || result.getRight() == null))
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // A load that still finishes after this cancel is passed to onCanceled, which closes its
        // cursors.
        cancelLoad();
    }



}
