/*
 * Singleton that holds the SIP client and account registrar for a session and tears both down in
 * release. The context from the first getInstance call is kept, and later calls return that same
 * object until release clears it.
 */
package com.ellazo.manager;

import android.content.Context;

public class SessionManager {
    static SessionManager instance;
    Context context;
    PortSipClient sipClient;
    AccountRegistrar mediaEngine;

    private SessionManager(Context context) {
        this.context = context;
        sipClient = PortSipClient.getInstance();
        mediaEngine = AccountRegistrar.getInstance();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

  public AccountRegistrar getMediaEngine() {
      return mediaEngine;
  }

  public boolean release() {
       // unregister
        if (sipClient.isInitialized()) {
            sipClient.unRegisterServer();
            sipClient.destroySdk();
        }
        ContactManager.getInstance().clear();

        mediaEngine = null;
        sipClient = null;
        // Clearing the instance lets the next getInstance build a fresh manager with a new
        // context.
        instance = null;

        return true;
    }
}
