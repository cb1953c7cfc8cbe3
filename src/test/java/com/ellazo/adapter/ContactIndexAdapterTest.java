/*
 * Checks that ContactIndexAdapter groups contacts under their first letter, with names that do not
 * start with a letter placed last under "#". It also checks that a checked mark follows a
 * contact's id when the list changes. The adapter is built over the same list the test later
 * changes. After notifyDataSetChanged, or update(null, null) as an observed source would call it,
 * the groups are rebuilt from that list. The second path must also notify registered
 * DataSetObservers.
 */
package com.ellazo.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ellazo.manager.Contact;
import com.sms.telecomniue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactIndexAdapterTest {

    @Test
    public void groupsByFirstLetterWithHashLastAndKeepsChecksById() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Contact> contacts = new ArrayList<>();
        contacts.add(contact(1, "Carl"));
        contacts.add(contact(2, "9lives"));
        contacts.add(contact(3, "Anna"));
        contacts.add(contact(4, ""));
        contacts.add(contact(5, "Adam"));
        ContactIndexAdapter adapter = new ContactIndexAdapter(activity, contacts);
        // A digit-initial name and an empty name both land in "#", after the letters; "A" holds
        // two contacts, so group 0 has two children.
        assertEquals("[A, C, #]", groups(adapter));
        assertEquals(2, adapter.getChildrenCount(0));

        // Marks contact id 1 as checked, with no row view given.
        adapter.setChecked(null, 1, true);
        // Inserting at index 0 shifts every position and adds a "B" group before "C". A mark
        // stored by position would now point at the wrong contact.
        contacts.add(0, contact(6, "Bea"));
        adapter.notifyDataSetChanged();

        assertEquals("[A, B, C, #]", groups(adapter));
        // Group 2 is now "C", and its first child still has id 1. The checked mark below is
        // therefore tied to that id.
        assertEquals(1, adapter.getChildId(2, 0));
        ExpandableListView list = new ExpandableListView(activity);
        // The parent list is in multiple-choice mode, as in multi-select, before the child rows
        // are built.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        CheckBox carl = adapter.getChildView(2, 0, true, null, list).findViewById(R.id.contacts_item_radiobox);
        CheckBox bea = adapter.getChildView(1, 0, true, null, list).findViewById(R.id.contacts_item_radiobox);
        assertTrue(carl.isChecked());
        assertFalse(bea.isChecked());
        // getCheckedIds reports contact ids, not list positions.
        assertEquals(List.of(1), adapter.getCheckedIds());

        // A change reported by the observed source reaches the list as well.
        boolean[] told = {false};
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                told[0] = true;
            }
        });
        contacts.add(contact(7, "Dan"));
        adapter.update(null, null);
        assertTrue(told[0]);
        assertEquals("[A, B, C, D, #]", groups(adapter));
    }

    /**
     * Joins the group keys with List.toString, giving strings such as "[A, C, #]".
     */
    private static String groups(ContactIndexAdapter adapter) {
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            keys.add(adapter.getGroup(i));
        }
        return keys.toString();
    }

    private static Contact contact(int id, String name) {
        Contact contact = new Contact(id, name);
        contact.setSummary(name);
        return contact;
    }
}
