/*
 * A ShapeDrawable that paints an oval in the badge colour and then centres a line of text on it.
 * The nested Builder collects text colour, font, size, case and intrinsic size. buildRound copies
 * those values into a new drawable, so later changes to the builder leave badges already built
 * unchanged. The text size is chosen at draw time from the bounds unless a fixed size was set.
 */
package com.ellazo.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round coloured drawable with a short text in its middle (unread counts, avatar letters).
 * Made through builder().beginConfig()...endConfig().buildRound(text, color).
 */
public class BadgeBuilder extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private BadgeBuilder(Builder builder, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        // Upper-casing uses the device's default locale and happens once here, not at each draw.
        this.text = builder.toUpperCase ? text.toUpperCase() : text;
        width = builder.width;
        height = builder.height;
        fontSize = builder.fontSize;
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // A size of zero or less, including the builder's default -1, means half the shorter side:
        // bounds of 48 by 40 pixels give a 20-pixel text.
        int size = fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2;
        textPaint.setTextSize(size);
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs sit centred on centerY.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The builder's default of -1 means no intrinsic size, so the drawable takes whatever
        // bounds its view gives it.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        /**
         * -1 leaves the size to draw, which derives it from the bounds.
         */
        private int fontSize = -1;
        private boolean bold;
        private boolean toUpperCase;
        private int width = -1;
        private int height = -1;

        /**
         * beginConfig and endConfig change nothing and return the same builder; they only mark the
         * configuration part of the chain.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public BadgeBuilder buildRound(String text, int color) {
            return new BadgeBuilder(this, text, color);
        }
    }
}
