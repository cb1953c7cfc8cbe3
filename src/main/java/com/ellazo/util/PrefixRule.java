/*
 * Holds one prefix-rewrite rule read from a database row. fromCursor builds the rule from named
 * columns, and rewrite removes delPrefix from the front of a remote URI and then puts addPrefix in
 * front.
 */
package com.ellazo.util;

import android.database.Cursor;
import android.text.TextUtils;

public class PrefixRule
{
	/**
	 * Package-visible fields set by the constructor; only priority also has a setter.
	 */
	int id;
	int accountId;
	String ruleName;
	String ruleMatcher;
	String addPrefix;
	String delPrefix;
	boolean enabled;
	int priority;
	
	
	// ===============================================================
	// CONSTRUCTORS
	// ===============================================================
	
	
	public PrefixRule(int id, int accountId, String ruleName, String ruleMatcher, String addPrefix, String delPrefix, int priority, boolean enabled)
	{
		this.accountId = accountId;
		this.id = id;
		this.ruleName = ruleName;
		this.ruleMatcher = ruleMatcher;
		this.addPrefix = addPrefix;
		this.delPrefix = delPrefix;
		this.enabled = enabled;
		this.priority = priority;
	}
	
	
	// ===============================================================
	// STATIC METHODS
	// ===============================================================
	
	
	public static PrefixRule fromCursor(Cursor cur)
	{
		// A column missing from the cursor gives -1 for ids, null for strings, priority 0 and a
		// disabled rule, so a partial projection still yields a rule.
		final int idIdx = cur.getColumnIndex("_id");
		final int accountIdIdx = cur.getColumnIndex("accountid");
		final int addPrefixIdx = cur.getColumnIndex("addprefix");
		final int delPrefixIdx = cur.getColumnIndex("delprefix");
		final int ruleMatcherIdx = cur.getColumnIndex("rulematcher");
		final int nameIdx = cur.getColumnIndex("rulename");
		final int enabledIdx = cur.getColumnIndex("ruleenable");
		final int priorityIdx = cur.getColumnIndex("rulepriority");
		
		final int id = idIdx > -1 ? cur.getInt(idIdx) : -1;
		final int accountId = accountIdIdx > -1 ? cur.getInt(accountIdIdx) : -1;
		final String name = nameIdx > -1 ? cur.getString(nameIdx) : null;
		final String ruleMatcher = ruleMatcherIdx > -1 ? cur.getString(ruleMatcherIdx) : null;
		final String delPrefix = delPrefixIdx > -1 ? cur.getString(delPrefixIdx) : null;
		final String addPrefix = addPrefixIdx > -1 ? cur.getString(addPrefixIdx) : null;
		final int priority = priorityIdx > -1 ? cur.getInt(priorityIdx) : 0;
		// ruleenable counts as enabled only when its integer value is above 0.
		final Boolean enabled = enabledIdx > -1 ? cur.getInt(enabledIdx) > 0 : false;
		
		return new PrefixRule(id, accountId, name, ruleMatcher, addPrefix, delPrefix, priority, enabled );
	}

	
	// ===============================================================
	// PUBLIC METHODS
	// ===============================================================
	
	
	public String getRuleName()
	{
		return this.ruleName;
	}
	
	
	public String rewrite(String remoteUri)
	{
		// Nothing changes for an empty URI or for a rule with neither prefix set. rewrite checks
		// neither enabled nor ruleMatcher.
		if( !TextUtils.isEmpty(remoteUri) && this.hasPrefix() )
		{
			// delPrefix is removed only when it starts the URI, but addPrefix is applied whenever
			// it is set. Example: with delPrefix 00 and addPrefix +, 00123 becomes +123 and 0123
			// becomes +0123.
			if( !TextUtils.isEmpty(this.delPrefix) && remoteUri.startsWith(this.delPrefix) ) remoteUri = remoteUri.substring(this.delPrefix.length());
			if( !TextUtils.isEmpty(addPrefix) ) remoteUri = this.addPrefix + remoteUri;
		}
		
		return remoteUri;
	}
	
	
	public String getRuleMatcher()
	{
		return this.ruleMatcher;
	}
	
	
	public int getId()
	{
		return this.id;
	}
	
	
	public String getAddPrefix()
	{
		return this.addPrefix;
	}
	
	
	public String getDelPrefix()
	{
		return this.delPrefix;
	}
	
	
	public int getPriority()
	{
		return this.priority;
	}
	
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	
	public boolean hasPrefix()
	{
		// rewrite relies on this to skip rules that have nothing to add or remove.
		return !TextUtils.isEmpty(this.addPrefix) || !TextUtils.isEmpty(this.delPrefix);
	}
}
