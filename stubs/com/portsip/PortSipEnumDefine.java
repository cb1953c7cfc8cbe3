/*
 * STAND-IN: part of the stand-in for the vendor's VoIP engine (see PortSipSdk.java).
 * The engine's constants, only those the project uses.
 */
package com.portsip;

public class PortSipEnumDefine {
    /** The audio routes the engine can play a call through. */
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH
    }
}
