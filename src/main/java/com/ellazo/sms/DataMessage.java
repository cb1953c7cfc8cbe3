/*
 * Builds and reads data messages as hex strings. parseHeader skips a two-octet prefix and reads an
 * originator address and a recipient address, each a length octet plus that many octets. It then
 * reads a payload length octet and parses that many octets with IncomingData. encode does the
 * reverse for an OutgoingData payload, encoding it first so its octet count can precede it. Both
 * payload classes keep the user-data header in the inherited timestamp fields, and timestamp.year
 * is read as the header length. That value drives how many leading octets or septets decodeText
 * skips and how encode computes length and fill.
 */
package com.ellazo.sms;

import android.text.TextUtils;

import com.ellazo.androidcontacts.HexCodec;

import java.io.UnsupportedEncodingException;

public class DataMessage extends Tpdu  {

	public static class IncomingData extends SmsPdu {

		String rawTimestamp; // seven octets, hex-encoded
		short tpLength; // octet
		byte dcs; // enum octet
		OddLengthAddress udhInfo;
		short userDataLength; // hex octet
		String userData; // hex-encoded user data

		@Override
		public String encode() {
			return "";
		}

		public OddLengthAddress getUdh() {
			return udhInfo;
		}

		@Override
		public void parse(String data) {
			dataLength = (byte) HexCodec.parseHexByte(HexCodec.hexAt(data, 0),
					0);
			int udhiLength = HexCodec
					.parseHexByte(HexCodec.hexAt(data, 2), 0);

			// The address length counts digits, packed two per octet and rounded up. The substring
			// also covers the length octet and one more octet: 11 digits give 6 octets, so
			// characters 2 to 18 are taken and begin becomes 18.
			int udhNumbers = (udhiLength + 1) / 2;
			int begin = 4;
			if (udhNumbers > 0) {
				udhInfo = OddLengthAddress.parse(data.substring(2,
						begin += (udhNumbers + 1) * 2));
			}

			tpLength = (short) HexCodec.parseHexByte(
					HexCodec.hexAt(data, begin), 0);
			begin += 2;
			dcs = (byte) HexCodec.parseHexByte(HexCodec.hexAt(data, begin), 0);
			
			// The timestamp is seven octets, which is 14 hex characters.
			begin += 2;
			int end = begin + 14;
			rawTimestamp = data.substring(begin, end);
			
			begin = end;			
			userDataLength = (short)HexCodec.parseHexByte(HexCodec.hexAt(data, begin), 0);
			begin += 2;
			// userData keeps the header octets, and decodeText skips them later using
			// timestamp.year. The header is only parsed when hasUserDataHeader reports one for the
			// first octet.
			if(userDataLength > 0){
				if(hasUserDataHeader(dataLength)){
					timestamp = ServiceTimestamp.parse(data, begin);
				}	
				
				userData = data.substring(begin);					
			}
		}

		/**
		 * Picks the decoding from the dcs octet. Malformed data is reported by returning the text
		 * "wrong format" rather than by throwing. An empty string comes back when there is no user
		 * data or when the coding group or charset is not handled.
		 */
		public String decodeText() {
			String text = "";

			DataCodingReader codingScheme = DataCodingReader.fromOctet(dcs);
			DataCodingGroup codingGroup = codingScheme.getCodingGroup();
			DataCodingCharset charset = codingScheme.getCharacterSet();
			
						
			if (TextUtils.isEmpty(userData))
				return "";
			
			// Buffer for the unpacked septets, one per byte.
			byte[] bytes = new byte[256];
			int bytesLength;

			switch (codingGroup) {
			case DC_GROUP_GENERAL:
				switch (charset) {
				case DC_GROUP_GENERAL_CHAR_SEPTET:
					boolean correct = false;						
					byte[] userDataBytes = HexCodec.fromHexString(userData);							
					if(userDataBytes != null){
						// The packed byte count must fit the declared septet count: 7 bytes give
						// 7*8/7 = 8, so a length of either 7 or 8 is accepted.
						if(userDataLength == userDataBytes.length * 8 / 7 ||
							userDataLength + 1 == userDataBytes.length * 8 / 7 ){
						correct = true;
						}
					}
					
					if(correct){
						bytesLength = HexCodec.unpackSeptets(
										userDataBytes, 0, bytes, 0, userDataLength);
						HexCodec.stripPadding(bytes, bytesLength);
					}else{
						text = "wrong format";
						break;
					}
					
					
					// skip the user data header and its fill bits
					int udhcount = 0;
					// The header is year+1 octets, converted to septets here. For example, year 5
					// gives 6 octets, which is 48 bits; 48 % 7 is nonzero, so 7 septets are
					// skipped.
					if(timestamp.year > 0)
					{
						udhcount = timestamp.year + 1;
						if((udhcount * 8)%7 != 0){
							udhcount ++;
						}
					}
					
					if(udhcount > bytesLength){
						text = "wrong format";
						break;
					}
					text = new String(bytes, udhcount, bytesLength - udhcount);
					break;
				case DC_GROUP_GENERAL_CHAR_OCTAL:
					// The header takes (year+1)*2 hex characters, which are stripped before
					// decoding.
					if(timestamp.year > 0 && (timestamp.year+1)*2 > userData.length()){
						text = "wrong format";
						break;
					}
					bytes = HexCodec.fromHexString((timestamp.year > 0)? userData.substring((timestamp.year+1)*2): userData);
					text = new String(bytes);
					break;
				case DC_GROUP_GENERAL_CHAR_UCS2:
					if(timestamp.year > 0 && (timestamp.year+1)*2 > userData.length()){
						text = "wrong format";
						break;
					}
					text = HexCodec.decodeUcs2((timestamp.year > 0)? userData.substring((timestamp.year+1)*2): userData);
					break;
				default:
					break;
				}
			default:
				break;
			}

			return text;
		}
	};

	public static class OutgoingData extends SmsPdu {
		byte sequence; // octet
		byte flags; // octet
		OddLengthAddress udh;
		byte dcsCode; // data coding scheme
		String content; // message text

		/**
		 * Starts with an empty address so encode can call udh.encode even if setUdh is never used.
		 */
		public OutgoingData() {
			udh = new OddLengthAddress();
		}

		public void setSequence(byte sequence) {
			this.sequence = sequence;
		}

		public void setContent(byte dcsCode, String content) {
			this.dcsCode = dcsCode;
			this.content = content;
		}

		public void setUdh(OddLengthAddress udh) {
			this.udh = udh;
		}

		/**
		 * Sets the concatenation header (3GPP TS 23.040 9.2.3.24.1), kept in the timestamp
		 * fields: header length, element id, element data length (the header length less the
		 * id and length octets), reference, total parts and this part's number.
		 */
		public void setUdh(byte udhl, byte iei, byte ref, byte total, byte seq) {
			setTimestamp(udhl, iei, (byte) (udhl - 2), ref, total, seq);
		}

		/**
		 * Writes dataLength, sequence, udh, flags and dcsCode, then the user-data length octet,
		 * then the header followed by the encoded content.
		 */
		@Override
		public String encode() {
			String str = "";
			str += HexCodec.byteToHex(dataLength);
			str += HexCodec.byteToHex(sequence);
			str += udh.encode();
			str += HexCodec.byteToHex(flags);
			str += HexCodec.byteToHex(dcsCode);
			
			String timestampStr = "";			
			if(hasUserDataHeader(dataLength))
				timestampStr = timestamp.encode();
			
			
			String contentStr = "";
			String prefixStr = "";
			DataCodingReader codingScheme = DataCodingReader.fromOctet(dcsCode);
			DataCodingGroup codingGroup = codingScheme.getCodingGroup();
			DataCodingCharset charset = codingScheme.getCharacterSet();
			int userDataLength = 0;
			byte udhcounts = timestamp.year;
			// offset counts the header octets including its length octet: year 5 gives 6.
			int offset = 0;
			if(udhcounts > 0)
				offset = udhcounts + 1;
			
			switch (codingGroup) {
			case DC_GROUP_GENERAL:
				switch (charset) {
				case DC_GROUP_GENERAL_CHAR_OCTAL:
					contentStr = HexCodec.toHexString(content.getBytes(), false);
					// The length is the character count plus the header octets.
					userDataLength = content.length() + offset;
					break;

				case DC_GROUP_GENERAL_CHAR_SEPTET:
					if(offset > 0){
						// pad with fill characters so the text starts on a septet boundary after the header
						int fillbyte = offset % 8;
						if((fillbyte * 8)%7 != 0){
							fillbyte ++;
						}
						for(int i = 0; i < fillbyte; i++){
							prefixStr += 'F';
						}
						String paddedText = prefixStr + content;
						userDataLength = paddedText.length();
						byte[] packBytes = HexCodec.packSeptets(paddedText.getBytes());
						byte[] destBytes = new byte[packBytes.length - udhcounts - 1];
						System.arraycopy(packBytes, (fillbyte * 7)/8, destBytes, 0, destBytes.length);
						contentStr = HexCodec.toHexString(destBytes, false);
					}else{
						userDataLength = content.length();
						contentStr = HexCodec.toHexString
								(HexCodec.packSeptets(content.getBytes()), false);	
					}					
					break;

				case DC_GROUP_GENERAL_CHAR_UCS2:
					try {
						// Every Java platform must support UTF-16BE. The length counts encoded
						// bytes plus the header octets.
						byte[] ucs2Bytes = content.getBytes("UTF-16BE");
						contentStr = HexCodec.toHexString(ucs2Bytes, false);
						userDataLength = ucs2Bytes.length + offset;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			default:
				break;
			}
		
			String userData = timestampStr + contentStr;
			str += HexCodec.byteToHex((byte) userDataLength);		
			str += userData;
			return str;
		}

		public void setFlags(byte flags) {
			this.flags = flags;
		}

		/**
		 * Sets the first octet, which encode also checks with hasUserDataHeader to decide whether
		 * the header is written.
		 */
		public void setMessageType(byte messageType) {
			this.dataLength = messageType;
			
		}

		@Override
		public void parse(String data) throws PduFormatException {
			throw new PduFormatException();		
		}

		
	};

	
	Tpdu.EvenLengthAddress originator; // hex-encoded half-byte representation
	Tpdu.EvenLengthAddress recipient; // hex-encoded half-byte representation

	public EvenLengthAddress getOriginator() {
		return originator;
	}

	/**
	 * Default addresses let encode run when no address was set or parsed.
	 */
	public DataMessage() {
		originator = new Tpdu.EvenLengthAddress();
		recipient = new Tpdu.EvenLengthAddress(); 
	}
	

	public void setRecipient(EvenLengthAddress recipient) {
		this.recipient = recipient;
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	protected Tpdu parseHeader(String data) throws SmsPdu.PduFormatException{
		super.parseHeader(data);
		if(data == null || data.length() < 4)
			throw new SmsPdu.PduFormatException();
		// The address fields start after the two-octet prefix, and an empty remainder is rejected.
		String prefix = data.substring(4, data.length());
		if(TextUtils.isEmpty(prefix))
			throw new SmsPdu.PduFormatException();
		
		// each address is a length octet followed by that many octets
		int begin = 0;					
		int originatize = HexCodec.parseHexByte(
				HexCodec.hexAt(prefix, begin), 0);
		
		// The bounds are checked before the substring: a length octet of 05 needs 12 characters.
		if(begin + (originatize + 1) * 2 > prefix.length())
			throw new SmsPdu.PduFormatException();
		// A zero length keeps the default address and still skips one octet.
		if(originatize > 0){
			originator = EvenLengthAddress.parse(prefix.substring(begin, begin
					+ (originatize + 1) * 2));
		}		
		begin += (originatize + 1) * 2;
				
		int recipientSize = HexCodec.parseHexByte(
				HexCodec.hexAt(prefix, begin), 0);
		if(begin + (recipientSize + 1) * 2 > prefix.length())
			throw new SmsPdu.PduFormatException();
		if(recipientSize > 0){
			recipient = EvenLengthAddress.parse(prefix.substring(begin, begin
					+ (recipientSize + 1) * 2));
		}
		begin += (recipientSize + 1) * 2;

		header.sequence = (short) HexCodec.parseHexByte(
				HexCodec.hexAt(prefix, begin), 0);
		begin += 2;
		// A zero payload length leaves the payload unparsed. Index errors from a short payload are
		// converted to PduFormatException.
		if(header.sequence > 0){
			if(begin + header.sequence*2 > prefix.length())
				throw new SmsPdu.PduFormatException();
			header.payload = new IncomingData();
			try {
				header.payload.parse(prefix.substring(begin, begin + header.sequence*2));
			} catch (IndexOutOfBoundsException e) {
				throw new SmsPdu.PduFormatException();
			}
		}		
		return this;
	}

	public String encode(SmsPdu payload) throws SmsPdu.PduFormatException {
		if(!(payload instanceof DataMessage.OutgoingData))
			throw new SmsPdu.PduFormatException();
		header.payload = payload;
		protocolType = (byte) RpMessageType.TYPE_RP_DATA_MS2N.ordinal();
		String payLoadStr = header.payload.encode();
		// The octet count is half the hex length: 40 characters give 20, written as "14".
		header.sequence = (short) (payLoadStr.length() / 2);		
		String str = "";
		str += HexCodec.byteToHex(protocolType);
		str += HexCodec.byteToHex(headerFlags);
		str += originator.encode();
		str += recipient.encode();
		str += HexCodec.byteToHex((byte)header.sequence);
		str += payLoadStr;
		return str;
	}
}
