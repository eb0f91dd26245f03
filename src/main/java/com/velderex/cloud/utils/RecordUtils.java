/*
 * Classifies byte frames by their four-byte prefix, reads little-endian integers and hex-digit
 * date fields at fixed offsets, and builds the reverse encodings for integers, ports, dotted IP
 * text and dates. getSerialNo, getCardNo and getCheckTime read one record at offsets 4, 16 and 20
 * through convertByteToInt and getDate. Dates travel as seven bytes whose hex digits spell decimal
 * values. convertDateToByte writes them with convertTimeToByte, and getDate reads them back. Every
 * member is static, and the one shared object is the date formatter that getCheckTime uses.
 */
package com.velderex.cloud.utils;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordUtils {
	private static final String TAG = "RecordUtils";
	/**
	 * Result codes returned by getDataType, where 0 means that no checked prefix matched.
	 */
	public final static int TYPE_NORMAL = 1;
	public final static int TYPE_FIND_MACHINE = 2;
	
	public final static int TYPE_GET_TIME = 3;
	public final static int TYPE_GET_SERVER = 4;
	public final static int TYPE_GET_RECORD = 5;
	
	public final static int TYPE_SET_SERVER = 6;
	public final static int TYPE_SET_TIME = 7;
	
	/**
	 * Prefixes compared byte for byte by startWith. getDataType tries the normal, set-time,
	 * get-time, get-server and get-record prefixes in that order.
	 */
	public final static byte TYPE_NORMAL_HEADER[] = {(byte)0x19,(byte)0x20,(byte)0x00,(byte)0x00};
	public final static byte TYPE_SET_TIME_HEADER[] = {(byte)0x19,(byte)0x30,(byte)0x00,(byte)0x00};
	
	public final static byte TYPE_GET_TIME_HEADER[] = {(byte)0x19,(byte)0x32,(byte)0x00,(byte)0x00};
	public final static byte TYPE_GET_SERVER_HEADER[] = {(byte)0x19,(byte)0x92,(byte)0x00,(byte)0x00};
	public final static byte TYPE_GET_RECORD_HEADER[] = {(byte)0x19,(byte)0xB0,(byte)0x00,(byte)0x00};
	
	public final static byte[] TYPE_GPS_HEADER = {(byte) 0x18, (byte) 0x20, (byte) 0x00, (byte) 0x00};
	
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Requires at least four bytes but reads three. Bytes 0 and 1 form a little-endian number, and
	 * byte 2 adds multiples of 100000, so {0x39, 0x30, 0x02, x} gives 12345 + 200000 = 212345.
	 * Null or short input yields 0.
	 */
	public static int convertCardNo(byte[] cardByte) {
		if (cardByte == null || cardByte.length < 4) {
			return 0;
		}
		int cardNum = convertByteToInt(cardByte[0], cardByte[1]);
		int version = cardByte[2] & 0xFF;
		return cardNum + version * 100000;
	}
	
	/**
	 * Null or empty arrays, and data shorter than the header, give false; otherwise true only when
	 * each header byte equals data at the same index.
	 */
	public static boolean startWith(byte[] data, byte[] header) {
		if (data == null || header == null || 
				data.length == 0 || header.length == 0) {
			return false;
		}
		if (data.length < header.length) {
			return false;
		}
		for (int i = 0; i < header.length; i++) {
			if (data[i] != header[i]) {
				return false;
			}
		}
		return true;
	}
	
	public static int getDataType(byte[] data) {
		int result = 0;
		if (startWith(data, TYPE_NORMAL_HEADER)) {
			result = TYPE_NORMAL;
		} else if (startWith(data, TYPE_SET_TIME_HEADER)) {
			result = TYPE_SET_TIME;
		} else if (startWith(data, TYPE_GET_TIME_HEADER)) {
			result = TYPE_GET_TIME;
		} else if (startWith(data, TYPE_GET_SERVER_HEADER)) {
			result = TYPE_GET_SERVER;
		} else if (startWith(data, TYPE_GET_RECORD_HEADER)) {
			result = TYPE_GET_RECORD;
		}
		return result;
	}
	
	public static String getSerialNoStr(byte[] data) {
		return String.valueOf(getSerialNo(data));
	}
	
	/**
	 * The serial number sits at offset 4 and the card number at offset 16, each a four-byte
	 * little-endian int. data must hold offset + 4 bytes, or the array access throws.
	 */
	public static int getSerialNo(byte[] data) {
		return RecordUtils.convertByteToInt(data, 4);
	}
	
	public static int getCardNo(byte[] data) {
		return RecordUtils.convertByteToInt(data, 16);
	}
	
	/**
	 * If the seven date bytes at offset 20 do not parse, the current time is returned, so callers
	 * never get null from a parse failure.
	 */
	public static Date getCheckTime(byte[] data) {
		String dateStr = RecordUtils.getDate(data, 20);
		Date result = null;
		try {
			result = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			result = new Date();
		}
		return result;
	}
	
	/**
	 * toHexString prints a byte holding 0x23 as the text 23, so each byte reads as two decimal
	 * digits. The first two bytes make the year, followed by month, day, hour, minute and second,
	 * which matches the yyyy-MM-dd HH:mm:ss pattern.
	 */
	public static String getDate(byte[] dataByte, int offset) {
		String date = Integer.toHexString(dataByte[offset]);
		date += Integer.toHexString(dataByte[offset + 1]);
		date += "-";
		date += Integer.toHexString(dataByte[offset + 2]);
		date += "-";
		date += Integer.toHexString(dataByte[offset + 3]);
		date += " ";
		date += Integer.toHexString(dataByte[offset + 4]);
		date += ":";
		date += Integer.toHexString(dataByte[offset + 5]);
		date += ":";
		date += Integer.toHexString(dataByte[offset + 6]);
		return date;
	}

	public static int parseHextoInt(String data) {
		return Integer.parseInt(data, 16);
	}

	public static int convertByteToInt(byte dataByte0, byte dataByte1) {
		return (dataByte0 & 0xFF) | ((dataByte1 & 0xFF) << 8);
	}
	
	/**
	 * The byte at pos is the lowest, so {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
	 */
	public static int convertByteToInt(byte[] dataByte, int pos) {
		int v0 = dataByte[pos + 0] & 0xFF;
		int v1 = (dataByte[pos + 1] & 0xFF) << 8;
		int v2 = (dataByte[pos + 2] & 0xFF) << 16;
		int v3 = (dataByte[pos + 3] & 0xFF) << 24;
		return v0 | v1 | v2 | v3;
	}

	/**
	 * Parses count/2 pairs of ASCII hex characters from pos and stores them reversed, so the text
	 * 1234 yields {0x34, 0x12}, and an odd last character is ignored. Any parse or bounds failure
	 * is printed and gives an empty array.
	 */
	public static byte[] convertHexToByte(byte[] hex, int pos, int count) {
		try {
			int newlen = count / 2;
			byte[] newByte = new byte[newlen];
			for (int i = 0; i < newlen; i++) {
				String data = new String(hex, pos + i * 2, 2);
				int index = newlen - i - 1;
				newByte[index] = (byte) Integer.parseInt(data, 16);
			}
			return newByte;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	public static String convertByteToHex(byte[] dataByte) {
		return convertByteToHex(dataByte, 0, dataByte.length);
	}

	public static String convertByteToHex(byte[] dataByte, int len) {
		return convertByteToHex(dataByte, 0, len);
	}
	
	/**
	 * len is the index to stop before, not a count. Each byte becomes two uppercase hex digits
	 * plus a space.
	 */
	public static String convertByteToHex(byte[] dataByte, int sPos, int len) {
		StringBuffer sbu = new StringBuffer();
		for (int i = sPos; i < len; i++) {
			String hex = String.format("%02X", dataByte[i]);
			sbu.append(hex + " ");
		}
		return sbu.toString();
	}

	/**
	 * Each dotted part is parsed as decimal and cast, so a part of 200 becomes the byte 0xC8; the
	 * array has one byte per part.
	 */
	public static byte[] convertIPToByte(String ip) {
		byte[] result;
		String[] ss = ip.split("\\.");
		result = new byte[ss.length];
		for (int i = 0; i < ss.length; i++) {
			result[i] = (byte) Integer.parseInt(ss[i]);
		}
		return result;
	}

	/**
	 * Low byte first: 8090 = 0x1F9A gives {0x9A, 0x1F}.
	 */
	public static byte[] convertPortToByte(int port) {
		byte[] result = new byte[2];
		result[0] = (byte) (port & 0xFF);
		result[1] = (byte) ((port >> 8) & 0xFF);
		return result;
	}

	public static byte[] convertIntToByte(int value) {
		byte[] result = new byte[4];
		int index = 0;
		for (int i = 0; i < 4; i++) {
			int offsetBits = i * 8;
			byte data = (byte) ((value >> offsetBits) & 0xFF);
			result[index++] = data;
		}
		return result;
	}
	
	public static byte[] convertLongToByte(long value) {
		byte[] result = new byte[8];
		int index = 0;
		for (int i = 0; i < 8; i++) {
			int offsetBits = i * 8;
			byte data = (byte) ((value >> offsetBits) & 0xFF);
			result[index++] = data;
		}
		return result;
	}
	
	/**
	 * Reads the decimal digits as hex, so 23 becomes 0x23, the inverse of getDate's reading;
	 * inputs 0 to 99 fit one byte.
	 */
	public static byte convertTimeToByte(int data) {
		return (byte) Integer.parseInt(String.valueOf(data), 16);
	}
	
	/**
	 * Writes the century, year within century, month, day, hour, minute and second in the order
	 * getDate reads them. Calendar.MONTH counts from 0, hence m + 1.
	 */
	public static byte[] convertDateToByte(Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		ByteBuffer buf = ByteBuffer.allocate(7);
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DATE);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		buf.put(convertTimeToByte(y / 100));
		buf.put(convertTimeToByte(y % 100));
		buf.put(convertTimeToByte(m + 1));
		buf.put(convertTimeToByte(d));
		buf.put(convertTimeToByte(h));
		buf.put(convertTimeToByte(mi));
		buf.put(convertTimeToByte(s));
		return buf.array();
	}
	
	/**
	 * The separator is added only once result is non-empty, so {"", "a"} joined with "," gives
	 * "a". A null or empty list gives an empty string.
	 */
	public static String join(List<String> list, String join) {
		String result = "";
		if (list == null || list.size() == 0) {
			return result;
		}
		for (String line : list) {
			if (result.equals("")) {
				result += line;
			} else {
				result += join + line;
			}
		}
		return result;
	} 

}
