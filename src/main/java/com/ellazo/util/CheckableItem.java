/*
 * Wraps a fixed value with a checked flag that starts false, so list rows can be checked through
 * Android's Checkable interface.
 */
package com.ellazo.util;

import android.widget.Checkable;

public class CheckableItem<T> implements Checkable{
	final T value;
	
	boolean checked=false;
	
	public CheckableItem(T value){
		this.value=value;
		this.checked=false;
	}
	
	public T getValue(){
		return value;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void toggle() {
		this.checked = !this.checked;
	}

}
