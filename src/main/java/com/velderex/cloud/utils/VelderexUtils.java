/*
 * Static helpers for converting between byte arrays, hex text, numbers, IP strings and dates. The
 * integer, port and long encoders write the low byte first. convertTimeToByte turns a two-digit
 * decimal value into a byte holding one digit per nibble.
 */
package com.velderex.cloud.utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工具类
 *
 */
public class VelderexUtils {
	
	/**
	 * 判断字节数组是否以指定的字节数组为起始位置
	 * @param src 总的字节数组
	 * @param startWith 指定的字节数组
	 * @return
	 */
	public static boolean startWith(byte[] src, byte[] startWith) {
		boolean result = false;
		// Null, empty or too-short input returns false, so an empty prefix never matches.
		if(src == null || startWith == null || 
				src.length == 0 || startWith.length == 0 ||
				src.length < startWith.length) {
			return result;
		}
		for(int i=0; i<startWith.length; i++) {
			if (src[i] != startWith[i]) {
				return result;
			}
		}
		result = true;
		return result;
	}
	
	/**
	 * 解析16进制字符串为10进制整数
	 * @param str 16进制字符串
	 * @return
	 */
    public static int parseHextoInt(String str) {
    	return Integer.parseInt(str,16);
    } 
    
    /**
     * 将2个字节转为1整形
     * @param byte0
     * @param byte1
     * @return
     */
    public static int convertByteToInt(byte byte0, byte byte1) {
    	// Little-endian: byte0 is the low byte. Masking with 0xff stops sign extension; bytes 0x34
    	// and 0x12 give 0x1234 (4660), and byte -1 contributes 255.
    	return (byte0 & 0xff) | ((byte1 & 0xff) << 8);
    }
    
    /**
     * 将4个字节转为1个整形
     * @param data
     * @param i
     * @return
     */
    public static int convertByteToInt(byte[] data, int i) {
		// Needs data[i] through data[i + 3]; the first byte is the lowest. A last byte of 0x80 or
		// above makes the result negative.
		return (data[i + 0] & 0xff) | ((data[i + 1] & 0xff) << 8) | ((data[i + 2] & 0xff) << 16) | ((data[i + 3] & 0xff) << 24);
    }
    
    public static byte[] convertHexToByte(byte[] data, int start, int length) {
    	try {
    		// Reads length ASCII hex characters from start, two per byte, and stores the bytes in
    		// reverse: text "1234" gives {0x34, 0x12}. An odd length ignores the last character,
    		// and any parse or range failure returns an empty array.
    		int len = length / 2;
			byte[] bs = new byte[len];
			for (int i = 0; i < len; i++) {
				String hexStr = new String(data, i * 2 + start, 2);
				bs[len - i - 1] = (byte) Integer.parseInt(hexStr, 16);
			}
			return bs;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new byte[]{};
		}
    }
    
    public static String convertByteToHex(byte[] dataByte) {
    	return convertByteToHex(dataByte, 0, dataByte.length);
    }
    
    public static String convertByteToHex(byte[] dataByte, int i, int length) {
    	StringBuffer buf = new StringBuffer();
    	// length acts as an exclusive end index, not a count. Each byte is written without zero
    	// padding and followed by a space, so 0x05 becomes "5 ".
    	for (; i < length; i++) {
    		String str = Integer.toHexString(dataByte[i] & 0xFF);
    		buf.append(str + " ");
    	}
    	return buf.toString();
    }
    
    public static byte[] convertIPToByte(String address) {
		String[] pieces = address.split("\\.");
		byte[] ret = new byte[pieces.length];
		int i = 0;
		for(String piece : pieces) {
			// Each dotted piece is parsed as decimal and cast, so values 128 to 255 keep their
			// bits as negative bytes; the array has one byte per piece.
			ret[i++] = (byte)Integer.parseInt(piece);
		}
		return ret;
	}
    
    public static byte[] convertPortToByte(int port) {
    	// Keeps only the low 16 bits, low byte first: 8080 (0x1F90) becomes {0x90, 0x1F}.
    	byte b0 = (byte)((port >> 0) & 0xFF);
		byte b1 = (byte)((port >> 8) & 0xFF);
		return new byte[] {b0, b1};
	}
    
    public static byte[] convertIntToByte(int val) {
    	byte b0 = (byte)((val >> 0) & 0xFF);
		byte b1 = (byte)((val >> 8) & 0xFF);
		byte b2 = (byte)((val >> 16) & 0xFF);
		byte b3 = (byte)((val >> 24) & 0xFF);
		return new byte[] {b0, b1, b2, b3};
	}
    
    public static byte[] convertLongToByte(long val) {
    	byte b0 = (byte)((val >> 0) & 0xFF);
		byte b1 = (byte)((val >> 8) & 0xFF);
		byte b2 = (byte)((val >> 16) & 0xFF);
		byte b3 = (byte)((val >> 24) & 0xFF);
		byte b4 = (byte)((val >> 32) & 0xFF);
		byte b5 = (byte)((val >> 40) & 0xFF);
		byte b6 = (byte)((val >> 48) & 0xFF);
		byte b7 = (byte)((val >> 56) & 0xFF);
		return new byte[] {b0, b1, b2, b3, b4, b5, b6, b7};
	}

	/**
     * 时间int转byte
     * @param time
     * @return
     */
    public static byte convertTimeToByte(int time) {
		// Reads the decimal digits as hex, so 59 becomes 0x59. Values above 99 do not fit this
		// scheme, and 100 parses to 256, which the cast turns into 0.
		return (byte) Integer.parseInt(String.valueOf(time), 16);
	}

    /**
     * 设备时间date转byte数组
     * @param date
     * @return year(2), month(1), day(1), hour(1), minute(1), second(1)
     */
    public static byte[] convertDateToByte(Date date) {
    	Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		ByteBuffer buf = ByteBuffer.allocate(7);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, hence the +1 below. Calendar.getInstance uses the
		// default time zone and locale, so the encoded fields follow the device's local time.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		buf.put(convertTimeToByte(year / 100)); //yyyy
		buf.put(convertTimeToByte(year % 100)); //yyyy
		buf.put(convertTimeToByte(month + 1)); //mm
		buf.put(convertTimeToByte(day)); //dd
		buf.put(convertTimeToByte(hour)); //hh
		buf.put(convertTimeToByte(minute)); //mm
		buf.put(convertTimeToByte(second)); //ss
		return buf.array();
    }
    
    public static String join(List<String> list, String gap){
		if (list == null || list.size() == 0) {
			return "";
		}
		String ret = null;
		for (String str : list) {
			// The first element goes through String.valueOf and later ones through concatenation,
			// so null elements appear as "null"; an empty or null list gives "".
			if (ret == null) {
				ret = String.valueOf(str);
			} else {
				ret += (gap + str);
			}
		}
		return ret;
	}
}
