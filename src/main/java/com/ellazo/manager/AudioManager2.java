/*
 * Wraps the engine client's audio device calls in a lazily created singleton that remembers the
 * last device the engine accepted.
 */
package com.ellazo.manager;

import com.portsip.PortSipEnumDefine;

import java.util.Set;

/**
 * The audio route of the calls (earpiece, speaker, headset, Bluetooth), kept by the engine.
 */
public class AudioManager2 {
	private static AudioManager2 instance;
	private PortSipEnumDefine.AudioDevice selected = PortSipEnumDefine.AudioDevice.EARPIECE;

	private AudioManager2() {
	}

	public static synchronized AudioManager2 getInstance() {
		if (instance == null) {
			instance = new AudioManager2();
		}
		return instance;
	}

	/** The engine's audio devices exist once it is initialized. */
	public boolean isReady() {
		return PortSipClient.getInstance().isInitialized();
	}

	public Set<PortSipEnumDefine.AudioDevice> getAudioDevices() {
		return PortSipClient.getInstance().getAudioDevices();
	}

	public void setAudioDevice(PortSipEnumDefine.AudioDevice device) {
		// The remembered device changes only when the engine returns 0, so a refused switch leaves
		// getAudioDevice on the previous one.
		if (PortSipClient.getInstance().setAudioDevice(device) == 0) {
			selected = device;
		}
	}

	public PortSipEnumDefine.AudioDevice getAudioDevice() {
		// Starts at EARPIECE and is not read back from the engine.
		return selected;
	}
}
