/*
 * AutoCompleteTextView whose enoughToFilter always returns true, so filtering and the suggestion
 * dropdown start with any amount of typed text, even none.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class DropDownListTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {
    public DropDownListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
