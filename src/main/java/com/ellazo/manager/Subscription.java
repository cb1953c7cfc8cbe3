/*
 * Holds one presence request from the subscribe table: fixed identity fields set at construction,
 * an answer state in action, and two separate flags. seen is set by touch, and checked is the
 * Checkable state a list toggles for multi-select. action starts at 0 until setAction gives 1 or
 * 2, which isAccepted and isRejected test.
 */
package com.ellazo.manager;

import android.widget.Checkable;

/**
 * One presence request from the subscribe table. action: 0 pending, 1 accepted, 2 rejected.
 */
public class Subscription implements Checkable {
    private final String namespace;
    private final String remote;
    private final String displayName;
    private final String desc;
    private final long time;
    private final int id;
    /**
     * Any value other than 1 or 2 makes both isAccepted and isRejected false.
     */
    private int action;
    private boolean seen;
    /**
     * Selection state for a multi-select list, kept apart from action and seen.
     */
    private boolean checked;

    public Subscription(String namespace, String remote, String displayName, String desc, long time, int id) {
        this.namespace = namespace;
        this.remote = remote;
        this.displayName = displayName;
        this.desc = desc;
        this.time = time;
        this.id = id;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isAccepted() {
        return action == 1;
    }

    public boolean isRejected() {
        return action == 2;
    }

    public int getId() {
        return id;
    }

    public String getRemote() {
        return remote;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The text the requester sent with the request.
     */
    public String getContent() {
        return desc;
    }

    /**
     * Marks the request as seen by the user.
     */
    public void touch() {
        seen = true;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
    }
}
