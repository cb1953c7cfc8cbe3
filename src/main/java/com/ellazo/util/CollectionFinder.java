/*
 * Returns the first collection element the predicate accepts, or null when none matches or the
 * collection is null.
 */
package com.ellazo.util;

import java.util.Collection;

public class CollectionFinder
{
	public static <T> T findFirst(final Collection<T> collection, final Predicate<T> predicate)
	{
		if( collection != null )
		{
			for( final T item : collection )
			{
				if( predicate.test(item) ) return item;
			}
		}

		return null;
	}
}
