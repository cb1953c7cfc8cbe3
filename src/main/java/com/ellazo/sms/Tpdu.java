/*
 * Parses the header of an RP message from a hex string, choosing its subclass by the first octet,
 * and supplies the bit-level helpers used for SMS flag octets. Builder classes set bits in an
 * 8-bit BitSet and collapse it with toByte. Matching reader classes expand an octet with toBitSet
 * and decode the same bit positions, so a builder's byte can be passed to the reader's fromOctet.
 * The two address classes combine a length octet, a type-of-address octet read through
 * AddressReader, and swapped-nibble digits, and differ in what the length octet counts.
 */
package com.ellazo.sms;

import android.text.TextUtils;

import com.ellazo.androidcontacts.HexCodec;
import com.ellazo.sms.SmsPdu.PduFormatException;

import java.util.BitSet;

/**
 * SMS Transfer protocol data unit.
 * 
 */
public abstract class Tpdu {

  /**
   * First octet of the message, set by parseHeader; getType maps it to an RpMessageType by
   * ordinal.
   */
  byte protocolType;

  /**
   * Second octet of the message, set by parseHeader.
   */
  byte headerFlags;

  /**
   * Created with each instance; getHeader returns this same object.
   */
  TpduHeader header = new TpduHeader();

  /**
   * Bit i of the result mirrors bit i of the byte, bit 0 least significant; for 0x41 bits 0 and 6
   * are set. Bit 7 is read correctly for negative bytes because the sign-extended int still has
   * bit 7 set.
   */
  private static BitSet toBitSet(byte b) {
    BitSet bitSet = new BitSet(8);
    for (int i = 0; i < 8; i++) {
      if ((1 << i & b) > 0) {
        bitSet.set(i, true);
      } else {
        bitSet.set(i, false);
      }
    }

    return bitSet;
  }

  /**
   * Inverse of toBitSet over bits 0 to 7; bits above 7 are ignored and a null set yields 0. Bits
   * 0, 4 and 7 give 0x91, which as a byte is -111.
   */
  private static byte toByte(BitSet bitSet) {

    if (bitSet == null) {
      return 0;
    }

    byte b = 0x0;

    for (int i = 0; i < 8; i++) {
      if (bitSet.get(i)) {
        b |= (1 << i);
      }
    }

    return b;
  }

  /**
   * Declaration order matters: getType matches protocolType against ordinals, so ordinals 1, 3 and
   * 5 line up with the prefixes 01, 03 and 05 that parse recognises.
   */
  public enum RpMessageType {
    TYPE_RP_DATA_MS2N,

    TYPE_RP_DATA_N2MS,

    TYPE_RP_ACK_MS2N,

    TYPE_RP_ACK_N2MS,

    TYPE_RP_ERROR_MS2N,

    TYPE_RP_ERROR_N2MS,

    TYPE_RP_SMMA_MS2N,

    TYPE_RP_SMMA_N2MS,
  }

  public enum DataCodingGroup {
    DC_GROUP_GENERAL, DC_GROUP_MMADG, DC_GROUP_RESERVED, DC_GROUP_DISCARD,
    DC_GROUP_STORE, DC_GROUP_STOREUCS2, DC_GROUP_DATACODEIN_GMESSAGECLASS,
  }

  public enum MessageSubgroup {
    SUBGROUP_SM2SC,

    SUBGROUP_1,

    SUBGROUP_2,

    SUBGROUP_Reserved,

    SUBGROUP_SC_Specific,
  }

  public enum DataCodingCharset {
    DC_GROUP_GENERAL_CHAR_SEPTET, // 7bit

    DC_GROUP_GENERAL_CHAR_OCTAL, // 8bit

    DC_GROUP_GENERAL_CHAR_UCS2,

    DC_GROUP_GENERAL_CHAR_RESERVED,
  }

  public enum AddressPlan {
    ADDRESS_PLAN_Unknown,

    ADDRESS_PLAN_ISDN,

    ADDRESS_PLAN_Data,

    ADDRESS_PLAN_Telex,

    ADDRESS_PLAN_SCS1,

    ADDRESS_PLAN_SCS2,

    ADDRESS_PLAN_National,

    ADDRESS_PLAN_Private,

    ADDRESS_PLAN_ERMES,

    ADDRESS_PLAN_ReservedEX,

    ADDRESS_PLAN_Reserved,

  };

  public enum AddressType {
    ADDRESS_TYPE_Unknown,

    ADDRESS_TYPE_InternationalNumber,

    ADDRESS_TYPE_NationalNumber,

    ADDRESS_TYPE_NetworkNumber,

    ADDRESS_TYPE_SubscriberNumber,

    ADDRESS_TYPE_AlphanumericNumber,

    ADDRESS_TYPE_AbbreviatedNumber,

    ADDRESS_TYPE_Reserved,
  };

  public enum ValidityPeriodType {
    TP_VPF_TYPE_NONE,

    TP_VPF_TYPE_ENHANCED,

    TP_VPF_TYPE_RELATIVE,

    TP_VPF_TYPE_ABSOLUTE,
  }

  /**
   * Parse RP message.
   * 
   * @param pduString
   * @return the parsed message, or null if the prefix is not recognised
   * @throws PduFormatException
   */
  public static Tpdu parse(String pduString)
      throws PduFormatException {

    Tpdu message = null;

    // Null, empty or one-character strings return null rather than throwing.
    if (TextUtils.isEmpty(pduString) || pduString.length() < 2) {
      return message;
    }

    // Only the first two characters select the subclass, and each branch calls parseHeader on the
    // new instance; any other prefix, such as 02, gives null.
    if (pduString.startsWith("01")) { // TYPE_RP_DATA_N2MS, 00000001
      message = new DataMessage();
      message.parseHeader(pduString);

    } else if (pduString.startsWith("03")) { // TYPE_RP_ACK_N2MS, 00000011
      message = new AckMessage();
      message.parseHeader(pduString);

    } else if (pduString.startsWith("05")) { // TYPE_RP_ERROR_N2MS, 00000101
      message = new StatusMessage();
      message.parseHeader(pduString);

    } else {
      message = null;
    }

    return message;
  }

  /**
   * Parse RP header only.
   * 
   * @param pduString
   * @return this
   * @throws PduFormatException
   */
  protected Tpdu parseHeader(String pduString)
      throws PduFormatException {

    int index = 0;

    // The message type is the first octet, the header flags the second.
    protocolType = (byte)HexCodec.parseHexByte(pduString, index);
    // The flags start at character 2 because each octet takes two hex characters.
    headerFlags = (byte)HexCodec.parseHexByte(pduString, index + 2);

    return this;
  }

  public TpduHeader getHeader() {
    return header;
  }

  public RpMessageType getType() {

    // Cari mana yang padan...

    for (RpMessageType type : RpMessageType.values()) {
      // A protocolType of 3 matches TYPE_RP_ACK_N2MS. Values outside 0 to 7, including the
      // negatives from octets above 0x7F, match nothing and fall back to TYPE_RP_DATA_MS2N, which
      // ordinal 0 also gives.
      if (type.ordinal() == this.protocolType) {
        return type;
      }
    }

    return RpMessageType.TYPE_RP_DATA_MS2N;
  }

  static class StringFields {
    String part1;

    String part2;

    String part3;

    String part4;
  }

  /**
   * Address whose length octet counts digits rather than octets; with an odd digit count one
   * nibble of the last octet is not a digit.
   */
  public static class OddLengthAddress implements PduEncodable {

    int addressLength;

    byte addressType;

    String number = "";

    public OddLengthAddress(byte addressType, String number) {
      super();
      this.number = number;
      this.addressType = addressType;
    }

    OddLengthAddress() {
      super();
    }

    static OddLengthAddress parse(String pduString) {

      OddLengthAddress address = null;

      if (!TextUtils.isEmpty(pduString) && pduString.length() > 2) {
        int index = 0;

        address = new OddLengthAddress();
        address.addressLength = HexCodec.parseHexByte(pduString, index);
        // Octets holding the digits, rounded up: 11 digits need (11 + 1) / 2 = 6.
        int bytesNeeded = (address.addressLength + 1) / 2;
        index += 2;

        // The string must hold the length octet, the type octet and the digit octets: for 11
        // digits, (1 + 6 + 1) * 2 = 16 characters. Otherwise, or when the length is zero, the
        // address comes back with an empty number and a zero type.
        if (address.addressLength > 0 && pduString.length() >= (1 + bytesNeeded + 1)
            * 2) {
          // Keeps the type octet and the digit octets, dropping the length octet and anything
          // after the address.
          String string = pduString.substring(index, (1 + bytesNeeded + 1) * 2);
          address.addressType = (byte)HexCodec.parseHexByte(string, 0);

          AddressReader reader = AddressReader.fromOctet(address.addressType);

          AddressPlan plan = reader.getNumberingPlan();

          AddressType type = reader.getNumberType();

          // Extension bit (1 bit)
          // Type of number (3 bits)
          // Numbering plan identification (4 bits)

          switch (type) {
            // Only international numbers get a leading plus, added before the digits so it comes
            // first.
            case ADDRESS_TYPE_InternationalNumber:
            address.number += "+";

          }

          switch (plan) {
            // Digits are decoded only for the ISDN plan; any other plan leaves the number empty or
            // just a plus.
            case ADDRESS_PLAN_ISDN:
            address.number = address.number
                + HexCodec.decodeDigits(bytesNeeded + 1,
                    string.substring(2, string.length()));
            break;

          }
        }
      }

      return address;
    }

    @Override
    public String encode() {

      String returnString = "";

      // The length octet written is the digit count after any plus is removed, which is what parse
      // reads it as.
      AddressReader reader = AddressReader.fromOctet(addressType);

      AddressPlan plan = reader.getNumberingPlan();

      AddressType type = reader.getNumberType();

      String phone = this.number;
      if (TextUtils.isEmpty(phone)) {
        // An empty or null number encodes as a lone zero length octet.
        returnString = "00";

      } else {

        switch (type) {
          case ADDRESS_TYPE_InternationalNumber:
          // The plus is stripped only for the international type; other types pass the number
          // through unchanged.
          if (this.number.startsWith("+")) {
            phone = this.number.substring(1);
          }
        }

        switch (plan) {
          case ADDRESS_PLAN_ISDN:
          // Digits are paired into octets by swapping nibbles, giving length octet, type octet,
          // then digit octets. Plans other than ISDN produce an empty string.
          byte[] bcd = HexCodec.fromHexString(
              HexCodec.swapNibbles(phone));

          // Encoding also overwrites the addressLength field.
          addressLength = (byte)phone.length();
          returnString = "" + HexCodec.byteToHex((byte)addressLength);
          returnString += HexCodec.byteToHex(addressType);

          returnString += (HexCodec.toHexString(bcd, false));
          break;

        }
      }

      return returnString;
    }

    public String getNumber() {
      return number;
    }

  }

  /**
   * Address whose length octet counts octets, the type octet included, rather than digits.
   */
  public static class EvenLengthAddress implements PduEncodable {

    int addressLength;

    byte addressType;

    String number = "";

    public EvenLengthAddress(byte addressType, String number) {
      super();
      this.number = number;
      this.addressType = addressType;
    }

    EvenLengthAddress() {
      super();
    }

    static EvenLengthAddress parse(String pduString) {

      EvenLengthAddress address = null;

      if (!TextUtils.isEmpty(pduString) && pduString.length() > 2) {
        int index = 0;

        address = new EvenLengthAddress();
        address.addressLength = HexCodec.parseHexByte(pduString, index);
        index += 2;

        // The string must hold the length octet plus addressLength octets: a length of 7 needs (1
        // + 7) * 2 = 16 characters, namely the type octet and six digit octets.
        if (address.addressLength > 0
            && pduString.length() >= (1 + address.addressLength) * 2) {
          // Cuts out the type octet and digit octets, leaving the length octet and any trailing
          // data behind.
          String string = pduString.substring(index, (1 + address.addressLength)
              * 2);
          address.addressType = (byte)HexCodec.parseHexByte(string, 0);

          AddressReader reader = AddressReader.fromOctet(address.addressType);

          AddressPlan plan = reader.getNumberingPlan();

          AddressType type = reader.getNumberType();

          // Extension bit (1 bit)
          // Type of number (3 bits)
          // Numbering plan identification (4 bits)

          switch (type) {
            case ADDRESS_TYPE_InternationalNumber:
            address.number += "+";
          }

          switch (plan) {
            case ADDRESS_PLAN_ISDN:
            // Here the octet count from the length octet goes straight to decodeDigits, whereas
            // the odd-length form passes its digit octets plus one.
            address.number = address.number
                + HexCodec.decodeDigits(address.addressLength,
                    string.substring(2, string.length()));
            break;

          }
        }
      }

      return address;
    }

    @Override
    public String encode() {

      String returnString = "";

      AddressReader reader = AddressReader.fromOctet(addressType);

      AddressPlan plan = reader.getNumberingPlan();

      AddressType type = reader.getNumberType();

      String phone = this.number;
      if (TextUtils.isEmpty(phone)) {
        returnString = "00";

      } else {

        switch (type) {
          case ADDRESS_TYPE_InternationalNumber:
          if (this.number.startsWith("+")) {
            phone = this.number.substring(1);
          }
        }

        switch (plan) {
          case ADDRESS_PLAN_ISDN:
          byte[] bcd = HexCodec.fromHexString(
              HexCodec.swapNibbles(phone));

          // The length counts the type octet plus the digit octets, so six digit octets give 7,
          // written as 07.
          addressLength = (byte)(1 + bcd.length);
          returnString = "" + HexCodec.byteToHex((byte)addressLength);
          returnString += HexCodec.byteToHex(addressType);
          returnString += (HexCodec.toHexString(bcd, false));
          break;

        }
      }

      return returnString;
    }

    public String getNumber() {
      return number;
    }

  }

  /**
   * Builds a submit first octet: bits 1 and 0 message type, bit 2 reject duplicates, bits 4 and 3
   * validity format, bit 6 user-data-header indicator, bit 7 reply path; bit 5 is never set here.
   * For example setMessageType(1) with setValidityFormat(TP_VPF_TYPE_RELATIVE) gives 0x11.
   */
  public static class SubmitFlagsBuilder {
    BitSet bitSet = new BitSet(8);

    public SubmitFlagsBuilder() {
      super();
    }

    public byte toByte() {
      return Tpdu.toByte(bitSet);
    }

    public SubmitFlagsBuilder setMessageType(
        final int id) {
      // Ids 1 to 3 are written as two bits; every other id, such as 4 or a negative, clears both
      // bits, the same as 0.
      switch (id) {
        default:
        bitSet.set(1, false);
        bitSet.set(0, false);
        break;

        case 1:
        bitSet.set(1, false);
        bitSet.set(0, true);
        break;

        case 2:
        bitSet.set(1, true);
        bitSet.set(0, false);
        break;

        case 3:
        bitSet.set(1, true);
        bitSet.set(0, true);
        break;
      }

      return this;
    }

    public SubmitFlagsBuilder setRejectDuplicates(
        final boolean value) {
      bitSet.set(2, value);
      return this;
    }

    public SubmitFlagsBuilder setValidityFormat(
        final ValidityPeriodType id) {
      // A null id throws NullPointerException from the enum switch.
      switch (id) {
        case TP_VPF_TYPE_NONE:
        bitSet.set(4, false);
        bitSet.set(3, false);
        // 00
        break;

        case TP_VPF_TYPE_ENHANCED:
        bitSet.set(4, false);
        bitSet.set(3, true);
        // 01
        break;

        case TP_VPF_TYPE_RELATIVE:
        bitSet.set(4, true);
        bitSet.set(3, false);
        // 10
        break;

        case TP_VPF_TYPE_ABSOLUTE:
        bitSet.set(4, true);
        bitSet.set(3, true);
        // 11
        break;
      }

      return this;
    }

    public SubmitFlagsBuilder setUserDataHeaderIndicator(
        final boolean value) {
      // Bit 6 is the bit UserDataFlags.hasUserDataHeader reads back.
      bitSet.set(6, value);
      return this;
    }

    public SubmitFlagsBuilder setReplyPath(final boolean on) {
      bitSet.set(7, on);
      return this;
    }

  }

  /**
   * Sets bits 1 to 3 independently; other bits stay zero, so the byte ranges from 0x00 to 0x0E.
   */
  public static class MessageFlagsBuilder {
    BitSet bitSet = new BitSet(8);

    public MessageFlagsBuilder() {
      super();
    }

    public byte toByte() {
      return Tpdu.toByte(bitSet);
    }

    public MessageFlagsBuilder setBit1(final boolean on) {
      bitSet.set(1, on);
      return this;
    }

    public MessageFlagsBuilder setBit2(final boolean on) {
      bitSet.set(2, on);
      return this;
    }

    public MessageFlagsBuilder setBit3(final boolean on) {
      bitSet.set(3, on);
      return this;
    }
  }

  public static class MessageFlagsReader {

    BitSet bitSet = new BitSet(8);

    static MessageFlagsReader fromOctet(final byte octet) {
      MessageFlagsReader s = new MessageFlagsReader();
      // Replaces the default empty set with the octet's bits, so this reader reads back what
      // MessageFlagsBuilder wrote.
      s.bitSet = Tpdu.toBitSet(octet);
      return s;
    }

    public boolean isBit1() {
      return bitSet.get(1);
    }

    public boolean isBit2() {
      return bitSet.get(2);
    }

    public boolean isBit3() {
      return bitSet.get(3);
    }
  }

  /**
   * Builds a type-of-address octet: bits 3 to 0 numbering plan, bits 6 to 4 number type, bit 7
   * extension. Extension, international and ISDN together give 0x91.
   */
  public static class AddressBuilder {
    BitSet bitSet = new BitSet(8);

    public AddressBuilder() {
      super();
    }

    public byte toByte() {
      return Tpdu.toByte(bitSet);
    }

    public AddressBuilder setNumberingPlan(
        final AddressPlan plan) {
      // Only four plans are handled; any other leaves bits 0 to 3 as they were, so earlier calls
      // still show in the result.
      switch (plan) {
        case ADDRESS_PLAN_Unknown:
        bitSet.set(3, false);
        bitSet.set(2, false);
        bitSet.set(1, false);
        bitSet.set(0, false);
        break;

        case ADDRESS_PLAN_ISDN:
        bitSet.set(3, false);
        bitSet.set(2, false);
        bitSet.set(1, false);
        bitSet.set(0, true);
        break;

        case ADDRESS_PLAN_Data:
        bitSet.set(3, false);
        bitSet.set(2, false);
        bitSet.set(1, true);
        bitSet.set(0, true);
        break;

        case ADDRESS_PLAN_Telex:
        bitSet.set(3, false);
        bitSet.set(2, true);
        bitSet.set(1, false);
        bitSet.set(0, false);
        break;

      }
      return this;
    }

    public AddressBuilder setNumberType(final AddressType num) {
      // Only four types are handled; any other leaves bits 4 to 6 as they were.
      switch (num) {
        case ADDRESS_TYPE_Unknown:
        bitSet.set(6, false);
        bitSet.set(5, false);
        bitSet.set(4, false);
        break;

        case ADDRESS_TYPE_InternationalNumber:
        bitSet.set(6, false);
        bitSet.set(5, false);
        bitSet.set(4, true);
        break;

        case ADDRESS_TYPE_NationalNumber:
        bitSet.set(6, false);
        bitSet.set(5, true);
        bitSet.set(4, false);
        break;

        case ADDRESS_TYPE_NetworkNumber:

        bitSet.set(6, false);
        bitSet.set(5, true);
        bitSet.set(4, true);
        break;
      }
      return this;
    }

    public AddressBuilder setExtension(final boolean on) {
      bitSet.set(7, on);
      return this;
    }

  }

  public static class AddressReader {
    BitSet bitSet = new BitSet(8);

    static AddressReader fromOctet(final byte octet) {
      AddressReader r = new AddressReader();
      r.bitSet = Tpdu.toBitSet(octet);
      return r;
    }

    /**
     * Matches the exact four-bit patterns AddressBuilder writes; any other pattern, for instance
     * 0x08, reads as unknown.
     */
    public AddressPlan getNumberingPlan() {
      boolean b3 = bitSet.get(3);
      boolean b2 = bitSet.get(2);
      boolean b1 = bitSet.get(1);
      boolean b0 = bitSet.get(0);

      if (!b3 && !b2 && !b1 && !b0) {
        return AddressPlan.ADDRESS_PLAN_Unknown;
      }

      if (!b3 && !b2 && !b1 && b0) {
        return AddressPlan.ADDRESS_PLAN_ISDN;
      }

      if (!b3 && !b2 && b1 && b0) {
        return AddressPlan.ADDRESS_PLAN_Data;
      }

      if (!b3 && b2 && !b1 && !b0) {
        return AddressPlan.ADDRESS_PLAN_Telex;
      }

      return AddressPlan.ADDRESS_PLAN_Unknown;
    }

    /**
     * Only 000, 001 and 010 in bits 6 to 4 are told apart; every other pattern reads as unknown.
     */
    public AddressType getNumberType() {
      boolean b6 = bitSet.get(6);
      boolean b5 = bitSet.get(5);
      boolean b4 = bitSet.get(4);

      if (!b6 && !b5 && !b4) {
        return AddressType.ADDRESS_TYPE_Unknown;
      }

      if (!b6 && !b5 && b4) {
        return AddressType.ADDRESS_TYPE_InternationalNumber;
      }

      if (!b6 && b5 && !b4) {
        return AddressType.ADDRESS_TYPE_NationalNumber;
      }

      return AddressType.ADDRESS_TYPE_Unknown;
    }

  }

  /**
   * Builds a data coding octet: bits 7 and 6 group, bit 5 compressed, bits 3 and 2 character set.
   * UCS2 alone gives 0x08, and compressed 8-bit gives 0x24.
   */
  public static class DataCodingBuilder {

    BitSet bitSet = new BitSet(8);

    public DataCodingBuilder() {
      super();
    }

    public byte toByte() {
      return Tpdu.toByte(bitSet);
    }

    public DataCodingBuilder setCodingGroup(
        final DataCodingGroup group) {
      // Only the general group is written, by clearing bits 7 and 6; every other group leaves
      // those bits unchanged.
      switch (group) {
        case DC_GROUP_GENERAL:
        bitSet.set(7, false);
        bitSet.set(6, false);
        break;
      }

      return this;
    }

    public DataCodingBuilder setCharacterSet(
        final DataCodingCharset cs) {
      switch (cs) {
        case DC_GROUP_GENERAL_CHAR_SEPTET:
        bitSet.set(3, false);
        bitSet.set(2, false);
        break;

        case DC_GROUP_GENERAL_CHAR_OCTAL:
        bitSet.set(3, false);
        bitSet.set(2, true);
        break;

        case DC_GROUP_GENERAL_CHAR_UCS2:
        bitSet.set(3, true);
        bitSet.set(2, false);
        break;

        case DC_GROUP_GENERAL_CHAR_RESERVED:
        bitSet.set(3, true);
        bitSet.set(2, true);
        break;
      }

      return this;
    }

    public DataCodingBuilder setCompressed(final boolean on) {
      bitSet.set(5, on);
      return this;
    }

  }

  public static class DataCodingReader {

    BitSet bitSet;

    private DataCodingReader() {
    }

    /**
     * Kaedah factori.
     * 
     * @param data
     * @return
     */
    static DataCodingReader fromOctet(final byte data) {
      DataCodingReader r = new DataCodingReader();
      r.bitSet = Tpdu.toBitSet(data);
      return r;
    }

    /**
     * Always reports the general coding group.
     * 
     * @return
     */
    public DataCodingGroup getCodingGroup() {
      return DataCodingGroup.DC_GROUP_GENERAL;
    }

    /**
     * Ambil data charset.
     * 
     * @return
     */
    public DataCodingCharset getCharacterSet() {
      // All four combinations of bits 3 and 2 are covered, so the reserved default only stands for
      // the 11 case; 0x08 reads as UCS2.
      boolean b3 = bitSet.get(3);
      boolean b2 = bitSet.get(2);

      DataCodingCharset d = DataCodingCharset.DC_GROUP_GENERAL_CHAR_RESERVED;

      if (b3 && b2) {
        d = DataCodingCharset.DC_GROUP_GENERAL_CHAR_RESERVED;
      } else if (b3 && !b2) {
        d = DataCodingCharset.DC_GROUP_GENERAL_CHAR_UCS2;
      } else if (!b3 && b2) {
        d = DataCodingCharset.DC_GROUP_GENERAL_CHAR_OCTAL;
      } else if (!b3 && !b2) {
        d = DataCodingCharset.DC_GROUP_GENERAL_CHAR_SEPTET;
      }

      return d;
    }

  }

  public static class UserDataFlags {

    private BitSet bitSet;

    private UserDataFlags() {
    }

    /**
     * Kaedah factori.
     * 
     * @param token
     * @return
     */
    static UserDataFlags fromOctet(final byte token) {
      UserDataFlags r = new UserDataFlags();
      r.bitSet = Tpdu.toBitSet(token);
      return r;
    }

    /**
     * Ambil bit token.
     * 
     * @return
     */
    public boolean hasUserDataHeader() {
      // Bit 6 of the octet, the bit SubmitFlagsBuilder.setUserDataHeaderIndicator sets; 0x41 gives
      // true.
      return bitSet.get(6);
    }

  }

  /**
   * Holds a marker octet, a sequence number and an SmsPdu payload for one Tpdu.
   */
  public static class TpduHeader {

    byte marker = 0x41; // 01000001

    short sequence;

    SmsPdu payload;

    public SmsPdu getPayload() {
      return payload;
    }

  }
}
