/*
 * Merges two sorted cursors like a join. Each nextRow advances whichever cursor or cursors the
 * previous result consumed, compares the current rows through JoinOptions and reports which side
 * holds the smaller key, or BOTH on a tie. Column names are resolved to indexes once, and reset
 * rewinds both cursors so the walk can start over.
 */
package com.ellazo.database;

import android.database.Cursor;

/**
 * Walks two cursors sorted ascending on their join columns, as android.database.CursorJoiner
 * does, but compares the join columns through JoinOptions (CursorJoiner compares text, so "10"
 * sorts before "9"). After nextRow the cursors stand on the row or rows it reports.
 */
public class JoinCursor {

    public enum RowType {
        LEFT, RIGHT, BOTH
    }

    /**
     * Orders a left row against a right row by their join columns: negative, zero or positive.
     */
    public interface JoinOptions {
        int compare(Cursor left, int[] leftColumns, Cursor right, int[] rightColumns);
    }

    private final Cursor left;
    private final Cursor right;
    private final int[] leftColumns;
    private final int[] rightColumns;
    private final JoinOptions options;
    private RowType lastRow;

    public JoinCursor(Cursor left, String[] leftColumnNames, Cursor right, String[] rightColumnNames,
                      JoinOptions options) {
        this.left = left;
        this.right = right;
        this.options = options;
        // Throws IllegalArgumentException from getColumnIndexOrThrow when a named column is
        // missing.
        leftColumns = indexes(left, leftColumnNames);
        rightColumns = indexes(right, rightColumnNames);
        reset();
    }

    /**
     * Starts the join again from the first rows, so a result handed over again walks the same rows.
     */
    public void reset() {
        left.moveToFirst();
        right.moveToFirst();
        lastRow = null;
    }

    private static int[] indexes(Cursor cursor, String[] names) {
        int[] columns = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = cursor.getColumnIndexOrThrow(names[i]);
        }
        return columns;
    }

    public boolean hasNext() {
        // Before the first nextRow: true if either cursor has any row, false when both are empty.
        if (lastRow == null) {
            return !left.isAfterLast() || !right.isAfterLast();
        }
        switch (lastRow) {
            case BOTH:
                // Both rows were consumed, so another result needs a further row on either side.
                return !left.isLast() || !right.isLast();
            case LEFT:
                return !left.isLast() || !right.isAfterLast();
            default:
                return !left.isAfterLast() || !right.isLast();
        }
    }

    public RowType nextRow() {
        // Trace left ids 1,3 and right id 3: the first call compares 1 with 3 and returns LEFT;
        // the next advances only left, compares 3 with 3 and returns BOTH, after which hasNext is
        // false.
        if (lastRow == RowType.BOTH || lastRow == RowType.LEFT) {
            left.moveToNext();
        }
        if (lastRow == RowType.BOTH || lastRow == RowType.RIGHT) {
            right.moveToNext();
        }
        boolean hasLeft = !left.isAfterLast();
        boolean hasRight = !right.isAfterLast();
        if (hasLeft && hasRight) {
            int result = options.compare(left, leftColumns, right, rightColumns);
            lastRow = result < 0 ? RowType.LEFT : result > 0 ? RowType.RIGHT : RowType.BOTH;
        } else {
            // One side is exhausted, so the other's rows come out one by one; callers must check
            // hasNext first, since a call with both exhausted also yields RIGHT.
            lastRow = hasLeft ? RowType.LEFT : RowType.RIGHT;
        }
        return lastRow;
    }
}
