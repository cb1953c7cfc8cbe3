/*
 * Lists service kinds; fromIndex maps an ordinal back to its constant and returns None when the
 * index is out of range.
 */
package com.ellazo.util;

public enum ServiceType
{
	None, Audio, Video, AudioVideo, SMS, Chat, FileTransfer;


	public static ServiceType fromIndex( int index )
	{
		if( index >= 0 && values().length > index ) return values()[index];
		return None;
	}
}
