/*
 * Edits one call prefix rule for an account. onCreate reads account_id and an optional rule_id
 * from the intent, and when a rule id is given, loadRule fills the four editors from the stored
 * row. Saving from the menu runs saveRule, which checks the input and then either updates that row
 * or inserts a new one through the content resolver. A positive result finishes with RESULT_OK so
 * the caller can reload its list, while the back arrow finishes with RESULT_CANCELED.
 */
package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.ellazo.database.DatabaseContract.RuleContract;
import com.ellazo.manager.CursorHelper;
import com.ellazo.util.PrefixRule;
import com.ellazo.view.CursorEndEditTextView;
import com.sms.telecomniue.R;

public class PortActivityAddCallRule extends EllaZoBaseActivity {


    /**
     * -1 means the extra was missing, and onCreate finishes the screen in that case.
     */
    int accountId = -1;
    /**
     * -1 puts the screen in add mode, and any value of 0 or more puts it in edit mode for the row
     * with that _id.
     */
    int ruleId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_setting_fragment_account_add_callrule);
        accountId = getIntent().getIntExtra("account_id", -1);
        ruleId = getIntent().getIntExtra("rule_id", -1);
        if ( accountId < 0)
        {
            finish();
        }
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        if (null != toolBar) {
            toolBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolBar.setTitle(R.string.add_callrule_tilte);
            toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolBar.setNavigationIcon(R.drawable.nav_back_ico);
            toolBar.setTitleMarginStart(0);

            setSupportActionBar(toolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // loadRule must run after setContentView because it looks up the editors by id.
        loadRule();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_callrule, menu);
        return true;
    }


    /**
     * Returns -1 when validation fails, the number of updated rows in edit mode, or the new row id
     * taken from the inserted URI in add mode. A name is required, plus at least one of the add
     * and remove prefixes, while the matcher may be left empty.
     */
    private int saveRule()
    {
        String name = ((EditText) findViewById(R.id.activity_main_fragment_callrule_name_editor)).getText().toString();
        String match = ((EditText) findViewById(R.id.activity_main_fragment_callrule_match_editor)).getText().toString();
        String add = ((EditText) findViewById(R.id.activity_main_fragment_callrule_add_editor)).getText().toString();
        String remove = ((EditText) findViewById(R.id.activity_main_fragment_callrule_remove_editor)).getText().toString();
        int retcode = -1;
        if ( TextUtils.isEmpty(name))
        {
            Toast.makeText(this, R.string.null_name, Toast.LENGTH_SHORT).show();
        }
        else if ( TextUtils.isEmpty(add) && TextUtils.isEmpty(remove))
        {
            Toast.makeText(this, R.string.null_add_removeprefix, Toast.LENGTH_SHORT).show();
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("accountid",accountId);
            values.put("rulename",name);
            values.put("rulematcher",TextUtils.isEmpty(match)?"" : match);
            values.put("addprefix",TextUtils.isEmpty(add)?"" : add);
            values.put("delprefix",TextUtils.isEmpty(remove)?"" : remove);
            // Every save stores the rule as enabled, and this includes an edit of an existing
            // rule.
            values.put("ruleenable",1);
            if ( ruleId >= 0)
            {
                Uri ruleUri = ContentUris.withAppendedId(RuleContract.CONTENT_URI,ruleId);
                retcode = getContentResolver().update(ruleUri, values, null, null);
            }
            else {
                Uri insert = getContentResolver().insert(RuleContract.CONTENT_URI, values);
                // parseId reads the trailing id segment of the returned URI, so a URI ending in /5
                // gives 5.
                retcode = (int)ContentUris.parseId(insert);
            }

        }
        return retcode;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if ( id == R.id.menu_save )
        {
            int ret = saveRule();
            // A validation failure returns -1 and an update that touched no row returns 0, so in
            // both cases the screen stays open with the entered text.
            if ( ret > 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
        else if ( id == android.R.id.home)
        {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Fills the editors only in edit mode, and a field that is empty in the stored rule leaves its
     * editor as laid out. All four editors are cast to CursorEndEditTextView, so the layout must
     * use that view for each of these ids.
     */
    void loadRule()
    {
        if (ruleId >= 0) {
            // The selection matches the row _id against ruleId, so at most one row is expected.
            Cursor cursor = CursorHelper.query(getContentResolver(), RuleContract.CONTENT_URI, null, "_id=?", new String[]{"" + ruleId}, null);
            if (CursorHelper.moveToFirst(cursor)) {
                PrefixRule rule = PrefixRule.fromCursor(cursor);
                CursorEndEditTextView name = (CursorEndEditTextView) findViewById(R.id.activity_main_fragment_callrule_name_editor);
                if (!TextUtils.isEmpty(rule.getRuleName()))
                {
                    name.setTextCursorEnd(rule.getRuleName());
                }
                CursorEndEditTextView match = (CursorEndEditTextView) findViewById(R.id.activity_main_fragment_callrule_match_editor);
                if (!TextUtils.isEmpty(rule.getRuleMatcher()))
                {
                    match.setTextCursorEnd(rule.getRuleMatcher());
                }
                CursorEndEditTextView add = (CursorEndEditTextView) findViewById(R.id.activity_main_fragment_callrule_add_editor);
                if (!TextUtils.isEmpty(rule.getAddPrefix()))
                {
                    add.setTextCursorEnd(rule.getAddPrefix());
                }
                CursorEndEditTextView remove = (CursorEndEditTextView) findViewById(R.id.activity_main_fragment_callrule_remove_editor);
                if (!TextUtils.isEmpty(rule.getDelPrefix()))
                {
                    remove.setTextCursorEnd(rule.getDelPrefix());
                }
            }
            // The cursor is closed through CursorHelper whether or not a row was found.
            CursorHelper.close(cursor);

        }
    }
}
