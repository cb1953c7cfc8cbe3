/*
 * Holds entries in insertion order and notifies observers of bulk adds, removals and clears. When
 * observeValues is true it watches observable values and passes their notifications on. Unlike
 * ObservableList, remove and forwarded updates publish the raw value or data rather than a
 * ChangeEvent, so observers must handle both shapes.
 */
package com.ellazo.util;

import com.ellazo.util.ChangeEvent.ActionType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ObservableMap<K, V> extends ObservableBase implements Observer {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();
	
	private final boolean observeValues;
	
	public ObservableMap(boolean observeValues) {
		super();
		this.observeValues = observeValues;
	}

	public V get(K key) {
		return map.get(key);
	}
	
	/**
	 * Always returns true; an empty map publishes no event.
	 */
	public boolean clear() {
		if(map.size() <= 0) {
			return true;
		}
		
		if(observeValues) {
			for (Map.Entry<K, V> entry : map.entrySet()) {
				V value = entry.getValue();
				if(value != null && (value instanceof Observable)) {
					((Observable)value).deleteObserver(this);
				}
			}
		}
		
		map.clear();
		
		super.publish(new ChangeEvent(this, null, ActionType.ACTIONT_CLEAR));
		return true;
	}
	
	/**
	 * A null or empty argument still publishes an add-connection event. If any entry throws, the
	 * method returns false without publishing, and entries already put stay in the map.
	 */
	public boolean putAll(HashMap<K, V> items) {
		if(items != null) {
			if(items.size() > 0) {
				for (Map.Entry<K, V> item : items.entrySet()) {
					try {
						K key = item.getKey();
						V value = item.getValue();
						// The observer is attached before put, so a value that replaces an
						// existing key stays watched; the value it replaces is detached.
						if(observeValues && (value instanceof Observable)) {
							((Observable)value).addObserver(this);
						}
						V old = map.put(key, value);
						if(observeValues && old != value && (old instanceof Observable)) {
							((Observable)old).deleteObserver(this);
						}
					}
					catch(Exception e) {
						return false;
					}
				}
			}
		}
		super.publish(new ChangeEvent(this, items, ActionType.ACTIONT_ADD_CONNECTION));
		return true;
	}

	/**
	 * Removing a missing key publishes null and returns null.
	 */
	public V remove(K key) {
		V value = map.remove(key);
		if(observeValues && value != null && (value instanceof Observable)) {
			((Observable)value).deleteObserver(this);
		}
		super.publish(value);
		return value;
	}

	@Override
	public void update(Observable observable, Object data) {
		super.publish(data);
	}
	
}
