/*
 * Single test method for filtering items of type T by a caller-supplied condition.
 */
package com.ellazo.util;

public interface Predicate<T>
{
	boolean test(T item);
}
