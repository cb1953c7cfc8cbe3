/*
 * Pairs a Conversation with the Contact later attached to it; getContact returns null until
 * setContact is called.
 */
package com.ellazo.manager;

public class ContactLink {
	Conversation im;
	Contact contact;
	
	public ContactLink(Conversation im){
		this.im = im;
	}
	
	public Conversation getIm(){
		return im;
	}
	
	public void setContact(Contact contact){
		this.contact = contact;
	}
	
	public Contact getContact(){
		return contact;
	}
}
