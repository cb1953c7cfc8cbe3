/*
 * Builds and reads acknowledgement messages as hex strings with two characters per octet.
 * parseHeader reads a marker octet and a payload length octet after a two-octet prefix, and
 * rejects lengths above 234. encode takes an AckPayload, encodes it first, then writes the
 * protocol type, header flags, marker and payload octet count ahead of it. AckInfo reads the
 * optional address, service-centre and text fields whose presence is signalled by bits of a flags
 * octet.
 */
package com.ellazo.sms;

import android.text.TextUtils;

import com.ellazo.androidcontacts.HexCodec;

public class AckMessage extends Tpdu {

	/**
	 * Hex characters before the marker: the protocol-type and header-flags octets that encode
	 * writes first.
	 */
	final int prefixLength = 4;

	/**
	 * Parse-only payload; encode yields an empty string.
	 */
	public class AckInfo extends AckPayload {

		int extraCount;
		String pduHex;

		@Override
		public String encode() {
			return "";
		}

		@Override
		public void parse(String data) {
			dataLength = (byte) HexCodec.parseHexByte(
					HexCodec.hexAt(data, 0), 0);
			flags = (byte) HexCodec.parseHexByte(
					HexCodec.hexAt(data, 2), 0);
			pduHex = data.substring(4, 18);

			// Optional fields start at character 6, and each present field takes one octet in the
			// order bit 1, bit 2, bit 3. For example, with bits 1 and 3 set, the address is at 6,
			// extraCount is at 8 and the text runs from 10.
			int begin = 6;
			MessageFlagsReader flags = MessageFlagsReader.fromOctet(this.flags);
			if (flags.isBit1()) {
				address = HexCodec.hexAt(data, begin);
				begin += 2;
			}

			if (flags.isBit2()) {
				serviceCenter = HexCodec.hexAt(data, begin);
				begin += 2;
			}

			if (flags.isBit3()) {
				extraCount = HexCodec.parseHexByte(
						HexCodec.hexAt(data, begin), 0);
				begin += 2;
				// The text field stays unset when the count octet is zero.
				if (extraCount > 0) {
					text = data.substring(begin);
				}
			}
		}

	}

	public static class AckPayload extends SmsPdu {

		byte flags; // hex byte: address,
		// service center and text present
		String address; // optional hex string
		String serviceCenter; // optional hex string
		String text; // optional text

		public AckPayload() {
		};

		/**
		 * Writes only two octets, dataLength and a flags octet built from which of address, text
		 * and service centre are non-empty. It overwrites any earlier flags value, and it resets
		 * null or empty fields to "".
		 */
		@Override
		public String encode() {
			String str = "";
			str += HexCodec.byteToHex(dataLength);

			MessageFlagsBuilder flags = new MessageFlagsBuilder();
			if (!TextUtils.isEmpty(address)) {
				flags.setBit1(true);
			} else {
				address = "";
			}
			if (!TextUtils.isEmpty(text)) {
				flags.setBit3(true);
			} else {
				text = "";
			}
			if (!TextUtils.isEmpty(serviceCenter)) {
				flags.setBit2(true);
			} else {
				serviceCenter = "";
			}
			this.flags = flags.toByte();

			str += HexCodec.byteToHex(this.flags);
			return str;
		}

		@Override
		public void parse(String data) throws PduFormatException {
			throw new PduFormatException();
		}

	};

	
	Tpdu.TpduHeader ackHeader = new TpduHeader();

	@Override
	protected Tpdu parseHeader(String data) throws SmsPdu.PduFormatException {
		super.parseHeader(data);
		if(TextUtils.isEmpty(data))
			throw new SmsPdu.PduFormatException();
		
		ackHeader.marker = (byte)HexCodec.parseHexByte(
				HexCodec.hexAt(data, prefixLength), 0);
		ackHeader.sequence = (short)HexCodec.parseHexByte(
				HexCodec.hexAt(data, prefixLength + 2), 0);
		// The payload length octet is only range-checked here; the payload itself is not parsed.
		if(ackHeader.sequence > 234)
			throw new SmsPdu.PduFormatException();
		return this;
	}

	public String encode(SmsPdu payload) throws SmsPdu.PduFormatException {
		this.protocolType = (byte) RpMessageType.TYPE_RP_ACK_MS2N.ordinal();
		if (!(payload instanceof AckPayload))
			throw new SmsPdu.PduFormatException();

		ackHeader.payload = payload;
		String payloadStr = ackHeader.payload.encode();
		// The octet count is half the hex length: "0A07" gives 2, written as "02".
		ackHeader.sequence = (short) (payloadStr.length() / 2);
		String str = "";
		str += HexCodec.byteToHex(protocolType);
		str += HexCodec.byteToHex(headerFlags);
		str += HexCodec.byteToHex(ackHeader.marker);
		str += HexCodec.byteToHex((byte) (payloadStr.length() / 2));
		str += payloadStr;
		return str;
	}

	/**
	 * Sets the second octet of the output of encode.
	 */
	public void setHeaderFlags(byte flags) {
		headerFlags = flags;
	}

}
