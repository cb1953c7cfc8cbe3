/*
 * Notifies all observers in one call, marking the object changed first so notifyObservers
 * delivers.
 */
package com.ellazo.util;

import java.util.Observable;

public abstract class ObservableBase extends Observable {
	
	public void publish(Object data) 
	{
		super.setChanged();
		super.notifyObservers(data);
	}
}
