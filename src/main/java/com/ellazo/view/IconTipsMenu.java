/*
 * A FrameLayout that stacks a centred icon and a corner badge image. setNumTips gives the badge a
 * round BadgeBuilder drawable showing the count, and setTipsVisable shows or hides it. Taps
 * anywhere on the frame are passed to the registered listener, together with the index given at
 * registration.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sms.telecomniue.R;

/**
 * A toolbar action view: an icon with a small count badge in its top right corner.
 */
public class IconTipsMenu extends FrameLayout implements View.OnClickListener {

    public interface OnClickListener {
        void onClick(int index);
    }

    private final ImageView tipsView;
    private OnClickListener clickListener;
    private int clickIndex;

    public IconTipsMenu(Context context) {
        this(context, null);
    }

    public IconTipsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The icon takes a fixed square of the avatar_size dimension, centred in the frame.
        int size = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(android.R.drawable.ic_menu_myplaces);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(iconView, new LayoutParams(size, size, Gravity.CENTER));
        tipsView = new ImageView(context);
        // The badge starts hidden. setNumTips only changes its picture, so callers must also call
        // setTipsVisable to show it.
        tipsView.setVisibility(INVISIBLE);
        addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The frame is its own click listener, and ImageViews are not clickable by default, so
        // taps on the children reach the frame.
        super.setOnClickListener(this);
    }

    public void setTipsVisable(int visibility) {
        tipsView.setVisibility(visibility);
    }

    public void setNumTips(int count) {
        // Twice the text size becomes the badge's intrinsic width and height, which the
        // wrap_content badge view takes on.
        int size = getResources().getDimensionPixelSize(R.dimen.textsize_unsee) * 2;
        // Counts above 99 show "..." to fit the circle; a count of 7 shows "7".
        tipsView.setImageDrawable(BadgeBuilder.builder().beginConfig().textColor(Color.WHITE).width(size).height(size)
                .endConfig().buildRound(count > 99 ? ".." : "" + count, getResources().getColor(R.color.ellazo_color_red)));
    }

    public void setOnClickListener(int index, OnClickListener listener) {
        // Only one listener and index are kept, so a second call replaces both.
        clickIndex = index;
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(clickIndex);
        }
    }
}
