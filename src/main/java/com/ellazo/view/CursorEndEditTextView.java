/*
 * EditText whose setTextCursorEnd overloads take a string resource id or a CharSequence, set the
 * text, and then move the cursor after the last character.
 */
package com.ellazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class CursorEndEditTextView extends android.support.v7.widget.AppCompatEditText {

	/**
	 * @param context
	 * @param attrs
	 */
	public CursorEndEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 设置文本，光标在最后一个字符的后面
	 * 
	 * @param resid id
	 */
	public final void setTextCursorEnd(int resid) {
		String text = getContext().getResources().getString(resid);
		setText(text);
		// Skipped for null or empty text, where there is no last character to move to.
		if (!TextUtils.isEmpty(text)) {
			setSelection(text.length());
		}
	}

	/**
	 * 在最后一个字符的后面加上光标
	 * 
	 * @param text text
	 */
	public final void setTextCursorEnd(CharSequence text) {
		setText(text);
		if (!TextUtils.isEmpty(text)) {
			setSelection(text.length());
		}
	}
}
