/*
 * STAND-IN: part of the stand-in for the vendor's VoIP engine (see PortSipSdk.java).
 * What the engine reports back to the app. The app registers one listener with
 * PortSipSdk.setEventListener; the stand-in calls it on the main looper.
 */
package com.portsip;

public interface PortSipEvents {
    void onRegisterSuccess(String reason, int code);

    void onRegisterFailure(String reason, int code);

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller,
                          String calleeDisplayName, String callee, boolean existsAudio, boolean existsVideo);

    void onInviteRinging(long sessionId);

    void onInviteAnswered(long sessionId, boolean existsAudio, boolean existsVideo);

    void onInviteFailure(long sessionId, String reason, int code);

    void onInviteConnected(long sessionId);

    void onInviteClosed(long sessionId);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
                                  String mimeType, String subMimeType, byte[] messageData);

    void onSendOutOfDialogMessageSuccess(long messageId);

    void onSendOutOfDialogMessageFailure(long messageId, String reason, int code);

    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);
}
