/*
 * Collects one message's settings through chained setters and turns them into a new view tree in
 * build(); nothing is reused between calls. The root stacks an optional time line above a
 * horizontal row that holds a check box, the avatar and a column with the name and the text
 * bubble. For outgoing messages the column and the avatar swap places. The group position and the
 * side change set the top spacing, whether the name shows and which bubble corners are rounded.
 */
package com.ellazo.view.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.view.BadgeBuilder;
import com.sms.telecomniue.R;

/**
 * Builds one chat row: an optional time line, then the selection box, the avatar and the bubble
 * (name above the text), on the right for outgoing messages and on the left for incoming ones.
 * The group position (1 head, 2 middle, 3 tail) rounds the bubble's corners so a run of messages
 * from one side reads as one block.
 */
public class ChatBubbleView {
    private final Context context;
    private boolean outgoing;
    private String content;
    /**
     * Only outgoing messages read this; false adds the error icon at the bubble's end.
     */
    private boolean sendSuccess = true;
    private String time;
    private String name;
    /**
     * Adds extra top space to the head of a run when the sender differs from the row above.
     */
    private boolean sideChanged;
    private boolean avatarVisible = true;
    /**
     * When null, a round badge with the first letter of the name is drawn instead.
     */
    private Bitmap avatar;
    /**
     * Values other than 1, 2 or 3 get the spacing, corners and missing name of a middle bubble.
     */
    private int groupPosition = 1;

    public ChatBubbleView(Context context) {
        this.context = context;
    }

    public ChatBubbleView setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
        return this;
    }

    public ChatBubbleView setContent(String content) {
        this.content = content;
        return this;
    }

    public ChatBubbleView setSendSuccess(boolean success) {
        sendSuccess = success;
        return this;
    }

    public ChatBubbleView setTime(String time) {
        this.time = time;
        return this;
    }

    public ChatBubbleView setName(String name) {
        this.name = name;
        return this;
    }

    public ChatBubbleView setSideChanged(boolean changed) {
        sideChanged = changed;
        return this;
    }

    public ChatBubbleView setAvatarVisible(boolean visible) {
        avatarVisible = visible;
        return this;
    }

    public ChatBubbleView setAvatar(Bitmap avatar) {
        this.avatar = avatar;
        return this;
    }

    public ChatBubbleView setGroupPosition(int position) {
        groupPosition = position;
        return this;
    }

    public View build() {
        // 8 dp converted to pixels for this display, so 16 px at density 2; it is the base unit
        // for the gaps below.
        int pad = dp(8);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A head bubble gets a top gap of 8 dp, or 16 dp when the side changed. Middle and tail
        // bubbles get 1 dp, as does every bottom, so the bubbles of one run sit 2 dp apart.
        root.setPadding(pad, groupPosition == 1 ? (sideChanged ? pad * 2 : pad) : dp(1), pad, dp(1));
        // A null time omits the time line; an empty string still adds an empty line.
        if (time != null) {
            TextView timeView = new TextView(context);
            timeView.setText(time);
            timeView.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(timeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout row = new LinearLayout(context);
        row.setGravity(outgoing ? Gravity.END : Gravity.START);
        CheckBox checkBox = new CheckBox(context);
        // A fixed id lets holders of the row find the box with findViewById to set its checked
        // state.
        checkBox.setId(R.id.chat_item_radiobox);
        // The list item takes the clicks, so the box only shows the state.
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        row.addView(checkBox);

        int size = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        ImageView avatarView = new ImageView(context);
        if (avatar != null) {
            avatarView.setImageBitmap(avatar);
        } else {
            // Only the first character is used, and the badge config upper-cases it; a null or
            // empty name gives "?".
            String initial = TextUtils.isEmpty(name) ? "?" : name.substring(0, 1);
            avatarView.setImageDrawable(BadgeBuilder.builder().beginConfig().toUpperCase().endConfig()
                    .buildRound(initial, context.getResources().getColor(R.color.ellazo_color_gray)));
        }
        // A hidden avatar keeps its room, so the bubbles of one run line up.
        avatarView.setVisibility(avatarVisible ? View.VISIBLE : (outgoing ? View.GONE : View.INVISIBLE));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The column fills all the width the box and avatar leave, so this gravity is what pushes
        // the name and bubble towards the avatar's side.
        column.setGravity(outgoing ? Gravity.END : Gravity.START);
        column.setPadding(pad, 0, pad, 0);
        // Only the head of a run names its sender; middle and tail bubbles sit directly under it.
        if (groupPosition == 1 && !TextUtils.isEmpty(name)) {
            TextView nameView = new TextView(context);
            nameView.setText(name);
            column.addView(nameView, wrap());
        }
        TextView bubble = new TextView(context);
        bubble.setText(content);
        bubble.setPadding(pad + dp(4), pad, pad + dp(4), pad);
        bubble.setTextColor(outgoing ? Color.WHITE : context.getResources().getColor(R.color.ellazo_color_text));
        bubble.setBackground(bubbleShape());
        // Puts the platform's error icon to the right of the text, inside the bubble.
        if (outgoing && !sendSuccess) {
            bubble.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.stat_notify_error, 0);
        }
        column.addView(bubble, wrap());

        // Outgoing rows run box, column, avatar; incoming rows run box, avatar, column. The
        // column's zero width with weight 1 makes it take the space left over.
        if (outgoing) {
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        } else {
            row.addView(avatarView, new LinearLayout.LayoutParams(size, size));
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Round corners, except the ones on the sender's side where the bubble joins the one above
     * (middle and tail) or below (head and middle of a run).
     */
    private GradientDrawable bubbleShape() {
        // A run's joined sides get 4 dp corners and the rest get 16 dp. An incoming middle bubble
        // (2) has 4 dp top-left and bottom-left corners and 16 dp on both right corners; an
        // outgoing head (1) has only its bottom-right corner at 4 dp.
        float big = dp(16), small = dp(4);
        float top = groupPosition == 1 ? big : small;
        float bottom = groupPosition == 3 ? big : small;
        float topLeft = outgoing ? big : top, topRight = outgoing ? top : big;
        float bottomLeft = outgoing ? big : bottom, bottomRight = outgoing ? bottom : big;
        GradientDrawable shape = new GradientDrawable();
        // GradientDrawable reads the array as x,y radius pairs, clockwise from top-left, so each
        // corner's radius appears twice.
        shape.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        shape.setColor(context.getResources().getColor(outgoing ? R.color.ellazo_color_blue : R.color.ellazo_color_lightgray));
        return shape;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // The result is truncated, not rounded, so 1 dp at density 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
