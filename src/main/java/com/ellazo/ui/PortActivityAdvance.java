/*
 * Shows and edits the advanced SIP settings of one Account, which arrives as the serializable
 * extra "User". onCreate reads the subscribe time limits from resources, then initViews binds the
 * fields and listeners, and loadAccount fills them from the account and from PreferenceManager.
 * Edits are collected only in onBackPressed, which the home arrow also calls: saveAccount copies
 * the fields back, the account is returned as the result extra, and the presence, log and TLS
 * settings are written to preferences. The mobile VoIP toggle is the exception, because
 * onCheckedChanged persists it as soon as it changes.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.manager.Account;
import com.ellazo.manager.PreferenceManager;
import com.ellazo.util.ExcludedCharFilter;
import com.ellazo.util.IntParser;
import com.sms.telecomniue.R;

public class PortActivityAdvance extends AppCompatActivity implements View.OnFocusChangeListener,CompoundButton.OnCheckedChangeListener {


    EditText displayName;
    EditText proxyServer;
    EditText proxyAuthName;
    RadioGroup transport;

    EditText stunPort;
    EditText stunServer;
    EditText voicemail;

    ToggleButton enableStun;
    ToggleButton enableAgent;
    ToggleButton enableLog;
    ToggleButton enableTlsCert;
    EditText pubRefresh;
    EditText subRefresh;
    /**
     * These are the lower and upper bounds for both refresh fields, read from resources in
     * onCreate before initViews builds the watcher from them.
     */
    int minSubTime;
    int maxSubTime;
    Account account;

    private void setToolbarTitle(String title)
    {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        if (null != toolBar) {
            toolBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            if ( !IntParser.isValid(title))
            {
                toolBar.setTitle("");
            }
            toolBar.setNavigationIcon(R.drawable.nav_back_ico);
            toolBar.setTitle(title);

            setSupportActionBar(toolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    private void initViews() {

        setToolbarTitle(getString(R.string.activity_login_advance));
        displayName = (EditText) findViewById(R.id.activity_advance_displayname);
        proxyServer = (EditText) findViewById(R.id.activity_advance_proxy_server);
        View view  = findViewById(R.id.activity_advance_ll_category_outbound);
        view.setVisibility(View.GONE);
        proxyAuthName = (EditText) findViewById(R.id.activity_advance_proxy_authname);
        transport = (RadioGroup) findViewById(R.id.activity_advance_transport);
        // Both comparisons are between constant strings and the second one is true, so the
        // transport and outbound sections are always hidden. The radio group still holds the value
        // that loadAccount checks and saveAccount reads.
        if ( "examplecarrier".equals("examplevendor") || "examplecarrier".equals("examplecarrier") )
        {
            view  = findViewById(R.id.activity_advance_ll_category_transport);
            view.setVisibility(View.GONE);
            view  = findViewById(R.id.activity_advance_ll_category_outbound);
            view.setVisibility(View.GONE);
        }
        stunPort = (EditText) findViewById(R.id.activity_advance_stun_port);
        stunServer = (EditText) findViewById(R.id.activity_advance_stun_server);
        pubRefresh = (EditText) findViewById(R.id.activity_advance_pub_refresh);
        subRefresh = (EditText) findViewById(R.id.activity_advance_sub_refresh);
        voicemail = (EditText) findViewById(R.id.activity_advance_voicemail);
        // Line breaks are kept out of the voicemail field.
        voicemail.setFilters(new InputFilter[]{new ExcludedCharFilter("\r\n")});
        ToggleButton mvoipToggle = (ToggleButton) findViewById(R.id.activity_advance_mobile_switch);
        mvoipToggle.setOnCheckedChangeListener(this);
        // When nothing is stored under this key, a boolean resource supplies the default. The
        // listener is already attached, so onCheckedChanged writes the value back if it differs
        // from the layout's initial state.
        boolean enablemvoip =  PreferenceManager.getInstance().getBoolean(this,
                "ofjsidf",getResources().getBoolean(R.bool.prefrence_voipcall_default));
        mvoipToggle.setChecked(enablemvoip);
        // One watcher instance serves both refresh fields. It copies the two limits when it is
        // constructed, so they must already be set at this point.
        RangeLimitWatcher subWatcher = new RangeLimitWatcher(minSubTime,maxSubTime);
        pubRefresh.addTextChangedListener(subWatcher);
        pubRefresh.setOnFocusChangeListener(this);
        subRefresh.addTextChangedListener(subWatcher);
        subRefresh.setOnFocusChangeListener(this);

        enableStun = (ToggleButton) findViewById(R.id.activity_advance_enablestun);
        enableStun.setOnCheckedChangeListener(this);
        enableLog = (ToggleButton) findViewById(R.id.activity_advance_enablelog);
        enableAgent = (ToggleButton) findViewById(R.id.activity_advance_enableagent);
        enableAgent.setOnCheckedChangeListener(this);
        enableTlsCert = (ToggleButton) findViewById(R.id.activity_advance_enabletlscert);
        enableTlsCert.setOnCheckedChangeListener(this);
    }

    public void onAdvanceAboutClick(View v) {
        Intent intent = new Intent(PortActivityAdvance.this, PortActivityAbout.class);
        startActivity(intent);
    }

    // Caps the typed value at the maximum; the minimum is applied when the field loses focus.
    public class RangeLimitWatcher implements TextWatcher {
        final int minValue;
        final int maxValue;
        String lastText = null;

        RangeLimitWatcher(int min, int max){
            minValue = min;
            maxValue = max;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // A limit of -1 on either side turns the watcher off.
            if (s == null || s.equals("") || minValue == -1 || maxValue == -1) {
                return ;
            }

            // Text that does not parse, such as an empty field, leaves textValue at 0, so it is
            // never capped.
            int textValue = 0;
            try {
                textValue = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
            }
            
            if (textValue > maxValue) {
                // With a maximum of 3600, typing 5000 replaces the whole text with 3600. The
                // replace fires afterTextChanged again, which then finds the value in range and
                // stops.
                s.replace(0, s.length(), "" + maxValue);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The limits are read before setContentView and initViews because the watcher created
        // there captures them.
        Resources	resources = this.getResources();
        minSubTime = resources.getInteger(R.integer.presence_sub_time_min);
        maxSubTime = resources.getInteger(R.integer.presence_sub_time_max);
        Intent intent = getIntent();

        // The account must be present, because loadAccount and saveAccount use it without a null
        // check.
        account = (Account)intent.getSerializableExtra("User");

        setContentView(R.layout.activity_advance);

        initViews();
        loadAccount();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // saveAccount runs before the extra is put, so the returned Account carries the edited
        // values.
        saveAccount();
        intent.putExtra("User", account);
        setResult(RESULT_OK, intent);

        PreferenceManager.getInstance().setBoolean(this, "tewqt",
                enableAgent.isChecked());
        {

            int value = IntParser.parseInt(subRefresh.getText().toString(), 0);
            // Stored refresh times are never below 90, whatever minSubTime is. For example, an
            // unparsable field falls back to 0 and is stored as 90, and 45 is also stored as 90.
            value = Math.max(90, value);
            PreferenceManager.getInstance().setInt(this, "wqet",value);
        }
        {
            int value = IntParser.parseInt(pubRefresh.getText().toString(), 0);
            value = Math.max(90, value);
            PreferenceManager.getInstance().setInt(this, "yerye",
                    value);
        }
        PreferenceManager.getInstance().setBoolean(this, "ncnnc",
                enableLog.isChecked());
        PreferenceManager.getInstance().setBoolean(this, "qewgf",
                enableTlsCert.isChecked());
        // super.onBackPressed finishes the activity after the result has been set.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow takes the same path, so it also saves and returns RESULT_OK.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The minimum is applied only when a field loses focus, so partial values such as a single
        // digit can be typed. With a minimum of 60, leaving the field at 5 or empty sets it to 60.
        if ( !hasFocus )
        {
            int id = view.getId();
            switch(id) {
                case R.id.activity_advance_sub_refresh:
                    int value = IntParser.parseInt(((TextView) view).getText().toString(),0);
                    if ( value < minSubTime)
                    {
                        ((TextView) view).setText(""+minSubTime);
                    }
                    break;
                case R.id.activity_advance_pub_refresh:
                    value = IntParser.parseInt(((TextView) view).getText().toString(),0);
                    // The publish field is also checked against the subscribe minimum.
                    if ( value < minSubTime)
                    {
                        ((TextView) view).setText(""+minSubTime);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        switch (id)
        {
            case R.id.activity_advance_mobile_switch:
                // Unlike the other settings, this one is persisted immediately rather than in
                // onBackPressed.
                PreferenceManager.getInstance().setBoolean(this,"ofjsidf",isChecked);
                break;
            case R.id.activity_advance_enableagent:
                // Turning the agent off makes both refresh fields disabled and unfocusable, and
                // turning it on reverses that.
                pubRefresh.setEnabled(isChecked);
                pubRefresh.setClickable(isChecked);
                pubRefresh.setFocusable(isChecked);
                pubRefresh.setFocusableInTouchMode(isChecked);
                subRefresh.setEnabled(isChecked);
                subRefresh.setClickable(isChecked);
                subRefresh.setFocusable(isChecked);
                subRefresh.setFocusableInTouchMode(isChecked);
                if ( !isChecked )
                {
                    // Clearing focus from a field that held it fires onFocusChange, so the minimum
                    // is applied before the field is locked.
                    pubRefresh.clearFocus();
                    subRefresh.clearFocus();
                }
                break;
            case R.id.activity_advance_enablestun:
                stunPort.setEnabled(isChecked);
                stunPort.setClickable(isChecked);
                stunPort.setFocusable(isChecked);
                stunPort.setFocusableInTouchMode(isChecked);
                stunServer.setEnabled(isChecked);
                stunServer.setClickable(isChecked);
                stunServer.setFocusable(isChecked);
                stunServer.setFocusableInTouchMode(isChecked);
                if ( !isChecked )
                {
                    stunServer.clearFocus();
                    stunPort.clearFocus();
                }
                break;
        }
    }

    /**
     * Copies the editable fields into the shared account object. The refresh times and the agent,
     * log and TLS toggles are preferences instead, and onBackPressed writes them.
     */
    void saveAccount() {

        account.setDisplayName(displayName.getText().toString());
        account.setProxyServer(proxyServer.getText().toString());
        account.setVoicemail(voicemail.getText().toString());

        account.setProxyAuthName(proxyAuthName.getText().toString());

        // A port that does not parse falls back to 5060.
        account.setStunPort(IntParser.parseInt(stunPort.getText().toString(), 5060));
        account.setStunServer(stunServer.getText().toString());

        int id = transport.getCheckedRadioButtonId();
        // Radio ids map to transport codes: UDP 0, TLS 1, TCP 2, persistent UDP 3 and persistent
        // TCP 4. With no button checked, the code stays 0.
        int transportType = 0;
        switch (id)
        {
            case R.id.activity_advance_transport_udp:
                transportType = 0;
                break;
            case R.id.activity_advance_transport_tcp:
                transportType = 2;
                break;
            case R.id.activity_advance_transport_tls:
                transportType = 1;
                break;
            case R.id.activity_advance_transport_pers_udp:
                transportType = 3;
                break;
            case R.id.activity_advance_transport_pers_tcp:
                transportType = 4;
                break;
        }
        account.setTransport(transportType);

        account.setEnableStun(enableStun.isChecked());
    }

    void loadAccount() {

        displayName.setText(account.getDisplayName() == null ? "" : account.getDisplayName());
        proxyServer.setText(account.getProxyServer());
        proxyAuthName.setText(account.getProxyAuthName());
        stunPort.setText("" + account.getStunPort());
        stunServer.setText(account.getStunServer());
        voicemail.setText(account.getVoicemail());
        // Any transport code outside 0 to 4 selects the UDP button.
        int transportType = R.id.activity_advance_transport_udp;
        switch (account.getTransport())
        {
            case 1:
                transportType = R.id.activity_advance_transport_tls;
                break;
            case 2:
                transportType = R.id.activity_advance_transport_tcp;
                break;
            case 0:
                transportType = R.id.activity_advance_transport_udp;
                break;
            case 4:
                transportType = R.id.activity_advance_transport_pers_tcp;
                break;
            case 3:
                transportType = R.id.activity_advance_transport_pers_udp;
                break;
        }
        transport.check(transportType);
        enableLog.setChecked(PreferenceManager.getInstance().getBoolean(this,
                "ncnnc", getResources().getBoolean(R.bool.debug_default)));
        // The toggle is set first to the opposite value and then to the real one. setChecked
        // notifies the listener only on a change, so this forces onCheckedChanged to run and set
        // the enabled state of the refresh fields.
        enableAgent.setChecked(!PreferenceManager.getInstance().getBoolean(this,
                "tewqt", getResources().getBoolean(R.bool.presence_agent)));
        enableAgent.setChecked(PreferenceManager.getInstance().getBoolean(this,
                "tewqt", getResources().getBoolean(R.bool.presence_agent)));
        // The same double set makes onCheckedChanged enable or disable the STUN port and server
        // fields to match the stored flag.
        enableStun.setChecked(!account.isEnableStun());
        enableStun.setChecked(account.isEnableStun());
        enableTlsCert.setChecked(PreferenceManager.getInstance().getBoolean(this,
                "qewgf", getResources().getBoolean(R.bool.tls_cert)));
        // Without stored values, the refresh fields start from the presence time resources.
        pubRefresh.setText(""+PreferenceManager.getInstance().getInt(this, "yerye", 
            getResources().getInteger(R.integer.presence_pub_time)));
        subRefresh.setText("" + PreferenceManager.getInstance().getInt(this, "wqet",
                getResources().getInteger(R.integer.presence_sub_time)));
    }
}
