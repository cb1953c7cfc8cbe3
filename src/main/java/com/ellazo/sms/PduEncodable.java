package com.ellazo.sms;

/**
 * PDU can encode itself.
 * 
 */
public interface PduEncodable {
  /**
   * Implementations return the unit as a string of hex digit pairs.
   */
  String encode();
}
