/*
 * Shows recorded audio files in a ListView: each row gives the file name, its last-modified time
 * and its playback length, which is read by preparing a MediaPlayer on the file each time the row
 * is bound. Rows are recycled through a holder kept in the view tag. The check box appears only
 * while the list is in multiple-choice mode, and then mirrors the item's checked flag.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.util.CheckableItem;
import com.ellazo.view.ContactViewHolderHolder;
import com.sms.telecomniue.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RecordFileAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Reused by getView for each row's last-modified time instead of allocating one per row, so
     * rows must be bound on a single thread.
     */
    private Calendar calendar;
    private List<CheckableItem<File>> files;

    public RecordFileAdapter(Context context, ArrayList<CheckableItem<File>> files) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.files = files;
        this.calendar = Calendar.getInstance();
    }

    /**
     * Calculate the total duration of a record.
     *
     * @param filePath The record file.
     * @return the duration formatted as HH:mm:ss.
     */
    String formatDuration(File filePath) {
        // A GMT calendar set to epoch zero turns a millisecond length into a clock reading with no
        // zone offset, so 3723000 ms formats as 01:02:03. Since only HH is shown, a length of 25
        // hours formats as 01:00:00.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

        context.getString(R.string.unconnect);
        calendar.setTimeInMillis(0);
        MediaPlayer player = new MediaPlayer();
        try {
            // A missing file or a failed prepare leaves the calendar at zero, so the row shows
            // 00:00:00.
            if (filePath.exists()) {
                // The player keeps its own copy of the descriptor, so the stream closes here.
                try (FileInputStream input = new FileInputStream(filePath)) {
                    player.setDataSource(input.getFD());
                }
                // prepare blocks until the source has been read, and getDuration gives the length
                // only after that.
                player.prepare();
                calendar.setTimeInMillis(player.getDuration());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both catch clauses swallow the exception, so the player is released whether or not
        // preparing worked.
        player.release();
        return "" + DateFormat.format("HH:mm:ss", calendar);
    }


    @Override
    public int getCount() {
        return this.files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return this.files.get(index);
    }


    @Override
    public long getItemId(int position) {
        return files.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolderHolder.RecordFileHolder viewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.view_recordfile_item, null);
            viewHolder = new ContactViewHolderHolder.RecordFileHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.recordfile_item_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.recordfile_item_description);
            viewHolder.length = (TextView) convertView.findViewById(R.id.recordfile_item_len);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.recordfile_item_radiobox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolderHolder.RecordFileHolder) convertView.getTag();
        }
        CheckableItem<File> checkableItem = files.get(position);
        File file = checkableItem.getValue();
        // The parent is cast to ListView, so this adapter can only back a ListView.
        ListView listView = (ListView) parent;
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(checkableItem.isChecked());
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        viewHolder.name.setText(file.getName());
        this.calendar.setTimeInMillis(file.lastModified());
        viewHolder.description.setText(this.calendar.getTime().toLocaleString());
        viewHolder.length.setText(this.formatDuration(file));
        return convertView;
    }
}
