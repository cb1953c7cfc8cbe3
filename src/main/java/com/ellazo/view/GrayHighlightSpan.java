/*
 * A ReplacementSpan that draws the covered text itself, on top of a rounded rectangle in the
 * span's own colour.
 */
package com.ellazo.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded background of the given colour and corner radius (the entered
 * receivers of a message).
 */
public class GrayHighlightSpan extends ReplacementSpan {
    private final int color;
    private final int radius;

    public GrayHighlightSpan(int color, int radius) {
        this.color = color;
        this.radius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Fills fm from the paint so the line keeps the height of normal text. The width returned
        // is just the text's width, so the span takes no extra room.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is saved here and put back
        // before the text is drawn with it.
        int textColor = paint.getColor();
        paint.setColor(color);
        // The rectangle spans the line from top to bottom and is exactly as wide as the text, with
        // no padding around the letters.
        canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(text, start, end), bottom), radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }
}
