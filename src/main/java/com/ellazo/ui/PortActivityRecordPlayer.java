/*
 * Drives a single MediaPlayer through a list of file paths, one file at a time. play() releases
 * any current player, builds a new one for the chosen index and refreshes the labels. showPlaying
 * sets the play or pause label and either starts the repeating position ticker or shows a fixed
 * position. Completion moves on to the next index, the buttons step through the list or toggle
 * pause, and dragging the seek bar seeks the player. release() stops the ticker and frees the
 * player, and it runs before every new file and in onDestroy.
 */
package com.ellazo.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sms.telecomniue.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays record files with MediaPlayer: extra "play_set" holds their paths, "item" the index of
 * the one to start with (0 when absent). The files play one after the other; the screen shows
 * the name of the file playing, its place in the set and the play position.
 */
public class PortActivityRecordPlayer extends EllaZoBaseActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    ArrayList<String> playSet;
    /**
     * Index in playSet of the file loaded last, which may have failed to open; previous, next,
     * retry and completion all count from it.
     */
    int item;
    /**
     * Null when no file is loaded or the last file failed to play.
     */
    MediaPlayer player;
    TextView nameText;
    TextView indexText;
    TextView positionText;
    TextView playButton;
    SeekBar seekBar;
    /**
     * A handler created with the activity on the main thread, so the ticker updates views on that
     * thread.
     */
    final Handler handler = new Handler();
    /**
     * Reposts itself every 500 ms until removeCallbacks stops it, in showPlaying or release.
     */
    final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            showPosition();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_player);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.title_record);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameText = (TextView) findViewById(R.id.player_name);
        indexText = (TextView) findViewById(R.id.player_index);
        positionText = (TextView) findViewById(R.id.player_position);
        seekBar = (SeekBar) findViewById(R.id.player_seek);
        seekBar.setOnSeekBarChangeListener(this);
        playButton = (TextView) findViewById(R.id.player_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.player_previous).setOnClickListener(this);
        findViewById(R.id.player_next).setOnClickListener(this);

        playSet = getIntent().getStringArrayListExtra("play_set");
        if (playSet == null || playSet.isEmpty()) {
            finish();
            return;
        }
        // The start index is clamped into the list: with 3 files, item 7 becomes 2 and -1 becomes
        // 0.
        play(Math.max(0, Math.min(getIntent().getIntExtra("item", 0), playSet.size() - 1)));
    }

    /** Stops what plays and starts the file at index of the play set. */
    void play(int index) {
        // Any earlier player and its ticker are dropped before a new file loads, so at most one
        // MediaPlayer exists at a time.
        release();
        item = index;
        File file = new File(playSet.get(index));
        nameText.setText(file.getName());
        // The index is shown counting from 1: index 0 of 3 files passes 1 and 3 to player_index.
        indexText.setText(getString(R.string.player_index, index + 1, playSet.size()));
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Not there any more or not playable: says so and leaves the player stopped.
            Toast.makeText(this, R.string.record_cannot_find, Toast.LENGTH_LONG).show();
            player.release();
            player = null;
        }
        // With no player, the seek bar's range is 0 so it cannot be dragged anywhere.
        seekBar.setMax(player == null ? 0 : player.getDuration());
        showPlaying();
    }

    void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The play/pause label, the position, and the ticker that moves it while playing. */
    void showPlaying() {
        boolean playing = player != null && player.isPlaying();
        playButton.setText(playing ? R.string.player_pause : R.string.player_play);
        // Removing first means at most one ticker is queued, however often this runs.
        handler.removeCallbacks(positionTicker);
        if (playing) {
            handler.post(positionTicker);
        } else {
            showPosition();
        }
    }

    void showPosition() {
        // Without a player both values are 0, so the label shows zero time.
        int position = player == null ? 0 : player.getCurrentPosition();
        int duration = player == null ? 0 : player.getDuration();
        seekBar.setProgress(position);
        positionText.setText(getString(R.string.player_position, formatTime(position), formatTime(duration)));
    }

    static String formatTime(int millis) {
        return DateFormat.format("mm:ss", millis).toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_previous:
                // At the first file, previous reloads that file from its start.
                play(item > 0 ? item - 1 : 0);
                break;
            case R.id.player_next:
                // At the last file, next does nothing.
                if (item + 1 < playSet.size()) {
                    play(item + 1);
                }
                break;
            case R.id.player_play:
                // With no player (for example after a failed load) play retries the current file
                // rather than toggling.
                if (player == null) {
                    play(item);
                } else if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                showPlaying();
                break;
        }
    }

    /** The next file of the set follows; after the last one the player stays at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (item + 1 < playSet.size()) {
            play(item + 1);
        } else {
            showPlaying();
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek; the setProgress calls from showPosition have fromUser false, so
        // they do not seek the player back.
        if (fromUser && player != null) {
            player.seekTo(progress);
            showPosition();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker before the activity goes; otherwise it would keep reposting against
        // views that are gone.
        release();
        super.onDestroy();
    }
}
