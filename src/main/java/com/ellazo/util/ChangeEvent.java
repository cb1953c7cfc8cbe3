/*
 * Carries one change notification from an observable collection: the source, the changed item or
 * items, and an ActionType naming the change.
 */
package com.ellazo.util;

import java.util.Observable;

public class ChangeEvent {
	public enum ActionType {ACTIONT_ADD, ACTIONT_ADD_CONNECTION, ACTIONT_REMOVE, ACTIONT_REMOVE_CONNECTION, ACTIONT_CLEAR, ACTIONT_UPDATE };
	
	boolean changed=false;
	ActionType action=ActionType.ACTIONT_UPDATE;
	Observable source;
	Object data;
	
	public ChangeEvent(Observable src, Object data, ActionType action)
	{
		this.source=src;
		this.data=data;
		this.action=action;
	}
	
	public 	ActionType getAction() {
		return action;
	}
	
	public Object getData() { 
		return data;
	}
}
