/*
 * Process-wide wrapper around the SIP engine that tracks whether the engine is set up and turns
 * plain numbers into SIP URIs for out-of-dialog messages. getInstance lazily creates one shared
 * object. initSdk should run before messaging, because it stores the application context used to
 * look up the default account's domain. initSdk and destroySdk are synchronized and pair
 * CreateCallManager with DeleteCallManager, and a repeated initSdk tears the earlier setup down
 * first.
 */
package com.ellazo.manager;

import android.content.Context;

import com.ellazo.util.NumberFormatter;
import com.portsip.PortSipSdk;

import org.webrtc.apprtc.AppRTCAudioManager;

public class PortSipClient extends PortSipSdk {
    /**
     * volatile so that isInitialized, which takes no lock, sees changes made under the lock by
     * other threads.
     */
    volatile boolean initialized = false;
    private static PortSipClient instance;
    /** The application context given to initSdk; finds the account's domain for messages. */
    private Context context;

    private PortSipClient(){}

    public static synchronized PortSipClient getInstance() {
        if (instance == null) {
            instance = new PortSipClient();
        }
        return instance;
    }

    public synchronized int initSdk(Context context, int netinterface, String localIP, int sipPort,
                                    int rtpPort, String serverAddr, int serverPort,
                                    String OutboundServerAddr, int OutboundServerPort,
                                    int maxLinesNumber, String userAgent,
                                    String license, boolean loggingOption,
                                    String logPath, AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        // The previous call manager is deleted before a new one is created.
        if (initialized) {
            destroySdk();
        }
        // The flag is set before initialize runs and stays true whatever code it returns, so a
        // later destroySdk still deletes the call manager.
        initialized = true;
        // Keeping the application context rather than the caller's avoids holding an activity in
        // this singleton.
        this.context = context.getApplicationContext();
        CreateCallManager(context.getApplicationContext());
        setAudioManagerEvents(audioManagerEvents);

        return initialize(netinterface, localIP, sipPort, rtpPort, serverAddr, serverPort,
                OutboundServerAddr, OutboundServerPort, maxLinesNumber, userAgent,
                license, loggingOption, logPath);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized  void destroySdk() {
        if (initialized) {
            DeleteCallManager();
        }
       initialized = false;
    }

    /**
     * Sends data (mime "type/subtype") to a number or address; a number goes to the default
     * account's domain. Returns the engine's message id.
     */
    public long sendDataMessage(String to, String mime, boolean isSMS, byte[] data) {
        // mime must contain '/': "image/png" gives type "image" and subtype "png"; with no slash,
        // indexOf returns -1 and substring(0, -1) throws. data must be non-null because its length
        // is read.
        int slash = mime.indexOf('/');
        return sendOutOfDialogMessage(toSipUri(to), mime.substring(0, slash), mime.substring(slash + 1),
                isSMS, data, data.length);
    }

    public long sendTextMessage(String to, String text, boolean isSMS, int length) {
        // length comes from the caller and is passed beside text.getBytes(), which encodes with
        // the platform default charset.
        return sendOutOfDialogMessage(toSipUri(to), "text", "plain", isSMS, text.getBytes(), length);
    }

    private String toSipUri(String to) {
        // Before initSdk the context is null, so NumberFormatter receives no domain.
        Account account = context == null ? null : AccountManager.getDefaultAccount(context);
        return NumberFormatter.toSipUri(to, account == null ? null : account.getDomain());
    }
}
