/*
 * Pulls the parts out of a SIP or tel address with one anchored pattern, after addressOf has
 * dropped any display name and angle brackets. parse fills the instance fields that the getters
 * read, so an instance holds only the result of its last call. Sharing one instance between
 * threads would therefore mix results. normalize is a static shortcut that returns only the user
 * part.
 */
package com.ellazo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a SIP address such as "Ann" &lt;sip:+44123@example.com:5060;transport=udp&gt; into
 * scheme, user, host and port.
 */
public class SipUriParser
{
	/**
	 * Group 1 is the optional scheme, group 2 the user (up to '@', ':', ';' or '?'), group 3 the
	 * host and group 4 the port. Host and port are read only after an '@', so
	 * "sip:example.com:5060" yields user "example.com" with no host or port.
	 */
	private static final Pattern URI = Pattern.compile(
			"^(?:(sips?|tel):)?([^@:;?]+)(?:@([^:;?]+)(?::(\\d+))?)?");

	private String scheme;
	private String user;
	private String host;
	private String port;


	/**
	 * The address's user part, without display name, angle brackets, scheme, host, parameters or
	 * headers: "Ann" &lt;sip:+44123@example.com;transport=udp&gt; gives "+44123". Null gives "".
	 */
	public static String normalize(final String uri)
	{
		if( uri == null ) return "";
		String s = addressOf(uri);
		final Matcher m = URI.matcher(s);
		if( m.find() && m.group(1) != null )
		{
			// Drops the scheme and its colon by their length: "tel:+44123" leaves "+44123".
			s = s.substring(m.group(1).length() + 1);
		}
		return s.split("[@;?]", 2)[0].trim();
	}


	/**
	 * Reads the parts of the address; false, with every part null, when it has no user part.
	 */
	public boolean parse(final String uri)
	{
		// All parts are cleared first, so a failed parse does not leave parts from an earlier
		// call.
		scheme = user = host = port = null;
		if( uri == null ) return false;
		final Matcher m = URI.matcher(addressOf(uri));
		if( !m.find() ) return false;
		scheme = m.group(1);
		user = m.group(2).trim();
		host = m.group(3);
		port = m.group(4);
		return true;
	}


	public String getScheme()
	{
		return scheme;
	}


	public String getUser()
	{
		return user;
	}


	public String getHost()
	{
		return host;
	}


	public String getPort()
	{
		return port;
	}


	/**
	 * The part inside angle brackets when there are any, else the whole text, trimmed.
	 */
	private static String addressOf(final String uri)
	{
		String s = uri.trim();
		final int open = s.indexOf('<');
		if( open >= 0 )
		{
			final int close = s.indexOf('>', open);
			// When there is no closing '>', everything after '<' is kept.
			s = close > open ? s.substring(open + 1, close) : s.substring(open + 1);
		}
		return s.trim();
	}
}
