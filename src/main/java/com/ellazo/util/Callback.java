/*
 * Generic handler interface: an implementer receives one context value plus any number of Object
 * arrays.
 */
package com.ellazo.util;

public interface Callback<T>
{
	public void handle( T context, Object[] ... params );
}
