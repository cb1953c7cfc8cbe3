/*
 * Keeps items in a copy-on-write list and publishes a ChangeEvent after each insert, clear or
 * remove. When observeItems is true, the list registers itself on observable items as they are
 * inserted and forwards their notifications as update events, so observers of the list also learn
 * of changes inside items.
 */
package com.ellazo.util;

import com.ellazo.util.ChangeEvent.ActionType;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableList<T> extends ObservableBase implements Observer {
	private final CopyOnWriteArrayList<T> items = new CopyOnWriteArrayList<T>();
	private boolean observeItems;

	public ObservableList() {
		this(false);
	}
	
	public ObservableList(boolean observeItems) { 
		this.observeItems = observeItems;
	}
	
	public List<T> getItems() {
		return items;
	}
	
	public void insert(int pos, T item) {
		items.add(pos, item);
		if(observeItems && item instanceof Observable) {
			((Observable)item).addObserver(this);
		}
		super.publish(new ChangeEvent(this, item, ActionType.ACTIONT_ADD));
	}
	
	public boolean add(T item) {
		insert(items.size(), item);
		return true;
	}
	
	public void clear() {
		// Clearing an empty list publishes nothing.
		if(items.size() <= 0) {
			return;
		}
		
		// Detaches from every observable item, even when observeItems is false.
		for (T item: items) {
			if(item instanceof Observable) {
				((Observable)item).deleteObserver(this);
			}
		}
		
		items.clear();
		
		super.publish(new ChangeEvent(this, null, ActionType.ACTIONT_CLEAR));
	}
	
	public boolean remove(T item) {
		if(item == null) {
			return false;
		}
				
		boolean removed = items.remove(item);
		if(removed && item instanceof Observable) {
			((Observable)item).deleteObserver(this);
		}
		
		// A remove event is published even when the item was not in the list; the return value
		// tells the caller which case occurred.
		super.publish(new ChangeEvent(this, item, ActionType.ACTIONT_REMOVE));
		return removed;
	}

	public void update(Observable observable, Object data) {
		super.publish(new ChangeEvent(observable, data, ActionType.ACTIONT_UPDATE));
	}
}
