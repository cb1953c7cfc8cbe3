/*
 * Links a row of the app's contacts table to an Android device contact, working on a background
 * thread. doInBackground takes a Context, the row id and a remote URI. It first checks any
 * existing rcontact_id link against the device contact's call entries, then tries the platform
 * PhoneLookup, then scans SIP-address and phone data rows and scores how closely each one matches.
 * Only a contact found by the two fallback lookups is written back into the row, while a link that
 * no longer fits is reset to 0. Each lookup returns null without the WRITE_CONTACTS permission.
 */
package com.ellazo.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.AppPermissions;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.CursorHelper;
import com.sms.telecomniue.R;

public class ContactLookupTask extends AsyncTask
{
	// =====================================================================
	// STATIC CONSTANTS
	// =====================================================================


	static final int STATUS_NO_MATCH = 0;
	/**
	 * Match levels ranked by how many URI parts agree. The gaps let findBySipOrPhone add 1 for a
	 * scheme, 4 for a host and 2 for a port, so scheme plus host lands on 15, host plus port on
	 * 16, and all three on 17.
	 */
	static final int STATUS_MATCH_ON_USER_NAME = 10;
	static final int STATUS_MATCH_ON_HOST_NAME = 14;
	static final int STATUS_MATCH_ON_SCHEME_AND_HOST = 15;
	static final int STATUS_MATCH_ON_PORT = 16;
	static final int STATUS_MATCH_ON_ALL = 17;


	// =====================================================================
	// HELPER METHODS
	// =====================================================================


	private Contact findByRemoteUri( Context context, String remoteUri )
	{
		// Returns the device contact already linked to remoteUri in the app's contacts table. It
		// returns null when there is no link, when the linked contact no longer holds the address,
		// or when the permission is missing.
		if( !AppPermissions.hasPermission(context, Manifest.permission.WRITE_CONTACTS) ) return null;

		final ContentResolver resolver = context.getContentResolver();
		// Only rows with a positive rcontact_id count as linked; when several rows share the URI,
		// only the first row the cursor returns is used.
		final Cursor existingCur = CursorHelper.query(resolver, DatabaseContract.ContactsTable.CONTENT_URI, null, "remote_uri=? AND rcontact_id>0", new String[]{remoteUri}, null);
		// Does this contact have a known sip contact?
		int sipContactId = 0;
		int contactId = 0;
		if( CursorHelper.moveToFirst(existingCur) )
		{
			sipContactId = existingCur.getInt(existingCur.getColumnIndex("rcontact_id"));
			contactId = existingCur.getInt(existingCur.getColumnIndex("_id"));
		}
		CursorHelper.close(existingCur);

		if( sipContactId > 0 )
		{
			// See if it still points to the right place.
			final String normalizedRemoteUri = SipUriParser.normalize(remoteUri);
			String localPhoneNumber = "";
			// Builds a pattern for the local forms of an international number: if the lookup
			// returns 1 for +1555, the pattern is ((\+1)|(1))?555 and matches +1555, 1555 or 555.
			// An empty code leaves only an optional + in front of the digits. Without a leading +,
			// the pattern stays empty, so only the contains test below can match, because empty
			// addresses are skipped.
			if( normalizedRemoteUri.startsWith("+") )
			{
				final String countryCode = CountryCodes.findCountryCode(context, normalizedRemoteUri.substring(1));
				if( countryCode != null )
				{
					// +1 skips the leading + sign
					localPhoneNumber = normalizedRemoteUri.substring(countryCode.length() + 1);
					final String nationalExchange = "((\\+"+countryCode+")|("+countryCode+"))?";
					localPhoneNumber = nationalExchange + localPhoneNumber;
				}
			}

			final Contact contact = new Contact(sipContactId);
			boolean match = false;

			if( ContactManager.loadDefaultContactData(context, contact) )
			{
				// One call entry whose address contains the normalized URI, or whose whole address
				// matches the local pattern, is enough to confirm the link.
				for( final Object entry : contact.getCallEntries() )
				{
					if( entry != null && entry instanceof Contact.CheckableEntry )
					{
						if( !TextUtils.isEmpty(((Contact.CheckableEntry)entry).getAddress()) )
						{
							if( ((Contact.CheckableEntry)entry).getAddress().contains(normalizedRemoteUri) )
							{
								match = true;
								break;
							}
							else if( ((Contact.CheckableEntry)entry).getAddress().matches(localPhoneNumber) )
							{
								match = true;
								break;
							}
						}
					}
				}
			}

			// if there's no match to the contact, this entry is no longer valid
			if( !match )
			{
				// Setting rcontact_id to 0 takes the row out of the rcontact_id>0 query above, so
				// the next run falls through to the fresh lookups in doInBackground.
				final ContentValues values = new ContentValues();
				values.put("rcontact_id", 0);
				resolver.update(DatabaseContract.ContactsTable.CONTENT_URI, values, "_id=?", new String[]{"" + contactId});

				return null;
			}

			return contact;
		}

		return null;
	}


	private Contact findByPhoneLookup(Context context, String remoteUri, String defaultName)
	{
		// Asks the platform PhoneLookup provider for a contact owning remoteUri and uses only the
		// first result row.
		if( !AppPermissions.hasPermission(context, Manifest.permission.WRITE_CONTACTS) ) return null;

		final ContentResolver resolver = context.getContentResolver();

		Contact contact = null;

		Uri.Builder builder = null;
		// On API 21 and above the enterprise filter URI also searches work-profile contacts. Older
		// releases use the plain filter URI, with remoteUri encoded first.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			builder = ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI.buildUpon();
		}
		else
		{
			builder = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon();
			remoteUri = Uri.encode(remoteUri);
		}
		builder.appendPath(remoteUri);
		// With sip=true the provider matches the path against SIP addresses instead of phone
		// numbers.
		builder.appendQueryParameter("sip", "true");
		Uri uri = builder.build();

		Cursor searchCur = CursorHelper.query(resolver, uri, null, null, null, null);
		if( CursorHelper.moveToNext(searchCur) )
		{
			final int contactId = searchCur.getInt(searchCur.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID));
			String display_name = searchCur.getString(searchCur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			// An empty display name falls back to defaultName, the no-name string that
			// doInBackground passes in.
			if( TextUtils.isEmpty(display_name) ) display_name = defaultName;

			contact = new Contact(contactId, display_name);
			ContactManager.loadDefaultContactData(context,	contact);
		}
		CursorHelper.close(searchCur);

		return contact;
	}


	private Contact findBySipOrPhone(Context context, String asset, String defaultName)
	{
		// Scans SIP-address and phone data rows whose value contains the asset's number and scores
		// each row against regexes built from the asset's parts. Returns the contact that owns the
		// best-scoring raw contact, or null.
		if( !AppPermissions.hasPermission(context, Manifest.permission.WRITE_CONTACTS) ) return null;
		if( TextUtils.isEmpty(asset) ) return null;
		final ContentResolver resolver = context.getContentResolver();

		SipUriParser parser = new SipUriParser();
		// If asset doesn't parse, the whole string is treated as the number, and scheme, host and
		// port stay null, which gives a potential match of 10.
		String phoneNumber = asset, host = null, scheme = null, port = null;
		if( parser.parse(asset) )
		{
			scheme = parser.getScheme();
			phoneNumber = parser.getUser();
			host = parser.getHost();
			port = parser.getPort();
		}

		String localPhoneNumber = phoneNumber;
		// Strips a recognised country code so the LIKE search finds numbers stored with or without
		// it; localPhoneNumber adds the code back as an optional regex group.
		if( phoneNumber.startsWith("+") )
		{
			final String countryCode = CountryCodes.findCountryCode(context, phoneNumber.substring(1));
			if( countryCode != null )
			{
				phoneNumber = phoneNumber.substring(countryCode.length() + 1);
				final String nationalExchange = "((\\+"+countryCode+")|("+countryCode+"))?";
				localPhoneNumber = nationalExchange + phoneNumber;
			}
		}

		// Phone.NUMBER and SipAddress.SIP_ADDRESS name the same data column, so one LIKE filter
		// combined with the two MIME types covers both kinds of row.
		String[] selectionArgs = new String[]{"%" + phoneNumber + "%", ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		// Every pattern is anchored at the end. The first three accept an optional sip: or sips:
		// prefix, while matchHost and matchFullUri require the asset's own scheme.
		String matchPhoneNumber = "(^(sip+(s)?+:))?" + localPhoneNumber + "$";
		String matchUserAtHost = "(^(sip+(s)?+:))?" + localPhoneNumber + "@" + host + "$";
		String matchUserAtHostPort = "(^(sip+(s)?+:))?" + localPhoneNumber + "@" + host + ":" + port + "$";
		String matchHost = "^" + scheme + ":" + localPhoneNumber + "@" + host + "$";
		String matchFullUri = "^" + scheme + ":" + localPhoneNumber + "@" + host + ":" + port + "$";

		// Starts at 10, adds 1 with a scheme, 4 with a host and 2 with a port. A bare number
		// gives 10; a URI with scheme, host and port gives 10+1+4+2 = 17.
		int potentialMatch = STATUS_MATCH_ON_USER_NAME + (!TextUtils.isEmpty(scheme) ? 1 : 0)
				+ (!TextUtils.isEmpty(host) ? (STATUS_MATCH_ON_HOST_NAME - STATUS_MATCH_ON_USER_NAME) : 0)
				+ (TextUtils.isEmpty(port) ? 0 : (STATUS_MATCH_ON_PORT - STATUS_MATCH_ON_HOST_NAME));

		// Keep the raw contact with the best match level; stop at the first one that reaches the potential match exactly.
		int bestMatch = STATUS_NO_MATCH;
		int bestContactId = 0;

		Cursor rawContactCursor = CursorHelper.query(resolver, ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " like ? AND (" + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)", selectionArgs, null);
		while( CursorHelper.moveToNext(rawContactCursor) )
		{
			int contactId = rawContactCursor.getInt(rawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
			String contactProperty = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			// queryMatch starts at 17 and drops to 0 when the full-URI check fails or is skipped,
			// and each later check that passes overwrites it. A passing check whose level equals
			// potentialMatch ends the scan at once with that raw contact.
			int queryMatch = STATUS_MATCH_ON_ALL;
			if( (potentialMatch >= STATUS_MATCH_ON_ALL) && contactProperty.matches(matchFullUri) )
			{
				if( potentialMatch == STATUS_MATCH_ON_ALL )
				{
					bestContactId = contactId;
					break;
				}
			}
			else
			{
				queryMatch = STATUS_NO_MATCH;
			}
			// Example: a parsed URI with scheme sip, a host and no port targets 15. The 17 and 16
			// checks are skipped, and a row matching ^sip:user@host$ ends the scan. Otherwise
			// user@host scores 14 and a bare number scores 10.
			if( (potentialMatch >= STATUS_MATCH_ON_PORT) && contactProperty.matches(matchUserAtHostPort) )
			{
				if( potentialMatch == STATUS_MATCH_ON_PORT )
				{
					bestContactId = contactId;
					break;
				}
				queryMatch = STATUS_MATCH_ON_PORT;
			}
			// The first of the scheme-and-host, user@host or number-only checks that matches
			// counts; potentialMatch decides which of them may run.
			if( (potentialMatch >= STATUS_MATCH_ON_SCHEME_AND_HOST) && contactProperty.matches(matchHost) )
			{
				if( potentialMatch == STATUS_MATCH_ON_SCHEME_AND_HOST )
				{
					bestContactId = contactId;
					break;
				}
				queryMatch = STATUS_MATCH_ON_SCHEME_AND_HOST;
			}
			else if( (potentialMatch >= STATUS_MATCH_ON_HOST_NAME) && contactProperty.matches(matchUserAtHost) )
			{
				if( potentialMatch == STATUS_MATCH_ON_HOST_NAME )
				{
					bestContactId = contactId;
					break;
				}
				queryMatch = STATUS_MATCH_ON_HOST_NAME;
			}
			else if( (potentialMatch >= STATUS_MATCH_ON_USER_NAME) && contactProperty.matches(matchPhoneNumber) )
			{
				if( potentialMatch == STATUS_MATCH_ON_USER_NAME )
				{
					bestContactId = contactId;
					break;
				}
				queryMatch = STATUS_MATCH_ON_USER_NAME;
			}

			// Only a strictly higher score replaces the best, so among rows with equal scores the
			// first one read wins.
			if( queryMatch > bestMatch )
			{
				bestMatch = queryMatch;
				bestContactId = contactId;
			}

		}
		CursorHelper.close(rawContactCursor);

		Contact contact = null;
		// bestContactId is a raw contact id, so it is mapped to its aggregate contact id before
		// the contact's data is loaded.
		if( bestContactId > 0 )
		{
			int contactId = (int)ContactManager.getContactIdForRaw(context, ContactsContract.RawContacts.CONTENT_URI, bestContactId);
			contact = new Contact(contactId);
			ContactManager.loadDefaultContactData(context, contact);
		}

		return contact;
	}


	// =====================================================================
	// IMPLEMENTED METHODS
	// =====================================================================


	@Override
	protected Object doInBackground(Object[] params)
	{
		Context context = null;
		Integer rowId = -14321;
		String remoteUri = null;

		// Expects params in the order Context, Integer row id, String remote URI. A missing or
		// wrongly typed value keeps its default, and the task then does nothing.
		if( params != null && params.length >= 3 )
		{
			if( params[0] instanceof Context ) context = (Context) params[0];
			if( params[1] instanceof Integer ) rowId = (Integer) params[1];
			if( params[2] instanceof String ) remoteUri = (String) params[2];
		}

		// -14321 means no row id was passed
		if( context == null || rowId == -14321 || remoteUri == null)
			return null;

		final ContentResolver resolver = context.getContentResolver();
		// A valid existing link is returned here and the row is left as it is; the update below
		// runs only for a contact found by the fallback lookups.
		Contact contact = this.findByRemoteUri(context, remoteUri);

		String defaultName = context.getString(R.string.activity_main_contact_no_name);
		if( contact == null )
		{
			contact = this.findByPhoneLookup(context, remoteUri, defaultName);
			// if nothing found, proceed with Sip Asset and/or Mobile numbers.
			if( contact == null ) contact = this.findBySipOrPhone(context, remoteUri, defaultName);
			if(contact != null)
			{
				final ContentValues values = new ContentValues();
				values.put("rcontact_id", contact.getContactId());
				// Stores the aggregate contact id in the row that was passed in. The task always
				// returns null, so callers see the outcome only through this update.
				resolver.update(DatabaseContract.ContactsTable.CONTENT_URI, values, "_id=" + rowId, null);
			}
		}

		return null;
	}
}
