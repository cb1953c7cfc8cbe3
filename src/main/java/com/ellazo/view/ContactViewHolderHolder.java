/*
 * Plain containers that bundle the child views of one list row, one nested class per row kind; the
 * outer class has no members of its own. Every field is public and starts as null, and nothing in
 * these classes fills or checks it. Each adapter must therefore assign every field it later reads.
 */
package com.ellazo.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The row view holders of the adapters; each field is bound from the row layout's ids.
 */
public class ContactViewHolderHolder {

    public static class CallDetailViewHolder {
        public ImageView callTypeImage;
        public TextView startTimeText;
        public TextView connectTimeText;
        public TextView inOutText;
    }

    public static class CallHistoryViewHolder {
        public View rootView;
        public CheckBox checkBox;
        /**
         * avatarImage is a RoundedImageView here and in ChildViewHolder and ContactViewHolder, but
         * a plain ImageView in MessageViewHolder and SubscribeHolder. Code that handles all of
         * them alike must use the ImageView type.
         */
        public RoundedImageView avatarImage;
        public TextView avatarText;
        public TextView nameText;
        public TextView numberText;
        public TextView startTimeText;
        public View moreButton;
    }

    public static class CallRuleHolder {
        public ImageView deleteView;
        public ImageView moverView;
        public TextView nameView;
    }

    public static class ChildViewHolder {
        public CheckBox checkBox;
        public TextView nameView;
        public TextView avatarText;
        public RoundedImageView avatarImage;
    }

    public static class ContactViewHolder {
        public CheckBox checkBox;
        public TextView nameView;
        public TextView avatarText;
        public RoundedImageView avatarImage;
        public TextView presence;
    }

    public static class MessageViewHolder {
        public CheckBox checkBox;
        public TextView remoteText;
        public TextView dateText;
        public TextView contentText;
        public TextView avatarText;
        public ImageView avatarImage;
    }

    public static class PhoneHolder {
        public TextView numberView;
        public TextView typeView;
        /**
         * Each phone row carries three separate action icons: audio call, video call and message.
         */
        public ImageView audioCallView;
        public ImageView videoCallView;
        public ImageView sendMsgView;
    }

    public static class PhoneViewHolder {
        public TextView titleView;
        public CheckBox checkBox;
    }

    public static class UserHolder {
        public View itemView;
        public TextView nameView;
        public ImageView deleteView;
    }

    public static class RecordFileHolder {
        public TextView name;
        public TextView description;
        public TextView length;
        public CheckBox checkBox;
    }

    public static class SubscribeHolder {
        public TextView remoteName;
        public TextView date;
        public TextView content;
        public TextView avatarText;
        public ImageView avatarImage;
        public CheckBox checkBox;
        /**
         * accept and reject are TextViews, not buttons; nothing here gives them click behaviour.
         */
        public TextView accept;
        public TextView reject;
    }
}
