/*
 * STAND-IN for the vendor's VoIP engine (SIP stack, media, audio and video devices), which is
 * not rebuilt here. It has only the members the project calls and puts nothing on the network.
 * Each call is logged with its arguments (android.util.Log, tag "PortSipSdk") and returns a
 * success code, or a new id where the engine hands one out. Where the app waits for the
 * engine's answer (registration, call progress, message sent), the answer a willing server
 * would give goes to the PortSipEvents listener, posted to the main looper. A run makes the
 * stand-in report incoming calls, messages, subscriptions and presence through the report*
 * methods at the end. As the engine does, it refuses a reported incoming call under do not
 * disturb and forwards it when forwarding is set (busy-only: while another call is up); the
 * settings last until the call manager is deleted.
 * It has no audio: a call recorded from startRecord to stopRecord becomes a plain silent WAV
 * file (valid header, 8 kHz 16-bit mono, as long as the recording ran).
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.apprtc.AppRTCAudioManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PortSipSdk {
    private static final String TAG = "PortSipSdk";
    private static final AtomicLong lastId = new AtomicLong(0);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PortSipEvents eventListener;
    /** The sessions up (placed, or incoming and not refused) until hung up, rejected or closed. */
    private final Set<Long> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean doNotDisturb;
    /** The forward target, or null when forwarding is off. */
    private volatile String forwardTo;
    private volatile boolean forwardBusyOnly;
    /** Recordings running by session id. */
    private final Map<Long, Recording> recordings = new HashMap<Long, Recording>();

    /** A WAV file being recorded and the time its recording started. */
    private static final class Recording {
        final File file;
        final long startTime = System.currentTimeMillis();

        Recording(File file) {
            this.file = file;
        }
    }

    /** Logs one engine call with its arguments. */
    protected static void log(String name, Object... args) {
        String list = Arrays.deepToString(args);
        Log.i(TAG, name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    /** A new session, message or subscription id. */
    protected static long newId() {
        return lastId.incrementAndGet();
    }

    /** Runs the listener call on the main looper, as the engine reports. */
    protected void report(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PortSipEvents listener = eventListener;
                if (listener != null) {
                    event.deliver(listener);
                }
            }
        });
    }

    protected interface Event {
        void deliver(PortSipEvents listener);
    }

    public void setEventListener(PortSipEvents listener) {
        log("setEventListener", listener);
        eventListener = listener;
    }

    public void CreateCallManager(Context context) {
        log("CreateCallManager", context);
    }

    public void DeleteCallManager() {
        log("DeleteCallManager");
        sessions.clear();
        doNotDisturb = false;
        forwardTo = null;
    }

    public void setAudioManagerEvents(AppRTCAudioManager.AudioManagerEvents events) {
        log("setAudioManagerEvents", events);
    }

    public int initialize(int netInterface, String localIP, int localSipPort, int localRtpPort,
                          String serverAddr, int serverPort, String outboundServerAddr,
                          int outboundServerPort, int maxLines, String userAgent, String license,
                          boolean logging, String logPath) {
        log("initialize", netInterface, localIP, localSipPort, localRtpPort, serverAddr, serverPort,
                outboundServerAddr, outboundServerPort, maxLines, userAgent, license, logging, logPath);
        // Every argument, the license included, is only logged and 0 always comes back, whereas
        // the engine checks them and can fail with an error code.
        return 0;
    }

    /** A willing server accepts the registration. */
    public int registerServer(int expires, int retryTimes) {
        // expires and retryTimes only go to the log; success is posted once and no re-registration
        // follows when expires runs out, as it would with the engine.
        log("registerServer", expires, retryTimes);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onRegisterSuccess("OK", 200);
            }
        });
        return 0;
    }

    public void unRegisterServer() {
        // Only logs; nothing reaches the listener and no state changes here, whereas the engine
        // unregisters from the server.
        log("unRegisterServer");
    }

    /** Returns the new session id; the callee rings, answers and the call connects. */
    public long call(String callee, boolean sendSdp, final boolean videoCall) {
        final long sessionId = newId();
        log("call", callee, sendSdp, videoCall, "-> " + sessionId);
        sessions.add(sessionId);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onInviteRinging(sessionId);
                listener.onInviteAnswered(sessionId, true, videoCall);
                // Every call rings, is answered and connects in one posted task whatever the
                // callee, whereas the engine reports what the remote side does, failures included.
                listener.onInviteConnected(sessionId);
            }
        });
        return sessionId;
    }

    public int answerCall(final long sessionId, boolean videoCall) {
        log("answerCall", sessionId, videoCall);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onInviteConnected(sessionId);
            }
        });
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        log("rejectCall", sessionId, code);
        sessions.remove(sessionId);
        return 0;
    }

    public int hangUp(long sessionId) {
        log("hangUp", sessionId);
        sessions.remove(sessionId);
        return 0;
    }

    public int displayLocalVideo(boolean state) {
        log("displayLocalVideo", state);
        return 0;
    }

    public int setLocalVideoWindow(PortSIPVideoRenderer renderer) {
        log("setLocalVideoWindow", renderer);
        return 0;
    }

    public Set<PortSipEnumDefine.AudioDevice> getAudioDevices() {
        log("getAudioDevices");
        // A fixed pair, earpiece and speaker, whatever the device has, whereas the engine reports
        // the routes present, such as a wired or Bluetooth headset.
        return EnumSet.of(PortSipEnumDefine.AudioDevice.EARPIECE, PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        log("setAudioDevice", device);
        return 0;
    }

    /** Returns the new message id; the server takes the message. */
    public long sendOutOfDialogMessage(String to, String mimeType, String subMimeType, boolean isSMS,
                                       byte[] message, int messageLength) {
        final long messageId = newId();
        log("sendOutOfDialogMessage", to, mimeType, subMimeType, isSMS, message, messageLength, "-> " + messageId);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onSendOutOfDialogMessageSuccess(messageId);
            }
        });
        return messageId;
    }

    public int acceptSubscription(long subscribeId) {
        log("acceptSubscription", subscribeId);
        return 0;
    }

    public int rejectSubscription(long subscribeId) {
        log("rejectSubscription", subscribeId);
        return 0;
    }

    /** Returns the new subscription id. */
    public long subscribePresence(String to, String subject) {
        long subscribeId = newId();
        log("subscribePresence", to, subject, "-> " + subscribeId);
        return subscribeId;
    }

    public int setPresenceStatus(long subscribeId, String statusText) {
        log("setPresenceStatus", subscribeId, statusText);
        return 0;
    }

    /* What a run makes the engine report. */

    /**
     * An INVITE comes in; returns its session id. Under do not disturb the engine refuses it, and
     * with forwarding set it forwards it; the app hears of neither.
     */
    public long reportIncomingCall(final String from, final String displayName, final boolean video) {
        final long sessionId = newId();
        log("reportIncomingCall", from, displayName, video, "-> " + sessionId);
        String target = forwardTo;
        if (doNotDisturb) {
            log("refused", sessionId, "do not disturb");
            return sessionId;
        }
        if (target != null && (!forwardBusyOnly || !sessions.isEmpty())) {
            log("forwarded", sessionId, target);
            return sessionId;
        }
        sessions.add(sessionId);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onInviteIncoming(sessionId, displayName, from, "", "", true, video);
            }
        });
        return sessionId;
    }

    /** A MESSAGE comes in outside a dialog. */
    public void reportMessage(final String from, final String displayName, final String mime,
                              final String subMime, final byte[] data) {
        log("reportMessage", from, displayName, mime, subMime, data);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onRecvOutOfDialogMessage(displayName, from, "", "", mime, subMime, data);
            }
        });
    }

    /** A presence SUBSCRIBE comes in; returns its subscribe id. */
    public long reportSubscribe(final String from, final String displayName) {
        final long subscribeId = newId();
        log("reportSubscribe", from, displayName, "-> " + subscribeId);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onPresenceRecvSubscribe(subscribeId, displayName, from, "");
            }
        });
        return subscribeId;
    }

    /** A presence NOTIFY comes in. */
    public void reportPresence(final String from, final String displayName, final String stateText,
                               final boolean online) {
        log("reportPresence", from, displayName, stateText, online);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                if (online) {
                    listener.onPresenceOnline(displayName, from, stateText);
                } else {
                    listener.onPresenceOffline(displayName, from);
                }
            }
        });
    }

    public int clearAudioCodec() {
        log("clearAudioCodec");
        return 0;
    }

    public int addAudioCodec(int payloadType) {
        log("addAudioCodec", payloadType);
        return 0;
    }

    public int clearVideoCodec() {
        log("clearVideoCodec");
        return 0;
    }

    public int addVideoCodec(int payloadType) {
        log("addVideoCodec", payloadType);
        return 0;
    }

    public int enableAEC(boolean state) {
        log("enableAEC", state);
        return 0;
    }

    public int enableCNG(boolean state) {
        log("enableCNG", state);
        return 0;
    }

    public int enableANS(boolean state) {
        log("enableANS", state);
        return 0;
    }

    public int enableVAD(boolean state) {
        log("enableVAD", state);
        return 0;
    }

    public int enableAGC(boolean state) {
        log("enableAGC", state);
        return 0;
    }

    public int enableVideoNack(boolean state) {
        log("enableVideoNack", state);
        return 0;
    }

    public int enableReliableProvisional(boolean state) {
        log("enableReliableProvisional", state);
        return 0;
    }

    public int enableEarlyMedia(boolean state) {
        log("enableEarlyMedia", state);
        return 0;
    }

    public int enableSessionTimer(boolean state) {
        log("enableSessionTimer", state);
        return 0;
    }

    public int enableIMS(boolean state) {
        log("enableIMS", state);
        return 0;
    }

    /** true: presence through the server's presence agent; false: peer to peer. */
    public int setPresenceAgentMode(boolean agent) {
        log("setPresenceAgentMode", agent);
        return 0;
    }

    public int setSubscriptionRefresh(int seconds) {
        log("setSubscriptionRefresh", seconds);
        return 0;
    }

    public int setPublicationRefresh(int seconds) {
        log("setPublicationRefresh", seconds);
        return 0;
    }

    public int enableTlsCertificateCheck(boolean state) {
        log("enableTlsCertificateCheck", state);
        return 0;
    }

    public int setDtmfMethod(int method) {
        log("setDtmfMethod", method);
        return 0;
    }

    public int setSrtpPolicy(int policy) {
        log("setSrtpPolicy", policy);
        return 0;
    }

    public int setVideoResolution(int resolution) {
        log("setVideoResolution", resolution);
        return 0;
    }

    public int setVideoFrameRate(int fps) {
        log("setVideoFrameRate", fps);
        return 0;
    }

    public int setVideoBitrate(int kbps) {
        log("setVideoBitrate", kbps);
        return 0;
    }

    public int hold(long sessionId) {
        log("hold", sessionId);
        return 0;
    }

    public int unHold(long sessionId) {
        log("unHold", sessionId);
        return 0;
    }

    public int sendDtmf(long sessionId, int dtmfMethod, int code, int dtmfDuration, boolean playDtmfTone) {
        log("sendDtmf", sessionId, dtmfMethod, code, dtmfDuration, playDtmfTone);
        return 0;
    }

    /** Blind transfer: the remote side takes it and the session ends. */
    public int refer(long sessionId, String referTo) {
        log("refer", sessionId, referTo);
        reportClosed(sessionId);
        return 0;
    }

    /** The session ends at the remote side. */
    private void reportClosed(final long sessionId) {
        sessions.remove(sessionId);
        report(new Event() {
            @Override
            public void deliver(PortSipEvents listener) {
                listener.onInviteClosed(sessionId);
            }
        });
    }

    /** The ringing session goes to forwardTo and ends here. */
    public int forwardCall(long sessionId, String forwardTo) {
        log("forwardCall", sessionId, forwardTo);
        reportClosed(sessionId);
        return 0;
    }

    public int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        log("setRemoteVideoWindow", sessionId, renderer);
        return 0;
    }

    public int setConferenceVideoWindow(PortSIPVideoRenderer renderer) {
        log("setConferenceVideoWindow", renderer);
        return 0;
    }

    public void destroyConference() {
        log("destroyConference");
    }

    public int setUser(String userName, String displayName, String authName, String password,
                       String domain, String stunServer, int stunPort) {
        log("setUser", userName, displayName, authName, "(password)", domain, stunServer, stunPort);
        return 0;
    }

    public int setForward(boolean forBusyOnly, String forwardTo) {
        log("setForward", forBusyOnly, forwardTo);
        this.forwardBusyOnly = forBusyOnly;
        this.forwardTo = forwardTo;
        return 0;
    }

    public int clearForward() {
        log("clearForward");
        forwardTo = null;
        return 0;
    }

    public void setDoNotDisturb(boolean state) {
        log("setDoNotDisturb", state);
        doNotDisturb = state;
    }

    /** The push token the server is to reach this client by; sent with the next registration. */
    public int setPushToken(String token) {
        log("setPushToken", token);
        return 0;
    }

    public int removeSession(long sessionId) {
        log("removeSession", sessionId);
        return 0;
    }

    /** Records the session into recordFilePath/recordFileName.wav until stopRecord. */
    public int startRecord(long sessionId, String recordFilePath, String recordFileName) {
        log("startRecord", sessionId, recordFilePath, recordFileName);
        recordings.put(sessionId, new Recording(new File(recordFilePath, recordFileName + ".wav")));
        return 0;
    }

    /** Ends the session's recording: a silent WAV as long as it ran (zeros after the header). */
    public int stopRecord(long sessionId) {
        log("stopRecord", sessionId);
        Recording recording = recordings.remove(sessionId);
        if (recording == null) {
            return -1;
        }
        // Unlike the engine, which writes the call's audio, only zeros follow the header: 8 kHz
        // 16-bit mono is 16000 bytes a second, 16 per millisecond, so 2500 ms gives dataSize 40000
        // and a 40044-byte file.
        int dataSize = (int) (System.currentTimeMillis() - recording.startTime) * 16;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (RandomAccessFile file = new RandomAccessFile(recording.file, "rw")) {
            file.write(header.array());
            file.setLength(44 + dataSize);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
