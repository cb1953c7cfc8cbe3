/*
 * Dial pad screen: keypad buttons append characters to a number field, delete shortens or clears
 * it, and a select button opens the contact picker, whose result fills the field and records the
 * picked contact id and name. The audio and video handlers look up a remote id through CallLogDao,
 * using the picked contact only while the field still matches the picked number, then ask the
 * activity to place the call and clear the field. With an empty field they fill in the number of
 * the last call instead of dialling. The toolbar shows the default account's name and status
 * items, and a CALL URI passed in the arguments prefills the field on resume.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.database.CallLogDao;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.Contact;
import com.ellazo.util.NumberFormatter;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.MyGridLayout;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

public class DialpadFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, TextWatcher,
        View.OnClickListener, View.OnLongClickListener {

    final int keyMask = 43987;
    final int dialRequest = 9473;
    /**
     * Request code for the contact picker; onActivityResult acts only on results carrying this
     * code.
     */
    final int selectRequest = 5435;
    CursorEndEditTextView phoneNumberView;
    Uri contactUri = null;
    /**
     * Picked contact, set by onActivityResult; it is used only while the field text still equals
     * the tag stored with it.
     */
    int contactId = 0;
    String displayName = "";
    Context context = null;
    List<Contact> groups = new ArrayList<Contact>();
    List<Object> items = new ArrayList<Object>();
    int pendingCount = 0;
    private Toolbar toolbar;

    /**
     * Expects the first 12 children of the grid to be the keys, in the same order as the two
     * string arrays, and both arrays to have at least 12 entries.
     */
    private void bindKeypad(MyGridLayout parentView) {
        String[] numbers = getResources().getStringArray(R.array.keynumber_values);
        String[] letters = getResources().getStringArray(R.array.keyletter_values);
        for (int i = 0; i < 12; i++) {
            View button = parentView.getChildAt(i);
            button.setOnClickListener(this);
            TextView number = (TextView) button.findViewById(R.id.keynumber);
            TextView letter = (TextView) button.findViewById(R.id.keyletter);
            number.setText(numbers[i]);
            letter.setText(letters[i]);
        }
        // Only the 0 key gets a long-press, which appends "+" in onLongClick.
        parentView.findViewById(R.id.activity_main_fragment_dial_0).setOnLongClickListener(this);
    }

    private void bindViews(View view) {
        MyGridLayout dialpadLayout = (MyGridLayout) view.findViewById(R.id.dialpad_digits);
        bindKeypad(dialpadLayout);
        // call audio button
        view.findViewById(R.id.activity_main_fragment_dial_audio_ll).setOnClickListener(this);

        // call video button
        view.findViewById(R.id.activity_main_fragment_dial_video).setOnClickListener(this);
        // voice mail button
        view.findViewById(R.id.activity_main_fragment_dial_vm_ll).setOnClickListener(this);
        // the voice mail button is hidden for these build flavours
        if ("examplecarrier".equals("sms")) {
            view.findViewById(R.id.activity_main_fragment_dial_vm_ll).setVisibility(View.INVISIBLE);
        }
        if ("examplecarrier".equals("examplecarrier")) {
            view.findViewById(R.id.activity_main_fragment_dial_vm_ll).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.dialpad_deletenumber).setOnClickListener(this);
        view.findViewById(R.id.dialpad_deletenumber).setOnLongClickListener(this);

        // select contact button
        view.findViewById(R.id.dialpad_selectnumber).setOnClickListener(this);

        // phone number text view
        phoneNumberView = (CursorEndEditTextView) view.findViewById(R.id.dialpad_phonenumber);
        // The watcher callbacks in this class are empty, so registering changes nothing on its
        // own.
        phoneNumberView.addTextChangedListener(this);
    }

    /**
     * Sets the toolbar status items from the default account; with no default account the items
     * are left as they are. Do-not-disturb shows its own item and hides forwarding.
     */
    private void updateMenuItems() {
        Account account = AccountManager.getDefaultAccount(baseActivity);
        if (account != null) {
            if (account.isDoNotDisturb()) {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(true);
                toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
            } else {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(false);
                if (account.getForwardMode() != 0) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                }

                // This check sets the forwarding item's final visibility: shown only when the
                // forward mode is non-zero and a forward target is set.
                if (account.getForwardMode() != 0 && !TextUtils.isEmpty(account.getForwardTo())) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every toolbar item click is consumed without any action.
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with a non-empty number is used. The tag marks the field as holding
        // the picked number; any later edit breaks the equality check in the call handlers, so the
        // picked contact is then ignored.
        if (requestCode == selectRequest && resultCode == Activity.RESULT_OK) {
            String phone = data.getStringExtra("number");
            if (!TextUtils.isEmpty(phone)) {
                contactId = data.getIntExtra("contactid", 0);
                displayName = data.getStringExtra("displayname");
                phoneNumberView.setTextCursorEnd(phone);
                phoneNumberView.setTag(phone);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_main_fragment_dial_9:
                // Each key appends its character and moves the cursor to the end; the view id
                // decides the character, so ids and labels must stay paired.
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "9");
                break;
            case R.id.activity_main_fragment_dial_8:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "8");
                break;
            case R.id.activity_main_fragment_dial_7:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "7");
                break;
            case R.id.activity_main_fragment_dial_6:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "6");
                break;
            case R.id.activity_main_fragment_dial_5:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "5");
                break;
            case R.id.activity_main_fragment_dial_4:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "4");
                break;
            case R.id.activity_main_fragment_dial_3:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "3");
                break;
            case R.id.activity_main_fragment_dial_2:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "2");
                break;
            case R.id.activity_main_fragment_dial_1:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "1");
                break;
            case R.id.activity_main_fragment_dial_star:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "*");
                break;
            case R.id.activity_main_fragment_dial_0:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "0");
                break;
            case R.id.activity_main_fragment_dial_sharp:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "#");
                break;
            case R.id.dialpad_deletenumber:
                String number = "";
                // Removes the last character, so "123" becomes "12"; one character or none leaves
                // an empty field.
                if (phoneNumberView.getText().length() > 1) {
                    number = phoneNumberView.getText()
                            .toString()
                            .substring(0, phoneNumberView.length() - 1);
                }
                phoneNumberView.setTextCursorEnd(number);

                break;
            case R.id.dialpad_selectnumber: {
                Intent intent = new Intent();
                // The result comes back through onActivityResult with selectRequest.
                intent.setClass(baseActivity, PortActivityPhoneNumberSelect.class);
                baseActivity.startActivityForResult(intent, selectRequest);
                break;
            }
            case R.id.activity_main_fragment_dial_video: {
                // login state 1 means logged in
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(baseActivity, R.string.please_login_tips, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Account account = AccountManager.getDefaultAccount(baseActivity);
                    String phone = phoneNumberView.getText().toString();
                    Object tag = phoneNumberView.getTag();
                    String sipUri = NumberFormatter.toSipUri(phone, account.getDomain());
                    long contactId = 0;
                    // The picked contact id and name are passed only when the field still holds
                    // the picked number; an empty name falls back to the number itself.
                    if (tag != null && phone.equals(tag)) {
                        if (TextUtils.isEmpty(displayName))
                            displayName = phone;
                        contactId = CallLogDao.queryRemoteIdWithContact(baseActivity.getContentResolver(), sipUri,
                                displayName, this.contactId);
                    }
                    // When no id was found from the picked contact, the lookup by SIP URI and
                    // number alone is used.
                    if (contactId <= 0)
                        contactId = CallLogDao.queryRemoteId(baseActivity.getContentResolver(), sipUri, phone);
                    // An empty field is filled with the number of the last call, and the handler
                    // returns without dialling, so a second press dials it.
                    if (TextUtils.isEmpty(phone)) {
                        CallRecord dialLog = CallManager.findLastCallLog(baseActivity, account.getUserName());
                        if (dialLog != null) {
                            phone = NumberFormatter.extractNumber(dialLog.getRemoteUri());
                            phoneNumberView.setText(phone);
                            break;
                        }
                    }
                    baseActivity.makeCall((int) contactId, phone, Call.MEDIA_TYPE_AUDIO);
                    phoneNumberView.setText("");
                }

                break;
            }
            case R.id.activity_main_fragment_dial_vm_ll: {
                // Voicemail needs login and a default account; the call goes out with contact id
                // 0, and an empty voicemail number only shows a toast.
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(baseActivity, R.string.please_login_tips, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Account account = AccountManager.getDefaultAccount(baseActivity);
                    if (account != null) {
                        String vmPhoneNumber = account.getVoicemail();
                        if (TextUtils.isEmpty(vmPhoneNumber))
                            Toast.makeText(baseActivity, R.string.empty_voicemail_tips, Toast.LENGTH_SHORT)
                                    .show();
                        else {
                            baseActivity.makeCall(0, vmPhoneNumber, Call.MEDIA_TYPE_AUDIO);
                        }
                    }
                }


                break;
            }
            case R.id.activity_main_fragment_dial_audio_ll: {
                // The account is fetched before the login check, but it is used only when logged
                // in.
                Account account = AccountManager.getDefaultAccount(baseActivity);
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(baseActivity, R.string.please_login_tips, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String phone = phoneNumberView.getText().toString();
                    Object tag = phoneNumberView.getTag();
                    // The SIP URI is built from the typed text and the account's domain before the
                    // empty-field check, so it can be built from an empty number.
                    String sipUri = NumberFormatter.toSipUri(phone, account.getDomain());
                    long contactId = 0;
                    if (tag != null && phone.equals(tag)) {
                        if (TextUtils.isEmpty(displayName))
                            displayName = phone;
                        contactId = CallLogDao.queryRemoteIdWithContact(baseActivity.getContentResolver(),
                                sipUri,
                                displayName,
                                this.contactId);
                    }
                    if (contactId <= 0)
                        contactId = CallLogDao.queryRemoteId(baseActivity.getContentResolver(), sipUri, phone);
                    if (TextUtils.isEmpty(phone)) {
                        CallRecord dialLog = CallManager.findLastCallLog(baseActivity, account.getUserName());
                        if (dialLog != null) {
                            phone = NumberFormatter.extractNumber(dialLog.getRemoteUri());
                            phoneNumberView.setText(phone);
                            break;
                        }
                    }
                    baseActivity.makeCall((int) contactId, phone, Call.MEDIA_TYPE_AUDIO);
                    // Clearing the field also makes the stale tag stop matching, so the next call
                    // does not reuse the picked contact.
                    phoneNumberView.setText("");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        View view = inflater.inflate(R.layout.activity_main_numpad_fragment, null);

        toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        Account account = AccountManager.getDefaultAccount(baseActivity);
        // Needs a default account here, since its id and display name are read without a null
        // check.
        contactUri = ContentUris.withAppendedId(DatabaseContract.AccountUris.CONTENT_URI, account.getId());
        View audioButton = view.findViewById(R.id.activity_main_fragment_dial_audio_ll);
        ImageView videoButton = (ImageView) view.findViewById(R.id.activity_main_fragment_dial_video);
        // The video button is hidden and disabled, though bindViews still attaches a click
        // listener to it.
        videoButton.setVisibility(View.INVISIBLE);
        videoButton.setEnabled(false);

        setToolbarTitle(view, account.getDisplayName());
        toolbar.setBackgroundResource(R.color.ellazo_color_dial);
        toolbar.setOnMenuItemClickListener(this);
        // The menu must be inflated before updateMenuItems, which looks up its items by id.
        toolbar.inflateMenu(R.menu.menu_dialpad);

        updateMenuItems();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            // Returning true consumes the long-press, so the plain click that would add "0" does
            // not also fire.
            case R.id.activity_main_fragment_dial_0:
                phoneNumberView.setTextCursorEnd(phoneNumberView.getText()
                        .toString() + "+");
                break;
            case R.id.dialpad_deletenumber:
                // A long-press on delete clears the whole field.
                phoneNumberView.setTextCursorEnd("");
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The CALL URI is read from the EXTRA_ARGS bundle nested in the fragment arguments.
        Bundle intentData = null;
        Bundle args = getArguments();
        if (args != null) {
            intentData = args.getBundle("EXTRA_ARGS");
        }
        if (intentData != null) {
            Uri data = intentData.getParcelable("com.portsip.telecomniue.action.CALL");
            if (args != null) {
                // The entry is set to null after it is read, so a later resume does not refill the
                // field with the same number.
                intentData.putParcelable("com.portsip.telecomniue.action.CALL", null);
                setArguments(args);
            }
            if (data != null) {
                // For a tel URI such as "tel:5551234" this yields "5551234", already decoded
                // ("tel:%2B1555" gives "+1555").
                String phoneNumber = data.getSchemeSpecificPart();
                if (phoneNumber != null) {
                    phoneNumberView.setTextCursorEnd(phoneNumber);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound after onCreateView has set up the toolbar.
        bindViews(view);
    }
}
