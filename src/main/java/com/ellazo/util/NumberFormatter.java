/*
 * Converts between the forms a remote party takes on screen: raw typed text, a full SIP URI and a
 * display name. extractNumber is the common step and uses SipUriParser to pull out the user part.
 * formatNumber, toDisplayName and resolveDisplayName all build on it, and resolveDisplayName also
 * looks the number up in the device contacts through ContactManager. toSipUri goes the other way,
 * from a number to an address.
 */
package com.ellazo.util;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;

/**
 * Turns what the user typed or a remote SIP address into the number, the SIP URI or the name
 * the screens show.
 */
public class NumberFormatter
{
	/** Besides ASCII letters and digits, the characters a SIP address takes (RFC 3261 25.1). */
	private static final String ALLOWED = "-_.!~*'()&=+$,;?/:@%#";


	/**
	 * True when every character of the text is one a SIP address field takes.
	 */
	public static boolean isAllowed(final String text)
	{
		if( TextUtils.isEmpty(text) ) return false;
		for( int i = 0; i < text.length(); i++ )
		{
			final char c = text.charAt(i);
			// Only ASCII letters and digits pass this test, so a space or an accented letter makes
			// the whole text fail.
			final boolean alphanumeric = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			if( !alphanumeric && ALLOWED.indexOf(c) < 0 ) return false;
		}
		return true;
	}


	/**
	 * The user part of a SIP address, "sip:1001@example.com" gives "1001"; text that is no
	 * address comes back as it is, null as "".
	 */
	public static String extractNumber(final String uri)
	{
		if( uri == null ) return "";
		final SipUriParser parser = new SipUriParser();
		// Text the parser cannot match, such as text starting with "@", is returned trimmed
		// instead of as "".
		return parser.parse(uri) ? parser.getUser() : uri.trim();
	}


	/**
	 * The SIP URI to call or message: a number gets the account's domain, an address that has a
	 * domain only gets the "sip:" scheme when it has none.
	 */
	public static String toSipUri(final String number, final String domain)
	{
		if( TextUtils.isEmpty(number) ) return number;
		String uri = number.trim();
		if( !uri.contains("@") && !TextUtils.isEmpty(domain) ) uri = uri + "@" + domain;
		if( !uri.startsWith("sip:") && !uri.startsWith("sips:") ) uri = "sip:" + uri;
		return uri;
	}


	/**
	 * The number of a typed number or an address, without separators. An international
	 * "00" prefix becomes "+"; with a country code, a national number's leading "0" becomes
	 * "+" and the code: "0123 456" with "44" gives "+44123456".
	 */
	public static String formatNumber(final String number, final String countryCode)
	{
		// Removes white space, hyphens, parentheses and dots after taking the user part. "(020)
		// 7946-0000" becomes "02079460000", which with code "44" ends as "+442079460000".
		String n = extractNumber(number).replaceAll("[\\s\\-().]", "");
		// This check runs before the national rule, so "0044..." becomes "+44..." and never gets
		// the country code added.
		if( n.startsWith("00") ) return "+" + n.substring(2);
		if( !TextUtils.isEmpty(countryCode) && n.startsWith("0") ) return "+" + countryCode + n.substring(1);
		return n;
	}


	/**
	 * Same as formatNumber(number, null), so only the "00" to "+" rule applies.
	 */
	public static String formatNumber(final String number)
	{
		return formatNumber(number, null);
	}


	/**
	 * The name in a SIP name-address ("Ann" &lt;sip:1001@example.com&gt; gives "Ann"), else the
	 * user part; "" for null.
	 */
	public static String toDisplayName(final String uri)
	{
		if( uri == null ) return "";
		final int open = uri.indexOf('<');
		// open > 0 requires text before '<', so "<sip:1001@host>" alone falls through to the user
		// part.
		if( open > 0 )
		{
			final String name = uri.substring(0, open).trim().replace("\"", "").trim();
			if( name.length() > 0 ) return name;
		}
		return extractNumber(uri);
	}


	/**
	 * The name of the device contact that has the number, else the number itself.
	 */
	public static String resolveDisplayName(final String number, final Context context)
	{
		final String user = extractNumber(number);
		// The contact lookup is given only the user part, not the full URI.
		final Contact contact = ContactManager.loadContactByPhone(context, user);
		if( contact != null && !TextUtils.isEmpty(contact.getDisplayName()) ) return contact.getDisplayName();
		return user;
	}
}
