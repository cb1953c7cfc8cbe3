/*
 * Shows one device contact, read from the contacts provider by the id in its arguments, and lets
 * the user call, message, star or edit it. onCreateView builds the toolbar and a list whose
 * adapter shares the phones list. onResume reloads the contact each time, and bindContact then
 * refills phones and the footer, so bindContact depends on the views onCreateView made. Row button
 * clicks reach onClick with the number in the view's tag. A contact that does not load, including
 * the default id -1 when no arguments are given, finishes the host activity.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.adapter.ContactPhoneAdapter;
import com.ellazo.database.CallLogDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactDetailItem;
import com.ellazo.manager.ContactManager;
import com.ellazo.util.NumberFormatter;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one device contact (EXTRA_ARGS contact_id): photo or initials, name, the numbers and SIP
 * addresses with call and message buttons, and a footer with the favourite switch, the
 * organisation and the name parts. The toolbar's edit item opens PortActivityContactEdit; the
 * contact is read again on every resume so an edit shows on return.
 */
public class ContactDetailFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, Toolbar.OnMenuItemClickListener {

    /**
     * Stays -1 unless the arguments give an id; loadContact is called with it either way.
     */
    int contactId = -1;
    Contact contact;
    /**
     * The adapter is given this list, so bindContact changes it in place instead of replacing it.
     */
    final List<Contact.CheckableEntry> phones = new ArrayList<Contact.CheckableEntry>();
    ContactPhoneAdapter adapter;
    View footer;
    CheckBox favoriteCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are nested: the fragment's arguments hold a Bundle under EXTRA_ARGS, and
        // that Bundle holds contact_id.
        Bundle args = getArguments() == null ? null : getArguments().getBundle("EXTRA_ARGS");
        if (args != null) {
            contactId = args.getInt("contact_id", -1);
        }
        View view = inflater.inflate(R.layout.contact_detail, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes the whole activity instead of going through
                // BaseFragment's back chain.
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_contact_detail);
        toolbar.setOnMenuItemClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.detail_phones);
        footer = inflater.inflate(R.layout.activity_main_contact_fragment_detail_footer, listView, false);
        // The footer is added as a non-selectable list footer, so the favourite, organisation and
        // name fields scroll with the numbers.
        listView.addFooterView(footer, null, false);
        favoriteCheck = (CheckBox) footer.findViewById(R.id.fragment_detail_favorite);
        adapter = new ContactPhoneAdapter(getActivity(), phones);
        adapter.setClickListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows any edits made in PortActivityContactEdit, which this
        // screen starts.
        contact = ContactManager.loadContact(getActivity(), ContactsContract.Contacts.CONTENT_URI, contactId);
        if (contact == null) {
            getActivity().finish();
            return;
        }
        bindContact();
    }

    void bindContact() {
        View view = getView();
        ((TextView) view.findViewById(R.id.detail_name)).setText(contact.getDisplayName());
        ImageView photoView = (ImageView) view.findViewById(R.id.detail_photo);
        TextView avatarText = (TextView) view.findViewById(R.id.detail_avatar_text);
        // Exactly one of the photo and the initials is visible; without a photo, the contact's
        // search key is shown as the avatar text.
        boolean hasPhoto = contact.getPhoto() != null;
        photoView.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        avatarText.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
        if (hasPhoto) {
            photoView.setImageBitmap(contact.getPhoto());
        } else {
            avatarText.setText(contact.getSearchKey());
        }

        phones.clear();
        // getCallEntries must yield only CheckableEntry items, because each one is cast.
        for (ContactDetailItem item : contact.getCallEntries()) {
            phones.add((Contact.CheckableEntry) item);
        }
        adapter.notifyDataSetChanged();

        // The listener is detached while the box is set from stored data, so binding does not call
        // setStarred; it is reattached right after.
        favoriteCheck.setOnCheckedChangeListener(null);
        // Starred is stored as an int, and only 1 counts as a favourite.
        favoriteCheck.setChecked(contact.getStarred() == 1);
        favoriteCheck.setOnCheckedChangeListener(this);
        showFavorite(favoriteCheck.isChecked());
        // Only the first Organization entry fills the footer. With none, the fields keep the text
        // from the layout or from an earlier bind.
        for (ContactDetailItem item : contact.getOrganizations()) {
            if (item instanceof Contact.Organization) {
                Contact.Organization org = (Contact.Organization) item;
                setText(R.id.fragment_detail_compony, org.getCompany());
                setText(R.id.fragment_detail_department, org.getDepartment());
                setText(R.id.fragment_detail_job, org.getTitle());
                break;
            }
        }
        // As with the organisation, only the first StructuredName is shown, and the fields are not
        // cleared when there is none.
        for (ContactDetailItem item : contact.getNames()) {
            if (item instanceof Contact.StructuredName) {
                Contact.StructuredName name = (Contact.StructuredName) item;
                setText(R.id.fragment_detail_familyname, name.getFamilyName());
                setText(R.id.fragment_detail_givingname, name.getGivenName());
                break;
            }
        }
    }

    private void setText(int id, String text) {
        ((TextView) footer.findViewById(id)).setText(text);
    }

    private void showFavorite(boolean starred) {
        setText(R.id.fragment_detail_favorite_description, getString(starred
                ? R.string.history_fragment_detail_in_favorite
                : R.string.history_fragment_detail_not_favorite));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes the star straight to the provider by contactId; the contact object is not updated
        // until the next resume reloads it.
        ContactManager.setStarred(getActivity(), contactId, isChecked);
        showFavorite(isChecked);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_contact_edit) {
            Intent intent = new Intent(getActivity(), PortActivityContactEdit.class);
            intent.putExtra("contactid", contactId);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons must carry the row's number as a String in their tag.
        String number = (String) v.getTag();
        switch (v.getId()) {
            case R.id.activity_main_contact_fragment_detail_audiocall: {
                // As on the dial pad: login state 1 means logged in, and the call is logged under
                // the remote row of this contact.
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(getActivity(), R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                    break;
                }
                Account account = AccountManager.getDefaultAccount(getActivity());
                String sipUri = NumberFormatter.toSipUri(number, account.getDomain());
                // The remote id is looked up by the SIP URI together with the contact's name and
                // id, then narrowed to int for makeCall.
                long remoteId = CallLogDao.queryRemoteIdWithContact(getActivity().getContentResolver(),
                        sipUri, contact.getDisplayName(), contactId);
                ((EllaZoBaseActivity) getActivity()).makeCall((int) remoteId, number, Call.MEDIA_TYPE_AUDIO);
                break;
            }
            case R.id.activity_main_contact_fragment_detail_sendmsg:
                // Messages use the raw number, not the SIP URI built for calls.
                PortActivityChat.startByUri(getActivity(), number, contactId, contact.getDisplayName());
                break;
        }
    }
}
