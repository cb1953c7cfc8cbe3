/*
 * Draws a vertical index strip of the letters A to Z plus # and reports which letter the finger is
 * over. dispatchTouchEvent maps the touch y to a letter by splitting the view height into
 * LETTERS.length equal bands. onDraw uses the same split to place each letter. The listener gets
 * the letter on down and move, and onTouchReleased on up or cancel. The pressed flag, set on down
 * and cleared on up or cancel, makes onDraw paint a gray background while the strip is held.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sms.telecomniue.R;

public class ContactSideBar extends View{

	/**
	 * Both the touch mapping and onDraw divide by this array's length, so touch bands and drawn
	 * rows always match.
	 */
	public static String[] LETTERS = {"A","B","C","D","E","F","G","H"
			,"I","J","K","L","M","N","O","P","Q"
			,"R","S","T","U","V","W","X","Y","Z","#"};

	private TouchLetterListener listener;

	private Paint paint = new Paint();

	private boolean pressed;

	public ContactSideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContactSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		float height = getHeight();
		// Truncation picks the band. With height 540, y = 100 gives (int)(100 / 540 * 27) = 5, the
		// letter F. A slight move above the view, such as y = -10, gives -0.5, which truncates to
		// 0 (A). Points past the bottom give 27 or more and are dropped by the range checks below.
		int index = (int) (y / height * LETTERS.length);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				if (index > -1 && index < LETTERS.length) {
					if(listener != null) {
						listener.onTouchingLetter(LETTERS[index]);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				pressed = false;
				if(listener != null) {
					listener.onTouchReleased();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (index > -1 && index < LETTERS.length) {
					if(listener != null) {
						listener.onTouchingLetter(LETTERS[index]);
					}
				}
				// Moves return without invalidate; only DOWN, UP and CANCEL change pressed, so only
				// they need a redraw.
				return true;
			default:
				return true;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(pressed) {
			canvas.drawColor(Color.parseColor("#CFCFCF"));
		}
		int height = getHeight();
		int width = getWidth();
		// The rows share the whole height as the touch mapping does, e.g. 550 / 27 = 20.37 px.
		float itemHeight = (float) height / LETTERS.length;
		for(int i = 0; i < LETTERS.length; i++) {
			paint.setColor(getResources().getColor(R.color.ellazo_color_darkgray));
			paint.setAntiAlias(true);
			paint.setTextSize(24);
			// Centres each letter horizontally by subtracting half its measured width.
			float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at the bottom edge of row i, so each letter is drawn upward inside
			// its own row.
			float y = i * itemHeight + itemHeight;
			canvas.drawText(LETTERS[i], x, y, paint);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops the callbacks.
	 */
	public void setOnTouchingLetterChangedListener(TouchLetterListener listener) {
		this.listener = listener;
	}

	public interface TouchLetterListener {

		void onTouchingLetter(String letter);

		void onTouchReleased();
	}

}
