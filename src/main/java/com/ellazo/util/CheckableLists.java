/*
 * Sets every item's checked flag at once or tests that all items are checked; an empty list counts
 * as all checked.
 */
package com.ellazo.util;

import java.util.ArrayList;

public class CheckableLists<T> {
	public static <T> void setAllChecked(
			ArrayList<CheckableItem<T>> list
			, boolean bChecked				
			) {
		for (CheckableItem<T> item : list) {
			item.setChecked(bChecked);			
		}
	}
	
	public static <T> boolean allChecked(ArrayList<CheckableItem<T>> list) {
		for (CheckableItem<T> item : list) {
			if(!item.isChecked()) {
				return false;
			}			
		}
		return true;
	}
}
