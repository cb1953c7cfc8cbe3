package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsStoreProvider;

/** A contact written to the phone's contacts store (its stand-in) reads back the same. */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    @Test
    public void insertedContactLoadsWithItsNamesAndNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);

        Contact contact = new Contact(-1, null);
        Contact.StructuredName name = new Contact.StructuredName(-1, null, 0, null);
        name.setGivenName("Ann");
        name.setFamilyName("Lee");
        contact.addName(name);
        contact.addPhone(new Contact.Phone(-1, "5551234", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null));
        contact.addSipAddress(new Contact.SipAddress(-1, "sip:ann@example.com", 1, null));

        int id = ContactManager.insertContact(app, contact, null);
        Contact back = ContactManager.loadContact(app, ContactsContract.Contacts.CONTENT_URI, id);

        assertEquals("Ann Lee", back.getDisplayName());
        Contact.StructuredName backName = (Contact.StructuredName) back.getNames().get(0);
        assertEquals("Ann", backName.getGivenName());
        assertEquals("Lee", backName.getFamilyName());
        assertEquals("5551234", ((Contact.Phone) back.getPhones().get(0)).getAddress());
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ((Contact.Phone) back.getPhones().get(0)).getType());
        assertEquals("sip:ann@example.com", ((Contact.SipAddress) back.getSipAddresses().get(0)).getAddress());
    }
}
