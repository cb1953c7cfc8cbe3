/*
 * Base for SMS protocol data units: subclasses implement parse to fill fields from a hex string,
 * and encode, from PduEncodable, to write them back. Each instance starts with an all-zero
 * ServiceTimestamp that setTimestamp replaces. ServiceTimestamp reads and writes six two-character
 * hex fields. The user-data-header test defers to Tpdu.UserDataFlags.
 */
package com.ellazo.sms;

import android.text.TextUtils;

import com.ellazo.androidcontacts.HexCodec;

import java.io.IOException;

/**
 * SMS protocol data unit.
 * 
 */
public abstract class SmsPdu implements PduEncodable {

  byte dataLength;

  ServiceTimestamp timestamp;

  /**
   * Creates a service timestamp.
   * 
   */
  public SmsPdu() {
    super();
    // The private constructor leaves all six fields zero, so a fresh PDU's timestamp encodes as an
    // empty string until setTimestamp is called.
    timestamp = new ServiceTimestamp();
  }

  public abstract void parse(String pduString)
      throws PduFormatException;

  public void setTimestamp(byte year, byte month, byte day, byte hour, byte minute, byte second) {
    timestamp = new ServiceTimestamp(year, month, day, hour, minute, second);
  }

  public ServiceTimestamp getTimestamp() {
    return timestamp;
  }

  protected boolean hasUserDataHeader(byte octet) {
    // True when bit 6 of the octet is set; for example 0x41 gives true and 0x01 gives false.
    return Tpdu.UserDataFlags.fromOctet(octet).hasUserDataHeader();
  }

  public static class ServiceTimestamp implements PduEncodable {

    byte year;

    byte month;

    byte day;

    byte hour;

    byte minute;

    byte second;

    public ServiceTimestamp(byte year, byte month, byte day, byte hour, byte minute, byte second) {

      this.year = year;
      this.month = month;
      this.day = day;
      this.hour = hour;
      this.minute = minute;
      this.second = second;
    }

    private ServiceTimestamp() {
    }

    /**
     * Reads year, month, day, hour, minute and second in that order from index, each as two hex
     * characters. Empty input, or a string too short past the year or the month, returns the
     * timestamp filled only that far, with the rest left zero.
     */
    public static ServiceTimestamp parse(String pduString, int index) {
      ServiceTimestamp t = new ServiceTimestamp();

      if (TextUtils.isEmpty(pduString)) {
        return t;
      }

      if (pduString.length() <= index + 2) {
        return t;
      }

      t.year = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);
      index += 2;

      if (pduString.length() <= index + 2) {
        return t;
      }

      t.month = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);
      index += 2;

      t.day = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);
      index += 2;

      t.hour = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);
      index += 2;

      t.minute = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);
      index += 2;

      t.second = (byte)HexCodec.parseHexByte(HexCodec.hexAt(pduString, index), 0);

      return t;
    }

    @Override
    public String encode() {
      // Gives twelve hex characters, or an empty string when minute is at most 1 or year is not
      // positive, as for the all-zero default.
      if (minute <= 1 || year <= 0) {
        return "";
      }
      String s = "";
      s += HexCodec.byteToHex(year);
      s += HexCodec.byteToHex(month);
      s += HexCodec.byteToHex(day);
      s += HexCodec.byteToHex(hour);
      s += HexCodec.byteToHex(minute);
      s += HexCodec.byteToHex(second);
      return s;
    }

    public byte getMinute() {
      return minute;
    }

    public byte getSecond() {
      return second;
    }

    public byte getHour() {
      return hour;
    }
  }

  public static class PduFormatException extends IOException {

  }
}
