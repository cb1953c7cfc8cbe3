/*
 * Empty checked exception type, so callers must catch or declare it.
 */
package com.ellazo.error;

public class FormatException  extends Exception {

}
