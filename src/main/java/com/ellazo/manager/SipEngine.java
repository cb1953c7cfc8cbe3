/*
 * Gives calls one shared way to reach the engine client, and manages the conference state that
 * AccountRegistrar keeps.
 */
package com.ellazo.manager;

import com.portsip.PortSIPVideoRenderer;

/**
 * The engine as the calls use it: every Call places, answers, holds and ends its session through
 * the engine client here; conference media is attached and stopped here.
 */
public class SipEngine {
	private static SipEngine instance;
	/**
	 * Fetched once, when this instance is first created, and then reused by every call.
	 */
	final PortSipClient sdk = PortSipClient.getInstance();

	private SipEngine() {
	}

	public static synchronized SipEngine getInstance() {
		if (instance == null) {
			instance = new SipEngine();
		}
		return instance;
	}

	/** Ends the conference, if one runs: it needs more than one call. */
	public void stop() {
		AccountRegistrar registrar = AccountRegistrar.getInstance();
		if (registrar.isConference()) {
			sdk.destroyConference();
			// The flag is cleared only after destroyConference, and stop does nothing when no
			// conference is flagged, so a second call is harmless.
			registrar.conference = false;
		}
	}

	/** The window the conference's mixed video is drawn into; null detaches it. */
	public void attachRenderer(PortSIPVideoRenderer renderer) {
		sdk.setConferenceVideoWindow(renderer);
	}
}
