/*
 * Edits one phone number or SIP address of a contact as a row made of a type label, a text field
 * and an action button. setPhoneNumber() binds a Contact.CheckableEntry, fills in the label and
 * text, and picks the input rules by entry kind. After that, each text change is written back to
 * the entry's address and passed, with its type, to the IMTextWatcher. Tapping the label opens a
 * list of labels from ContactManager for the entry's data kind, and the custom choice leads to a
 * second dialog whose buttons this class handles. The action button forwards to the delete
 * listener.
 */
package com.ellazo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.util.AllowedCharFilter;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberItemView extends LinearLayout implements
        DialogInterface.OnClickListener, TextWatcher, View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Icon read from the phoneItemActionIcon attribute. It is applied to the action button only
     * when set.
     */
    Drawable defaultIcon;
    IMTextWatcher textWatcher;
    ImageView actionButton;
    EditText phoneInput;
    TextView typeLabel;
    /**
     * The entry being edited. Text edits and type choices change its fields in place on the object
     * handed to setPhoneNumber().
     */
    Contact.CheckableEntry phoneItem;
    View.OnClickListener actionClickListener = null;
    View.OnClickListener deleteClickListener = null;
    /**
     * Text field of the custom-type dialog, read when its OK button is pressed.
     */
    EditText newTypeInput = null;
    AlertDialog newTypeDialog = null;
    static List<String> phoneTypes = new ArrayList<String>();
    static List<String> sipTypes = new ArrayList<String>();

    /**
     * 回调监听
     */
    public interface IMTextWatcher {
        /**
         * Receives the entry's type and its full address after each edit.
         */
        public void onChanged(int type, String val);
    }

    public PhoneNumberItemView(Context context) {
        this(context, null);
    }

    /**
     * Attributes are read before inflation so defaultIcon is ready when initViews() applies it.
     */
    public PhoneNumberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);

        //加载分类
        ensureTypesLoaded();
        LayoutInflater.from(context).inflate(
                R.layout.activity_main_contact_fragment_edit_phone_item, this);
        initViews();
    }

    private void initViews() {
        actionButton = (ImageView) findViewById(R.id.activity_main_contact_fragment_lvitem_action);
        actionButton.setOnClickListener(this);
        typeLabel = (TextView) findViewById(R.id.activity_main_contact_fragment_lvitem_type);
        phoneInput = (EditText) findViewById(R.id.activity_main_contact_fragment_lvitem_phone);
        phoneInput.addTextChangedListener(this);
        if (defaultIcon != null)
            actionButton.setImageDrawable(defaultIcon);
        typeLabel.setOnClickListener(this);

        if (phoneItem != null) {
            setPhoneNumber(phoneItem);
        }

    }

    /**
     * The TypedArray is recycled right after the one value is read.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.PhoneItemView, defStyle, 0);
        defaultIcon = a.getDrawable(R.styleable.PhoneItemView_phoneItemActionIcon);
        a.recycle();
    }

    public void setIMTextWatcher(IMTextWatcher watcher) {
        textWatcher = watcher;
    }


    /**
     * The action button forwards the click to the delete listener, if one is set; its tag holds
     * the bound entry. The type label chooses the data kind, SIP address or phone, from the
     * entry's class and opens the label list for that kind.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.activity_main_contact_fragment_lvitem_action:
                if (deleteClickListener != null) {
                    deleteClickListener.onClick(v);
                }
                break;
            case R.id.activity_main_contact_fragment_lvitem_type:
                String typePre = "";
                if (phoneItem instanceof Contact.SipAddress) {
                    typePre = "vnd.android.cursor.item/sip_address";
                } else {
                    typePre = "vnd.android.cursor.item/phone_v2";
                }
                showTypeDialog(typePre);
                break;
        }
    }

    public void setOnActionClick(View.OnClickListener clickListener) {
        actionClickListener = clickListener;
    }

    public void setOnDeleteClick(View.OnClickListener clickListener) {
        deleteClickListener = clickListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    /**
     * Needs phoneItem to be bound, and each edit replaces the entry's whole address. The setText()
     * call in setPhoneNumber() also lands here, so binding an entry notifies the watcher once with
     * its current values.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        phoneItem.address = editable.toString();
        if (textWatcher != null)
            textWatcher.onChanged(phoneItem.type, phoneItem.address);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * A custom type shows the entry's own label. Any other type is looked up by number among
     * ContactManager's labels for the data kind, and the label stays empty if that kind has no
     * labels.
     */
    public void setPhoneNumber(Contact.CheckableEntry item) {
        phoneItem = item;
        int type = phoneItem.getType();
        String typeLable = "";
        String typePre = "";

        if (phoneItem instanceof Contact.SipAddress) {
            typePre = "vnd.android.cursor.item/sip_address";
        } else {
            typePre = "vnd.android.cursor.item/phone_v2";
        }

        final String[] types = ContactManager.getLabels(getContext(), typePre);
        if (type == CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
            typeLable = phoneItem.getLabel();
        } else {
            if (types != null) {
                typeLable = ContactManager.getLabel(getContext(), typePre, phoneItem.getType());
            }

        }

        if (typeLabel != null)
            typeLabel.setText(typeLable);
        if (phoneInput != null)
            phoneInput.setText(phoneItem.getAddress());
        // The entry is kept as the action button's tag so a click listener can tell which entry
        // the button belongs to.
        if (actionButton != null)
            actionButton.setTag(phoneItem);
        // SIP addresses get free-form input limited by AllowedCharFilter, while phone numbers get
        // the phone input type.
        if (item instanceof Contact.SipAddress) {
            this.phoneInput.setFilters(new InputFilter[]{new AllowedCharFilter()});
        } else {
            this.phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    /**
     * 显示分类对话框
     *
     * @param pre
     */
    private void showTypeDialog(final String pre) {
        // Returns without showing a dialog if the data kind has no labels.
        final String[] types = ContactManager.getLabels(getContext(), pre);

        if (types == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(
                R.string.contact_fragment_edit_numtype));
        builder.setItems(types, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking the label for type 0 opens the custom-type dialog instead of selecting
                // it. Labels are listed in type order from 1, so a choice stores its index + 1.
                if (types[which].equals(ContactManager.getLabel(
                        getContext(), pre, CommonDataKinds.BaseTypes.TYPE_CUSTOM))) {
                    showNewTypeDialog();
                } else {
                    // Example: choosing the second label (which = 1) stores type 2.
                    phoneItem.type = which + 1;
                    typeLabel.setText(types[which]);
                }
            }

        }).create();
        builder.show();

    }

    private void ensureTypesLoaded() {
        synchronized (phoneTypes) {
            if (phoneTypes.size() > 0)
                return;

        }
    }

    /**
     * Both buttons use this view as their listener, so the result is handled in
     * onClick(DialogInterface, int). The input field is kept in a field for that handler.
     */
    private void showNewTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.loading_dialog_style);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);
        newTypeInput = new EditText(getContext(), null);
        builder.setView(newTypeInput);
        builder.setTitle(R.string.activity_main_contact_fragment_edit_newType);
        newTypeDialog = builder.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 新分类监听响应
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK with non-empty text changes anything: the entry gets the typed label and
        // TYPE_CUSTOM, and the row shows the new label. Cancel, or empty text, leaves the entry as
        // it was. Text made only of spaces counts as non-empty.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (newTypeInput != null) {
                String ntype = newTypeInput.getText().toString();
                if (ntype.length() > 0) {
                    phoneItem.label = ntype;
                    phoneItem.type = CommonDataKinds.BaseTypes.TYPE_CUSTOM;
                    typeLabel.setText(ntype);
                }

            }

        }
    }

}
