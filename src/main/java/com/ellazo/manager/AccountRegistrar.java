/*
 * Lazily created singleton holding conference flags that code in the same package writes and
 * others read, plus a pass-through that forwards a call through the engine client.
 */
package com.ellazo.manager;

/**
 * Media state of the account's calls (whether they are joined in a conference, and whether it
 * is audio only) and the forward of a ringing call that the no-answer reminder asks for.
 */
public class AccountRegistrar {
	private static AccountRegistrar instance;
	/**
	 * volatile, so a write from one thread is seen by readers on another without locking.
	 */
	volatile boolean conference;
	volatile boolean conferenceAudioOnly;

	private AccountRegistrar() {
	}

	public static synchronized AccountRegistrar getInstance() {
		if (instance == null) {
			instance = new AccountRegistrar();
		}
		return instance;
	}

	public boolean isConference() {
		return conference;
	}

	public boolean isConferenceAudioOnly() {
		return conferenceAudioOnly;
	}

	/** Forwards the session callId to number; 0 when the engine took it. */
	public int register(long callId, String number) {
		return PortSipClient.getInstance().forwardCall(callId, number);
	}
}
