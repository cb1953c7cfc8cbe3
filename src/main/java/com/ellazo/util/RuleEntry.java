/*
 * Parses rule lines of five space-separated fields (label, enabled, count, rank, hidden) into
 * entries and drops any line that doesn't fit. parseAll creates a fresh Parser for each line, and
 * Parser.parse stores the line and separator before build splits and checks them. Entries sort by
 * ascending rank. isActive combines enabled with the hidden and forced flags.
 */
package com.ellazo.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RuleEntry implements Comparable
{
	String label;
	boolean enabled;
	int count;
	int rank;
	/**
	 * hidden comes from the parsed line, while forced is set only through setForced and keeps a
	 * hidden entry active.
	 */
	boolean hidden = false;
	boolean forced = false;
	
	
	// ===================================================================
	// CONSTRUCTORS
	// ===================================================================


	private RuleEntry()
	{

	}
	
	
	// ===================================================================
	// STATIC METHODS
	// ===================================================================
	
	
	public static List<RuleEntry> parseAll( Set<String> rules )
	{
		// Entries follow the set's iteration order; a null or malformed line adds nothing.
		final List<RuleEntry> entries = new ArrayList<>();
		for( final String rule : rules )
		{
			// Example: "Dial true 3 2 false" gives label Dial, enabled, count 3, rank 2 and not
			// hidden.
			final RuleEntry entry = new RuleEntry.Parser().parse(rule, " ");
			if( entry != null ) entries.add(entry);
		}
		
		return entries;
	}
	
	
	/**
	 * Same as the Set overload, but the result keeps the array's order.
	 */
	public static List<RuleEntry> parseAll(final String[] rules )
	{
		final List<RuleEntry> entries = new ArrayList<>();
		for( final String rule : rules )
		{
			final RuleEntry entry = new RuleEntry.Parser().parse(rule, " ");
			if( entry != null ) entries.add(entry);
		}
		
		return entries;
	}
	
	
	// ===================================================================
	// PUBLIC METHODS
	// ===================================================================
	
	
	public String getLabel() { return this.label; }
	public void setRank(int rank){ this.rank = rank; }
	public void setForced(boolean forced){ this.forced = forced; }
	public int getCount(){ return this.count; }
	public void setEnabled(boolean enabled){ this.enabled = enabled; }
	public boolean isForced(){ return this.forced; }
	
	
	// ===================================================================
	// IMPLEMENTED METHODS
	// ===================================================================
	
	
	@Override
	public int compareTo(Object another)
	{
		// Sorts by ascending rank using subtraction; passing any object that is not a RuleEntry
		// throws ClassCastException at the cast.
		return this.getRank() - ((RuleEntry)another).getRank();
	}
	
	
	// ===================================================================
	// HELPER METHODS
	// ===================================================================
	
	
	public boolean isHidden(){ return this.hidden; }
	public int getRank(){ return this.rank; }
	/**
	 * A hidden entry is inactive unless it is forced; in every other case enabled decides.
	 */
	public boolean isActive(){ return (this.isHidden() && !this.isForced()) ? false : enabled; }
	
	
	@Override
	public String toString()
	{
		// The second field here is isActive rather than enabled, so parsing this text back gives
		// enabled false for a hidden, unforced entry.
		return this.label + " " + this.isActive() + " " + this.count + " " + this.rank + " " + this.isHidden();
	}
	
	

	// =========================================================================
	// HELPER CLASS
	// =========================================================================


	public static class Parser
	{
		/**
		 * State for one parse. parse overwrites both values before every build, so one Parser can
		 * be reused for one line after another.
		 */
		String line = null;
		String separator = null;
		
		
		// =========================================================================
		// HELPER METHODS
		// =========================================================================
		
		
		private boolean parseLabel(RuleEntry entry, String label)
		{
			if( !TextUtils.isEmpty(label) )
			{
				entry.label = label;
				return true;
			}
			return false;
		}


		private boolean parseEnabled(RuleEntry entry, String enabledStr)
		{
			if( !TextUtils.isEmpty(enabledStr) )
			{
				try{
					// Boolean.parseBoolean never throws. Only "true", in any letter case, gives
					// true; any other non-empty text sets false but still counts as parsed.
					entry.enabled = Boolean.parseBoolean(enabledStr);
					return true;
				} catch (Exception e ) {
					return false;
				}
			}

			return false;
		}


		private boolean parseCount(RuleEntry entry, String countStr)
		{
			if( !TextUtils.isEmpty(countStr) )
			{
				try{
					// Text that is not an integer makes parseInt throw NumberFormatException, so
					// this returns false and build rejects the whole line.
					entry.count = Integer.parseInt(countStr);
					return true;
				} catch ( Exception e ) {
					return false;
				}
			}

			return false;
		}


		private boolean parseHidden(RuleEntry entry, String hideStr)
		{
			if( !TextUtils.isEmpty(hideStr) )
			{
				try{
					entry.hidden = Boolean.parseBoolean(hideStr);
					return true;
				} catch ( Exception e ) {
					return false;
				}
			}

			return false;
		}
		
		
		private boolean parseRank(RuleEntry entry, String rankStr)
		{
			if( !TextUtils.isEmpty(rankStr) )
			{
				try{
					entry.rank = Integer.parseInt(rankStr);
					return true;
				} catch ( Exception e ) {
					return false;
				}
			}

			return false;
		}

		
		// =========================================================================
		// PUBLIC METHODS
		// =========================================================================
		
		
		public RuleEntry build()
		{
			// Both the line and the separator must be non-empty; otherwise build returns null.
			if( !TextUtils.isEmpty(this.line) && !TextUtils.isEmpty(this.separator) )
			{
				// split treats the separator as a regex and drops trailing empty strings. A
				// doubled space therefore adds an empty field and fails the length check, while
				// one trailing space does not.
				final String[] parts = this.line.split(this.separator);
				if( parts.length != 5 ) return null;

				final RuleEntry entry = new RuleEntry();

				// The && chain stops at the first field that fails, and the partly filled entry is
				// thrown away.
				if( this.parseLabel(entry, parts[0])
						&& this.parseEnabled(entry, parts[1])
						&& this.parseCount(entry, parts[2])
						&& this.parseRank(entry, parts[3])
						&& this.parseHidden(entry, parts[4]) )
				{
					return entry;
				}
			}

			return null;
		}


		public RuleEntry parse(String line, String separator)
		{
			this.setLine(line);
			this.setSeparator(separator);
			
			return this.build();
		}


		void setLine(String line) { this.line = line; }
		void setSeparator(String separator) { this.separator = separator; }
	}
}
