/*
 * Lists the call prefix rules of one account in a DragListView, ordered from highest to lowest
 * priority. Rules are read from the rule content provider into the rules list shared with
 * CallRuleAdapter, both at creation and whenever PortActivityAddCallRule returns RESULT_OK. The
 * add menu and an item click open that editor for a new or an existing rule. The delete button
 * removes a rule from the list and from the provider, and after a drag, onDragEnd writes
 * priorities that match the list order.
 */
package com.ellazo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ellazo.adapter.CallRuleAdapter;
import com.ellazo.database.DatabaseContract.RuleContract;
import com.ellazo.manager.CursorHelper;
import com.ellazo.util.PrefixRule;
import com.ellazo.view.DragListView;
import com.sms.telecomniue.R;

import java.util.ArrayList;

public class PortActivityCallRules extends EllaZoBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,DragListView.DragModeListener {

    /**
     * This is the backing list shared with the adapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<PrefixRule> rules = new ArrayList<PrefixRule>();
    CallRuleAdapter adapter = null;
    /**
     * The id is -1 when the extra is missing, and rules are loaded only for ids above 0.
     */
    private int accountId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_setting_fragment_account_callrule);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        if (null != toolBar) {
            toolBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolBar.setTitle(R.string.callrules_tilte);
            toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolBar.setNavigationIcon(R.drawable.nav_back_ico);
            toolBar.setTitleMarginStart(0);

            setSupportActionBar(toolBar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        accountId = getIntent().getIntExtra("rule_account_id", -1);
        adapter = new CallRuleAdapter(this, rules,this);
        DragListView list = (DragListView) findViewById(R.id.lv_fragment_callrules);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
        // A drag can start only where canStartDrag allows it.
        list.setDragModeJudgeMent(this);
        if ( accountId > 0)
        {
            // Descending priority puts the highest-priority rule first, which is the order
            // onDragEnd assumes.
            Cursor cursor = CursorHelper.query(getContentResolver(),RuleContract.CONTENT_URI,null,"accountid=?",new String[]{""+accountId},"rulepriority DESC");
            rules.clear();
            while ( CursorHelper.moveToNext(cursor))
            {
                PrefixRule rule = PrefixRule.fromCursor(cursor);
                rules.add(rule);
            }
            CursorHelper.close(cursor);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a saved add or edit triggers a reload, so a cancel leaves the list unchanged.
        if ( resultCode == RESULT_OK ) {
            if ( accountId > 0)
            {
                rules.clear();
                Cursor cursor = CursorHelper.query(getContentResolver(),RuleContract.CONTENT_URI,null,"accountid=?",new String[]{""+accountId},"rulepriority DESC");
                while ( CursorHelper.moveToNext(cursor))
                {
                    PrefixRule rule = PrefixRule.fromCursor(cursor);
                    rules.add(rule);
                }
                CursorHelper.close(cursor);
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_callrule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ( id == android.R.id.home)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if ( id == R.id.menu_add)
        {
            Intent intent  = new Intent(this,PortActivityAddCallRule.class);
            intent.putExtra("account_id",accountId);
            startActivityForResult(intent, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares against the view's position on the screen, so x and y must be screen coordinates.
     */
    private boolean isInsideView(View view, int x, int y) {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];
        int width = view.getWidth();
        int height = view.getHeight();
        Rect rect = new Rect(left, top, left + width, top + height);
        return rect.contains(x, y);
    }
    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        switch (id) {
            case R.id.callrule_item_del:
            {
                // The delete button carries the rule id as an Integer tag, and any other tag is
                // ignored.
                Object tag = v.getTag();
                if ( tag != null && tag instanceof Integer) {
                    int ruleId = ((Integer)tag).intValue();
                    for(PrefixRule rule:rules)
                    {
                        if ( rule.getId() == ruleId) {
                            rules.remove(rule);
                            // Leaving the loop right after the removal avoids a
                            // ConcurrentModificationException from the for-each iterator.
                            break;
                        }
                    }
                    Uri ruleUri = ContentUris.withAppendedId(RuleContract.CONTENT_URI, ruleId);

                    // The row is deleted even when no rule in the list had this id.
                    getContentResolver().delete(ruleUri, null, null);
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    @Override
    public synchronized boolean canStartDrag(View view, int position, int x, int y) {
        if (view == null || position == AdapterView.INVALID_POSITION) {
            return false;
        }

        ImageView moveImg = (ImageView) view.findViewById(R.id.callrule_item_mover);

        return isInsideView(moveImg, x, y);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent  = new Intent(this,PortActivityAddCallRule.class);
        intent.putExtra("account_id",accountId);
        // The adapter's item id is passed as rule_id, which the editor looks up as the row _id.
        intent.putExtra("rule_id",(int)id);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDragEnd() {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues(1);
        int count = rules.size();
        // The first rule in the list gets the highest priority.
        for ( int index = 0; index < count ; index++)
        {
            PrefixRule rule = rules.get(index);
            int oldPriority = rule.getPriority();
            // With three rules, positions 0, 1 and 2 get priorities 3, 2 and 1, which matches the
            // descending order used when loading.
            int newPriority = count - index;
            // Only rows whose priority changed are written to the provider.
            if ( oldPriority != newPriority )
            {
                // The single ContentValues instance is reused, so it is cleared before each
                // update.
                values.clear();
                values.put("rulepriority",newPriority);
                Uri ruleUri = ContentUris.withAppendedId(RuleContract.CONTENT_URI, rule.getId());
                resolver.update(ruleUri,values,null,null);
                // The list keeps the stored priority for the next drag.
                rule.setPriority(newPriority);
            }
        }
    }
}
