/*
 * Parses status report messages from hex strings. parseHeader reads report-info octets into
 * reportInfo, and the second of these decides how many more follow. It then reads a marker and a
 * payload length octet and hands that many octets to ReportPayload. ReportPayload reads fixed
 * fields, then up to three optional one-octet fields whose presence is given by bits of its state
 * octet.
 */
package com.ellazo.sms;

import android.text.TextUtils;

import com.ellazo.androidcontacts.HexCodec;

public class StatusMessage extends Tpdu {

	class ReportPayload extends SmsPdu {

		String address;
		String state;
		String sender;
		String timestamp2;
		String dischargeTime;
		String payloadText;

		String serviceCenter;

		@Override
		public String encode() { 
			return null;
		}

		@Override
		public void parse(String data) {
			dataLength = (byte)HexCodec.parseHexByte(HexCodec.hexAt(data, 0), 0);
			address = HexCodec.hexAt(data, 2);
			state = HexCodec.hexAt(data, 4);
			// The sender takes four octets. Characters 14 to 20 are not read, and the optional
			// fields start at 20.
			sender = data.substring(6, 14);			
			
			MessageFlagsReader flags = MessageFlagsReader.fromOctet(
					(byte)HexCodec.parseHexByte(state, 0));
			
			
			int begin = 20;
			if(flags.isBit1()){
				serviceCenter = HexCodec.hexAt(data, begin);
				begin+=2;
			}
			
			
			if(flags.isBit2()){
				timestamp2 = HexCodec.hexAt(data, begin);
				begin+=2;
			}			
			if(flags.isBit3()){
				dischargeTime = HexCodec.hexAt(data, begin);
				begin+=2;
				// The third optional octet also acts as a count: the trailing text is kept only
				// when it is positive.
				int extraInfo = HexCodec.parseHexByte(dischargeTime, 0);				
				if(extraInfo > 0)
					payloadText = data.substring(begin);
			}	
		}

	}

	StringFields reportInfo;

	public StatusMessage() {
		reportInfo = new StringFields();
	}

	@Override
	protected Tpdu parseHeader(String data) throws SmsPdu.PduFormatException {
		super.parseHeader(data);
		if(TextUtils.isEmpty(data))
			throw new SmsPdu.PduFormatException();
		
		// report info bytes
		reportInfo.part1 = HexCodec.hexAt(data, 4);
		reportInfo.part2 = HexCodec.hexAt(data, 6);
		// The second octet sets how many follow. A value above 0 adds one octet (part3), and a
		// value above 1 adds (n-1) more as part4. For example, 3 gives part3 at 8 and part4 at
		// characters 10 to 14, with the marker at 14.
		int addressOrPartsFollowing = HexCodec
				.parseHexByte(reportInfo.part2, 0);
		int begin = 8;
		if (addressOrPartsFollowing > 0) {
			reportInfo.part3 = HexCodec.hexAt(data, begin);
			begin += 2;
		}

		if (addressOrPartsFollowing > 1) {
			int ccmAndAlphaLength = (addressOrPartsFollowing - 1) * 2;
			// The check uses >= so that part4 cannot end at the end of the string, because the
			// marker must follow it.
			if(begin + ccmAndAlphaLength >= data.length())
				throw new SmsPdu.PduFormatException();
			reportInfo.part4 = data.substring(begin,
					ccmAndAlphaLength + begin);
			begin += (addressOrPartsFollowing - 1) * 2;
		}

		header.marker = (byte)HexCodec.parseHexByte(HexCodec.hexAt(data,
				begin), 0);
		
		begin += 2;
		header.sequence =(short)HexCodec.parseHexByte(HexCodec.hexAt(data,
				begin), 0);
		begin += 2;
		// The payload length is capped at 234 octets.
		if(header.sequence > 234)
			throw new SmsPdu.PduFormatException();
			
		// A zero length leaves the payload unparsed. Index errors from a short payload become
		// PduFormatException.
		if(header.sequence > 0){
			if(begin + header.sequence * 2 > data.length())
				throw new SmsPdu.PduFormatException();
			header.payload = new ReportPayload();
			try {
				header.payload.parse(data.substring(begin, begin
						+ header.sequence * 2));
			} catch (IndexOutOfBoundsException e) {
				throw new SmsPdu.PduFormatException();
			}
		}
		return this;
	}

}
