/*
 * Checks the SMS encoder and parser against hand-built hex strings. The outgoing direction uses an
 * RP-DATA message holding an SMS-SUBMIT; the incoming one uses RP-DATA holding an SMS-DELIVER.
 * submit builds the outgoing message with DataMessage and encodes it, and deliver parses a PDU
 * with Tpdu.parse and returns its transport payload. Each expected string is put together from the
 * RP header, the service-centre address, a length octet counting the transport part, and the
 * transport fields. SC and PARTY are shared by both directions, so the encoder and the parser are
 * held to the same address bytes.
 */
package com.ellazo.sms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Expected octets worked out from 3GPP TS 24.011 7.3.1 (RP-DATA) and TS 23.040 9.2.2
 * (SMS-SUBMIT, SMS-DELIVER). Service centre +5550001000 is RP address 06 91 5505000100;
 * the party +12345 (odd length) is TP address 05 91 2143F5; "hello" in 7-bit is E8329BFD06.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmsPduTest {
    private static final String SC = "06915505000100";
    private static final String PARTY = "05912143F5";

    /** Builds the RP-DATA the way ChatFragment does: ISDN, international numbers, no VP. */
    private static String submit(Tpdu.DataCodingCharset charset, boolean udhi, String text) throws Exception {
        // One address-type byte, for an international ISDN number, is used for both the
        // service-centre and the party address.
        Tpdu.AddressBuilder addr = new Tpdu.AddressBuilder()
                .setNumberingPlan(Tpdu.AddressPlan.ADDRESS_PLAN_ISDN)
                .setNumberType(Tpdu.AddressType.ADDRESS_TYPE_InternationalNumber).setExtension(true);
        DataMessage message = new DataMessage();
        // The service-centre number has 10 digits and so uses the even-length address class; the
        // party has 5 digits and uses the odd-length class.
        message.setRecipient(new Tpdu.EvenLengthAddress(addr.toByte(), "+5550001000"));
        DataMessage.OutgoingData outgoing = new DataMessage.OutgoingData();
        // Message type 1 gives a first transport octet of 01. Setting the header indicator adds
        // bit 0x40, so 0x01 | 0x40 = 0x41, which is what the second test expects.
        outgoing.setMessageType(new Tpdu.SubmitFlagsBuilder().setMessageType(1).setUserDataHeaderIndicator(udhi)
                .setValidityFormat(Tpdu.ValidityPeriodType.TP_VPF_TYPE_NONE).toByte());
        outgoing.setFlags((byte) 0);
        outgoing.setUdh(new Tpdu.OddLengthAddress(addr.toByte(), "+12345"));
        // The sequence value 7 appears as the 07 octet right after the first transport octet.
        outgoing.setSequence((byte) 7);
        if (udhi) {
            // The five values show up in the expected header 0500032A0201, with an element length
            // octet 03 placed after the first two.
            outgoing.setUdh((byte) 5, (byte) 0, (byte) 0x2A, (byte) 2, (byte) 1);
        }
        outgoing.setContent(new Tpdu.DataCodingBuilder().setCodingGroup(Tpdu.DataCodingGroup.DC_GROUP_GENERAL)
                .setCharacterSet(charset).toByte(), text);
        return message.encode(outgoing);
    }

    @Test
    public void submitSevenBit() throws Exception {
        // RP: MTI 00, MR 00, no originator, SC, length 15; TP: 01 MR 07 DA PID 00 DCS 00 UDL 5
        assertEquals("000000" + SC + "0F" + "0107" + PARTY + "0000" + "05E8329BFD06",
                submit(Tpdu.DataCodingCharset.DC_GROUP_GENERAL_CHAR_SEPTET, false, "hello"));
    }

    @Test
    public void submitUcs2WithConcatenationHeader() throws Exception {
        // TP: 41 (UDHI), DCS 08, UDL 10 = header 05 00 03 ref 2A, 2 parts, part 1, then U+4F60 U+597D
        assertEquals("000000" + SC + "14" + "4107" + PARTY + "0008" + "0A" + "0500032A0201" + "4F60597D",
                submit(Tpdu.DataCodingCharset.DC_GROUP_GENERAL_CHAR_UCS2, true, "\u4F60\u597D"));
    }

    private static DataMessage.IncomingData deliver(String pdu) throws Exception {
        // The parsed message's header payload is cast to IncomingData; the PDUs given here are
        // SMS-DELIVER.
        return (DataMessage.IncomingData) Tpdu.parse(pdu).getHeader().getPayload();
    }

    @Test
    public void parseSevenBit() throws Exception {
        // RP: MTI 01, MR 2B, SC as originator, no destination, length 21; TP: 04 (MMS), OA,
        // PID 00, DCS 00, SCTS 26-12-15 02:50:00 +0, UDL 5
        String pdu = "012B" + SC + "00" + "15" + "04" + PARTY + "0000" + "62215120050000" + "05E8329BFD06";
        DataMessage message = (DataMessage) Tpdu.parse(pdu);
        // headerFlags holds the RP message reference, the 2B after the message type.
        assertEquals(0x2B, message.headerFlags);
        assertEquals("+5550001000", message.getOriginator().getNumber());
        DataMessage.IncomingData data = deliver(pdu);
        assertEquals("+12345", data.getUdh().getNumber());
        assertEquals("hello", data.decodeText());
    }

    @Test
    public void parseUcs2WithConcatenationHeader() throws Exception {
        // The first transport octet 44 is 04 plus the header-indicator bit 40. The length 1A is 26
        // octets, and the parser must skip the 6-octet header before it decodes the 4 text octets.
        String pdu = "012B" + SC + "00" + "1A" + "44" + PARTY + "0008" + "62215120050000"
                + "0A" + "0500032A0201" + "4F60597D";
        assertEquals("\u4F60\u597D", deliver(pdu).decodeText());
    }
}
