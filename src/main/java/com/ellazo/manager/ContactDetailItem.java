/*
 * Holds one editable contact data row and turns it into the column values written to the contacts
 * provider; getAction uses rowId to decide whether the row still has to be inserted.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One data row of a contact (ContactsContract.Data): the value in address (DATA1), the type
 * (DATA2) and the custom label (DATA3). rowId is the data row's _id, -1 for an entry not stored
 * yet.
 */
public class ContactDetailItem {

    public enum Action {
        ACTION_ADD, ACTION_DEL, ACTION_NONE
    }

    public int id;
    public String address;
    public int type;
    public String label;
    public int rowId;
    public String displayName;

    /**
     * rowId starts equal to id, so an item built with a negative id counts as not stored and
     * getAction returns ACTION_ADD.
     */
    public ContactDetailItem(int id, String address, int type, String label) {
        this.id = id;
        this.rowId = id;
        this.address = address;
        this.type = type;
        this.label = label;
    }

    public boolean isValid() {
        return hasData();
    }

    /**
     * An entry without a stored row is added; a stored one is updated (or removed when emptied).
     */
    public Action getAction() {
        return rowId < 0 ? Action.ACTION_ADD : Action.ACTION_NONE;
    }

    /**
     * A null address and an empty address both count as no data, so such an item is not valid.
     */
    boolean hasData() {
        return !TextUtils.isEmpty(address);
    }

    /**
     * Only the three data columns are filled; the row's mimetype and owning contact are not set
     * here.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("data1", address);
        values.put("data2", type);
        values.put("data3", label);
        return values;
    }
}
