/*
 * Holds one account's SIP settings and maps them to and from the account table's columns.
 * fromCursor reads a row by column name, using defaults for missing or null values, and
 * toContentValues writes every column except _id and isdefault back. Getters derive the domain,
 * local SIP URI and presence text from the stored fields.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.sms.telecomniue.R;

import java.io.Serializable;

/**
 * One row of the account table. Travels between screens as the Serializable extra "User".
 * Transport: 0 UDP, 1 TLS, 2 TCP, 3 persistent UDP, 4 persistent TCP.
 */
public class Account implements Serializable {
    /**
     * -1 until fromCursor reads _id from a row; toContentValues never writes it.
     */
    private int id = -1;
    private String userName;
    private String password;
    private String displayName;
    private String server;
    /**
     * Same default as the table's port column; fromCursor also falls back to it.
     */
    private int port = 5060;
    private String domain;
    /**
     * An index from 0 to 4 as listed above, stored as is in the transport column.
     */
    private int transport;
    private String proxyServer;
    private String proxyAuthName;
    private String stunServer;
    /**
     * Same default as the stunport column.
     */
    private int stunPort = 3478;
    /**
     * Stored in enablestun as 1 or 0.
     */
    private boolean enableStun;
    private String namespace;
    private String countryCode;
    /**
     * Kept in the distrubmode column; also switches the presence text to offline.
     */
    private boolean doNotDisturb;
    private String voicemail;
    private int forwardMode;
    private String forwardTo;
    private int forwardTime;

    /**
     * Leaves id at -1 and every other field at its default until it is set or read by fromCursor.
     */
    public Account(String userName, String password, String server, int port, String domain) {
        this.userName = userName;
        this.password = password;
        this.server = server;
        this.port = port;
        this.domain = domain;
    }

    /**
     * null when the cursor has no such column, so a projection without it leaves the field unset.
     */
    private static String text(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getString(idx) : null;
    }

    /**
     * def covers both a missing column and a NULL value, so a NULL port reads as 5060 rather than
     * whatever getInt gives for NULL.
     */
    private static int number(Cursor cursor, String column, int def) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 && !cursor.isNull(idx) ? cursor.getInt(idx) : def;
    }

    /**
     * Reads the row the cursor is on.
     */
    public static Account fromCursor(Cursor cursor) {
        Account account = new Account(text(cursor, "username"), text(cursor, "password"),
                text(cursor, "server"), number(cursor, "port", 5060), text(cursor, "domain"));
        // A row read without _id keeps -1.
        account.id = number(cursor, "_id", -1);
        account.displayName = text(cursor, "displayname");
        // Columns absent from the cursor fall back to the same defaults the table declares.
        account.transport = number(cursor, "transport", 0);
        account.proxyServer = text(cursor, "proxyserver");
        account.proxyAuthName = text(cursor, "proxyauthname");
        account.stunServer = text(cursor, "stunserver");
        account.stunPort = number(cursor, "stunport", 3478);
        // Only the value 1 turns a flag on; 0, NULL or any other number such as 2 reads as off.
        account.enableStun = number(cursor, "enablestun", 0) == 1;
        account.namespace = text(cursor, "namespace");
        account.countryCode = text(cursor, "countrycode");
        account.doNotDisturb = number(cursor, "distrubmode", 0) == 1;
        account.voicemail = text(cursor, "voicemail");
        account.forwardMode = number(cursor, "fowardmode", 0);
        account.forwardTo = text(cursor, "fowardto");
        account.forwardTime = number(cursor, "fowardtime", 0);
        return account;
    }

    /**
     * The row's values without _id, for an insert or an update of the account table.
     */
    public ContentValues toContentValues() {
        // isdefault is left out, so an update built from these values keeps the row's default
        // flag.
        ContentValues values = new ContentValues();
        values.put("username", userName);
        values.put("password", password);
        values.put("displayname", displayName);
        values.put("server", server);
        values.put("port", port);
        values.put("domain", domain);
        values.put("transport", transport);
        values.put("proxyserver", proxyServer);
        values.put("proxyauthname", proxyAuthName);
        values.put("stunserver", stunServer);
        values.put("stunport", stunPort);
        // Booleans are stored as 1 and 0, the values fromCursor reads back.
        values.put("enablestun", enableStun ? 1 : 0);
        values.put("namespace", namespace);
        values.put("countrycode", countryCode);
        values.put("distrubmode", doNotDisturb ? 1 : 0);
        values.put("voicemail", voicemail);
        values.put("fowardmode", forwardMode);
        values.put("fowardto", forwardTo);
        values.put("fowardtime", forwardTime);
        return values;
    }

    /**
     * -1 for an account never read from the table.
     */
    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    /**
     * The SIP domain; the server when no domain is set.
     */
    public String getDomain() {
        // An empty string counts as unset, the same as null.
        return domain == null || domain.length() == 0 ? server : domain;
    }

    /**
     * The account's own SIP address, sip:user@domain.
     */
    public String getLocalUri() {
        // userName 100 with domain d gives sip:100@d; with no domain, the server takes its place.
        return "sip:" + userName + "@" + getDomain();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The presence text sent to friends: offline while do-not-disturb is on.
     */
    public int getPresenceStatusRes() {
        // Returns a string resource id, not the text; the caller resolves it.
        return doNotDisturb ? R.string.cmd_presence_offline : R.string.cmd_presence_online;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    public String getVoicemail() {
        return voicemail;
    }

    public void setVoicemail(String voicemail) {
        this.voicemail = voicemail;
    }

    public int getForwardMode() {
        return forwardMode;
    }

    public void setForwardMode(int forwardMode) {
        this.forwardMode = forwardMode;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    public int getForwardTime() {
        return forwardTime;
    }

    public void setForwardTime(int forwardTime) {
        this.forwardTime = forwardTime;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public String getProxyAuthName() {
        return proxyAuthName;
    }

    public void setProxyAuthName(String proxyAuthName) {
        this.proxyAuthName = proxyAuthName;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public int getStunPort() {
        return stunPort;
    }

    public void setStunPort(int stunPort) {
        this.stunPort = stunPort;
    }

    public boolean isEnableStun() {
        return enableStun;
    }

    public void setEnableStun(boolean enableStun) {
        this.enableStun = enableStun;
    }

    public int getTransport() {
        return transport;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }
}
