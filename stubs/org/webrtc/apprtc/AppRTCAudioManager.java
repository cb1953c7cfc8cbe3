/*
 * STAND-IN for the engine's audio device manager (org.webrtc.apprtc), which is not rebuilt
 * here. Only the callback interface the project hands to the engine.
 */
package org.webrtc.apprtc;

import com.portsip.PortSipEnumDefine;

import java.util.Set;

public class AppRTCAudioManager {
    /** Told when the audio route or the set of available routes changes. */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice selectedAudioDevice,
                                  Set<PortSipEnumDefine.AudioDevice> availableAudioDevices);
    }
}
