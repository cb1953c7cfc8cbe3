/*
 * Lists the recording files in one folder and lets the user play or delete them. The folder path
 * comes from a stored preference, with a default under the app's external files directory. Files
 * ending in the avi or wav suffix fill the records list, which the adapter shares. The ListView's
 * choice mode doubles as the mode flag: a tap opens the player, while in multiple mode a tap
 * toggles a check. The bottom bar and the toolbar's select item then delete the checked files or
 * check and uncheck them all.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellazo.adapter.RecordFileAdapter;
import com.ellazo.util.CheckableItem;
import com.ellazo.util.CheckableLists;
import com.sms.telecomniue.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PortActivityRecords extends EllaZoBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView recordListView;
    ArrayList<CheckableItem<File>> records = new ArrayList<CheckableItem<File>>();
    RecordFileAdapter adapter = null;
    Toolbar 			toolbar = null;
    final String wavSuffix = "wav";
    final String aviSuffix = "avi";
    /**
     * Appends to items without clearing them first. Returns silently when items is null or
     * listFiles yields null, which happens for a missing path or one that is not a directory.
     */
    private void loadRecords(ArrayList<CheckableItem<File>> items, String folderPath) {
        File file = new File(folderPath);
        if (items == null) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (int index=0; index< files.length; index++) {
            String fileName = files[index].getName();
            if (files[index].isDirectory()) {
                continue;
            }
            // The suffix is matched without a dot and case-sensitively, so a name ending in "xwav"
            // is kept and one ending in ".WAV" is skipped.
            if (fileName.endsWith(aviSuffix)) {
                CheckableItem<File> item = new CheckableItem<File>(files[index]);
                items.add(item);
            } else if (fileName.endsWith(wavSuffix)) {
                CheckableItem<File> item = new CheckableItem<File>(files[index]);
                items.add(item);
            }
        }
        // Sorts ascending by modification time, so the oldest file comes first: times 300, 100 and
        // 200 end up ordered 100, 200, 300.
        Collections.sort(items, new Comparator<CheckableItem<File>>() {

            @Override
            public int compare(CheckableItem<File> obj1, CheckableItem<File> obj2) {
                File file1 = obj1.getValue();
                File file2 = obj2.getValue();
                // A pair in which either file is null compares as equal and keeps its relative
                // order.
                if (file1 != null && file2 != null) {
                    return Long.compare(file1.lastModified(), file2.lastModified());
                }
                return 0;
            }
            
        });
    }
    
    /**
     * Hides the left bottom button and wires the right one to onClick for deletion. Needs the
     * options menu to be inflated already, since findItem is called on it.
     */
    void enterSelectMode() {
        recordListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.recordfiles_bootombar).setVisibility(View.VISIBLE);
        findViewById(R.id.bottombar_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottombar_right).setOnClickListener(this);
        toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(true);
        adapter.notifyDataSetChanged();
    }
    
    void exitSelectMode() {
        recordListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        findViewById(R.id.recordfiles_bootombar).setVisibility(View.GONE);
        toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(false);
        // Unchecks every item so the next selection starts empty.
        CheckableLists.setAllChecked(records, false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bottombar_right) {
            // Checked items are gathered first and removed afterwards, which avoids changing
            // records while it is being iterated.
            ArrayList<CheckableItem<File>> deleteSet = new ArrayList<CheckableItem<File>>();
            for (CheckableItem<File> item : records) {
                if (item.isChecked()) {
                    deleteSet.add(item);
                }
            }
            records.removeAll(deleteSet);
            // Files are deleted after they leave the list, and the result of delete is not read,
            // so an item vanishes from view even if its file stays.
            for (CheckableItem<File> file : deleteSet) {
                file.getValue().delete();
            }
            deleteSet.clear();
            exitSelectMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordfiles);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        // The adapter shares the records list, so later changes show once notifyDataSetChanged is
        // called.
        adapter = new RecordFileAdapter(this, records);
        recordListView = (ListView) findViewById(R.id.recordfiles_listview);
        recordListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        recordListView.setAdapter(adapter);
        recordListView.setOnItemClickListener(this);
        recordListView.setOnItemLongClickListener(this);

        final String defaultPath = getExternalFilesDir(getString(R.string.prefrence_record_filepath_default)).getAbsolutePath();
        // Reads the folder from the preference stored under this key, falling back to defaultPath.
        final String recordPath = com.ellazo.manager.PreferenceManager.getInstance().getString(this, "dfghdfh", defaultPath);
        loadRecords(records, recordPath);
        adapter.notifyDataSetChanged();

        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitle(R.string.title_record);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setTitleMarginStart(0);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_records, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position indexes records directly because the adapter shows them in the same sorted
        // order.
        CheckableItem<File> checkableFile = records.get(position);
        if (recordListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            checkableFile.toggle();
            // When every item is checked, the menu item offers clear all; otherwise it offers
            // select all.
            if (records != null && CheckableLists.allChecked(records)) {
                toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.clear_all);
            } else {
                toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.select_all);
            }
            adapter.notifyDataSetChanged();
        } else {
            // The player receives every path in list order plus the tapped index, so it can move
            // on to neighbouring records.
            ArrayList<String> recordPlaySet = new ArrayList<String>();
            for (CheckableItem<File> r : records) {
                recordPlaySet.add(r.getValue().getAbsolutePath());
            }
            Intent intent = new Intent(this, PortActivityRecordPlayer.class);
            intent.putExtra("play_set", recordPlaySet);
            intent.putExtra("item", position);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Acts only outside select mode, checking the pressed item first. Returning true consumes
        // the long press so no ordinary click follows.
        if (recordListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
            records.get(position).setChecked(true);
            enterSelectMode();
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In select mode the back key only leaves select mode; otherwise the normal back handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && recordListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (recordListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    exitSelectMode();
                } else {
                    finish();
                }
                break;
                
            case R.id.menu_records_select:
                // Any partial selection becomes a full one, and only a full selection is cleared.
                if (records != null && CheckableLists.allChecked(records)) {
                    CheckableLists.setAllChecked(records, false);
                    item.setTitle(R.string.select_all);
                } else {
                    CheckableLists.setAllChecked(records, true);
                    item.setTitle(R.string.clear_all);
                }
                adapter.notifyDataSetChanged();
                break;
        }

        // Every item, including home, is still passed on to the superclass afterwards.
        return super.onOptionsItemSelected(item);
    }

}
