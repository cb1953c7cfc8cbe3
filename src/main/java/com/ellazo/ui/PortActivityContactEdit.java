/*
 * Builds an editable contact from the intent, with one PhoneNumberItemView row per stored number
 * plus rows for numbers the user adds, and writes it back through ContactManager on save. Stored
 * entries belong to the contact from the start, while new ones wait in newEntries until save adds
 * them. On save the name is fixed, a friend's SIP addresses become URIs on the account's domain,
 * and the ellazo_sip IM entry is kept in step. The contact is then inserted or saved, the friend's
 * presence is subscribed, and the activity finishes.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactDetailItem;
import com.ellazo.manager.ContactManager;
import com.ellazo.util.NumberFormatter;
import com.ellazo.view.PhoneNumberItemView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds or edits a device contact. Extras: contactid (-1 = new), contactname and contactphone
 * (prefilled; the number is added as a new row), friend (the first row is a SIP address, saved
 * also as an "ellazo_sip" IM entry, which is what makes the contact a friend, so a contact with it
 * is edited as one; stored as a full SIP URI on the account's domain, and subscribed). Each number
 * is a PhoneNumberItemView row editing its entry in place; a removed row of a stored entry is
 * cleared, which saveContact turns into a delete.
 */
public class PortActivityContactEdit extends EllaZoBaseActivity implements Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * -1 means a new contact, and a stored id whose contact no longer loads also falls back to -1.
     */
    int contactId;
    boolean friend;
    Contact contact;
    EditText nameView;
    LinearLayout numbersView;
    /**
     * Entries not yet in the contact. Removing one's row drops it from here instead of emptying
     * its address.
     */
    final List<Contact.CheckableEntry> newEntries = new ArrayList<Contact.CheckableEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_edit);
        Intent intent = getIntent();
        contactId = intent.getIntExtra("contactid", -1);
        friend = intent.getBooleanExtra("friend", false);
        String name = intent.getStringExtra("contactname");
        String phone = intent.getStringExtra("contactphone");

        if (contactId > -1) {
            contact = ContactManager.loadContact(this, ContactsContract.Contacts.CONTENT_URI, contactId);
        }
        // A failed load turns the edit into a new contact, so save inserts instead of saving.
        if (contact == null) {
            contactId = -1;
            contact = new Contact(-1);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        toolbar.setTitle(contactId == -1 ? R.string.contact_new : R.string.contact_edit);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_contact_save);
        toolbar.setOnMenuItemClickListener(this);

        nameView = (EditText) findViewById(R.id.edit_name);
        // The contactname extra fills only a new contact; an existing contact keeps its own
        // display name.
        nameView.setText(contactId == -1 ? name : contact.getDisplayName());
        numbersView = (LinearLayout) findViewById(R.id.edit_numbers);
        findViewById(R.id.edit_add_number).setOnClickListener(this);

        for (ContactDetailItem item : contact.getCallEntries()) {
            addRow((Contact.CheckableEntry) item);
        }
        // Adds a row for a prefilled number, or one empty row when the contact has no numbers, as
        // for a new contact without contactphone.
        if (!TextUtils.isEmpty(phone) || numbersView.getChildCount() == 0) {
            // With friend set, the new row is a SIP address, which save turns into a URI.
            Contact.CheckableEntry entry = friend
                    ? new Contact.SipAddress(-1, phone, CommonDataKinds.SipAddress.TYPE_OTHER, null)
                    : new Contact.Phone(-1, phone, CommonDataKinds.Phone.TYPE_MOBILE, null);
            addRow(entry);
            newEntries.add(entry);
        }
        // A contact with an "ellazo_sip" entry is saved as a friend; a prefilled number stays a phone.
        friend |= contact.findSipAccount() != null;
    }

    void addRow(final Contact.CheckableEntry entry) {
        final PhoneNumberItemView row = new PhoneNumberItemView(this);
        row.setPhoneNumber(entry);
        row.setOnDeleteClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numbersView.removeView(row);
                // remove returns false for a stored entry, which has to stay in the contact for
                // the save to handle it, so only its address is emptied.
                if (!newEntries.remove(entry)) {
                    entry.address = "";
                }
            }
        });
        numbersView.addView(row);
    }

    @Override
    public void onClick(View v) {
        // The add-number button is the only view with this listener, so every click adds an empty
        // mobile row.
        Contact.Phone phone = new Contact.Phone(-1, "", CommonDataKinds.Phone.TYPE_MOBILE, null);
        addRow(phone);
        newEntries.add(phone);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.menu_contact_save) {
            return false;
        }
        String name = nameView.getText().toString().trim();
        List<ContactDetailItem> names = contact.getNames();
        // A contact without a name gets one whose given name is the whole typed text.
        if (names.isEmpty()) {
            Contact.StructuredName structuredName = new Contact.StructuredName(-1, name, 0, null);
            structuredName.setGivenName(name);
            contact.addName(structuredName);
        } else if (!name.equals(contact.getDisplayName())) {
            Contact.StructuredName structuredName = (Contact.StructuredName) names.get(0);
            structuredName.setGivenName(name);
            structuredName.setFamilyName("");
        }

        Account account = AccountManager.getDefaultAccount(this);
        String sipAddress = null;
        // New entries join the contact only here, so an entry whose row was removed before save
        // never reaches it.
        for (Contact.CheckableEntry entry : newEntries) {
            if (entry instanceof Contact.SipAddress) {
                contact.addSipAddress((Contact.SipAddress) entry);
            } else {
                contact.addPhone((Contact.Phone) entry);
            }
        }
        for (ContactDetailItem detail : contact.getSipAddresses()) {
            Contact.CheckableEntry entry = (Contact.CheckableEntry) detail;
            // Every SIP address is rewritten on each save of a friend, stored ones included.
            if (friend) {
                entry.address = NumberFormatter.toSipUri(entry.getAddress(), account.getDomain());
            }
            // The first non-empty address after the rewrite becomes the IM handle and the
            // subscription target; emptied addresses are skipped.
            if (sipAddress == null && !TextUtils.isEmpty(entry.getAddress())) {
                sipAddress = entry.getAddress();
            }
        }
        // A friend is a contact with an IM entry of the custom protocol "ellazo_sip" holding its
        // SIP address; the friends list reads only those entries.
        if (friend && sipAddress != null) {
            Contact.InstantMessage im = contact.findSipAccount();
            // An existing IM entry is updated rather than a second one added.
            if (im == null) {
                im = new Contact.InstantMessage(-1, sipAddress, CommonDataKinds.Im.TYPE_OTHER, null);
                im.setProtocol(CommonDataKinds.Im.PROTOCOL_CUSTOM);
                im.setCustomProtocol("ellazo_sip");
                contact.addInstantMessage(im);
            } else {
                im.setHandle(sipAddress);
            }
        }

        // contactId, not the contact object's own id, decides between insert and save.
        if (contactId == -1) {
            ContactManager.insertContact(this, contact, null);
        } else {
            ContactManager.saveContact(this, contact, null, ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.Data.CONTENT_URI);
        }
        if (friend && sipAddress != null) {
            // The subscription passes the text of the account's current presence status along with
            // the address.
            presenceNotifier.subscribePresence(sipAddress, getString(account.getPresenceStatusRes()));
        }
        // Finishes after every save; ContactDetailFragment reloads on resume, so it shows the
        // change.
        finish();
        return true;
    }
}
