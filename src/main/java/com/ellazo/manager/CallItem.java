/*
 * Pairs one CallRecord with a list position and an optional Contact, all held in plain fields set
 * through the constructor and setters.
 */
package com.ellazo.manager;

public class CallItem {
	CallRecord call;

	int index;

	Contact detail;

	public CallItem(CallRecord record) {
		call = record;
	}

	public CallRecord getCall() {
		return call;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setDetail(Contact detail) {
		this.detail = detail;
	}

	public Contact getDetail() {
		return detail;
	}

	public int getIndex() {
		return index;
	}
}
