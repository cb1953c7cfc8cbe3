/*
 * Shows a small untitled dialog-style activity with an event, a time and a remote party passed as
 * string extras, and closes itself after delayMillis. start builds the intent for callers.
 * onCreate posts finishRunnable on the handler, and onDestroy removes it so it cannot run after
 * the activity is gone. If the SIP client is not initialized, the login screen is started and this
 * activity finishes.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.ellazo.manager.PortSipClient;
import com.sms.telecomniue.R;

public class PortActivityAlterDialog extends Activity {

    TextView eventView = null;
    TextView timeView = null;
    TextView remoteView = null;

    /**
     * This is the time in milliseconds before the dialog finishes on its own.
     */
    int delayMillis = 2000;

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * finishRunnable runs there.
     */
    private Handler handler = new Handler();

    public static void start(Context context,String event,String time,String remote) {
        Intent starter = new Intent(context, PortActivityAlterDialog.class);
        starter.putExtra("event",event);
        starter.putExtra("time",time);
        starter.putExtra("remote",remote);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a context that is not an
        // activity, such as a service.
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!PortSipClient.getInstance().isInitialized()) {
            startActivity(new Intent(this, PortActivityLogin.class));
            finish();
        }
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_autodissmiss_dialog);
        // The dialog closes itself after the delay.
        handler.postDelayed(finishRunnable, delayMillis);
        bindViews();
    }


    void bindViews()
    {
        eventView = (TextView) findViewById(R.id.tvevent);
        timeView = (TextView) findViewById(R.id.tvtime);
        remoteView = (TextView) findViewById(R.id.tvremote);
        // A missing extra gives null, which the TextView shows as empty text.
        eventView.setText(getIntent().getStringExtra("event"));
        timeView.setText(getIntent().getStringExtra("time"));
        remoteView.setText(getIntent().getStringExtra("remote"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(finishRunnable);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
}
