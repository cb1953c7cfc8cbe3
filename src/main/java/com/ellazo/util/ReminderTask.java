package com.ellazo.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.TimerTask;

import com.ellazo.manager.AccountRegistrar;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.Call;

/**
 * Runs on a timer: when the interval is positive, the number is non-empty and a registrar is set,
 * it registers the reminder and shows it on the call whose id equals callId.
 */
public class ReminderTask extends TimerTask
{
	final int interval;
	final String number;
	final AccountRegistrar registry;
	final Context context;
	final long callId;
	CallManager callManager;
	
	
	// ==============================================================
	// CONSTRUCTORS
	// ==============================================================
	
	
	public ReminderTask(long callId, int interval, String number, AccountRegistrar registry, CallManager callManager, Context context)
	{
		this.interval = interval;
		this.number = number;
		this.registry = registry;
		this.callId = callId;
		this.callManager = callManager;
		this.context = context;
	}
	
	
	// ==============================================================
	// PUBLIC METHODS
	// ==============================================================
	
	
	public boolean isActive(){ return interval > 0; }
	public int getInterval(){ return interval; }
	
	
	// ==============================================================
	// IMPLEMENTED METHODS
	// ==============================================================
	
	
	@Override
	public void run()
	{
		if( !TextUtils.isEmpty(this.number) && this.interval > 0 && this.registry != null)
		{
			// The reminder is shown only when register returns 0; any other result leaves the call
			// untouched.
			if( this.registry.register(this.callId, number) == 0 )
			{
				final Call call = this.callManager.findCallById(this.callId);
				if( call != null ) call.showReminder(this.context);
			}
		}
	}
}
