package com.velderex.cloud.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import cardreader.photo.PhotoDecoder;

/**
 * Talks to an ID card security module over a byte channel (USB or Bluetooth).
 * 
 * Command frame: AA AA AA 96 69, two-byte big-endian length of what follows, CMD, PARA, data,
 * check byte. Reply frame: the same preamble, its length, SW1 SW2 SW3, data, check byte. The check
 * byte is the XOR of every byte from the length to the end of the data.
 */
public class ReadCard {
	private static final String TAG = "ReadCard";
	
	public interface IOHandle {
		int write(byte[] buffer) throws IOException;
		int read(byte[] buffer, int timeout) throws IOException;
	}
	
	public static final int ERR_NO_CARD = -3;
	public static final int ERR_CARD = -4;
	public static final int ERR_READER = -99;
	
	private static final byte[] PREAMBLE = {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69};
	// preamble + length
	private static final int HEADER_LEN = 7;
	
	private static final byte[] CMD_FIND = {0x20, 0x01};
	private static final byte[] CMD_SELECT = {0x20, 0x02};
	private static final byte[] CMD_READ = {0x30, 0x01};
	
	private static final int SW3_OK = 0x90;
	private static final int SW3_FOUND = 0x9F;
	
	private static final int TIMEOUT = 1000;
	private static final int READ_TIMEOUT = 3000;
	
	// 文字信息 256 字节 (UCS-2 LE)
	private static final int TEXT_LEN = 256;
	
	private static final Charset UCS2 = Charset.forName("UTF-16LE");
	
	/**
	 * GB 3304 nation names, code 01 first.
	 */
	private static final String[] NATIONS = {
		"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
		"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
		"佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
		"达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
		"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
		"独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"
	};
	
	private IOHandle handle;
	
	public ReadCard(IOHandle handle) {
		this.handle = handle;
	}
	
	/**
	 * Finds, selects and reads the card. On success recData holds the read reply frame and its
	 * length is returned. -3 no card, -4 the card cannot be selected or read, -99 the reader does
	 * not answer or answers a bad frame.
	 */
	public int readCard(byte[] recData) {
		// 寻卡、选卡、读文字和相片
		int len = command(CMD_FIND, recData, TIMEOUT, SW3_FOUND, ERR_NO_CARD);
		if (len > 0) {
			len = command(CMD_SELECT, recData, TIMEOUT, SW3_OK, ERR_CARD);
		}
		if (len > 0) {
			len = command(CMD_READ, recData, READ_TIMEOUT, SW3_OK, ERR_CARD);
		}
		// SW 3 bytes + text and photo lengths 4 bytes + check byte
		if (len > 0 && (dataLength(recData) < 4 || 4 + u16(recData, 10) + u16(recData, 12) > dataLength(recData))) {
			Log.w(TAG, "read reply too short");
			return ERR_READER;
		}
		return len;
	}
	
	/**
	 * One command: the reply's length, ERR_READER without a good reply, or error when its SW3 is not okSw3.
	 */
	private int command(byte[] cmd, byte[] recData, int timeout, int okSw3, int error) {
		int len = transfer(cmd, recData, timeout);
		if (len < 0) {
			return ERR_READER;
		}
		if (sw3(recData) != okSw3) {
			Log.i(TAG, "command " + Integer.toHexString(cmd[0]) + " sw3 " + Integer.toHexString(sw3(recData)));
			return error;
		}
		return len;
	}
	
	/**
	 * Parses a read reply frame as left in recData by readCard.
	 */
	public CardInfo parseData(byte[] recData) throws IOException {
		if (frameLength(recData, recData.length) < 0) {
			throw new IOException("bad frame");
		}
		int dataLen = dataLength(recData);
		if (dataLen < 4) {
			throw new IOException("no card data");
		}
		int textLen = u16(recData, 10);
		int photoLen = u16(recData, 12);
		if (textLen < TEXT_LEN - 36 || 4 + textLen + photoLen > dataLen) {
			throw new IOException("bad card data length " + textLen + " " + photoLen);
		}
		int text = 14;
		CardInfo info = new CardInfo();
		info.name = field(recData, text, 30);
		info.sex = toInt(field(recData, text + 30, 2));
		info.nation = nation(field(recData, text + 32, 4));
		info.birthday = field(recData, text + 36, 16);
		info.address = field(recData, text + 52, 70);
		info.cardNo = field(recData, text + 122, 36);
		info.authority = field(recData, text + 158, 30);
		info.validDateStart = field(recData, text + 188, 16);
		info.validDateEnd = field(recData, text + 204, 16);
		
		if (photoLen > 0) {
			byte[] photo = new byte[photoLen];
			System.arraycopy(recData, text + textLen, photo, 0, photoLen);
			info.image = PhotoDecoder.decode(photo);
		}
		return info;
	}
	
	public static String showSex(int sex) {
		if (sex == 1) {
			return "男";
		} else if (sex == 2) {
			return "女";
		}
		return "";
	}
	
	/**
	 * Sends one command and gathers its reply into buffer. Returns the reply's length, or -1 when
	 * the write fails or the reply is missing, incomplete, malformed or fails its check byte.
	 */
	private int transfer(byte[] cmd, byte[] buffer, int timeout) {
		byte[] frame = new byte[HEADER_LEN + cmd.length + 1];
		System.arraycopy(PREAMBLE, 0, frame, 0, PREAMBLE.length);
		int len = cmd.length + 1;
		frame[5] = (byte) (len >> 8);
		frame[6] = (byte) len;
		System.arraycopy(cmd, 0, frame, HEADER_LEN, cmd.length);
		frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
		
		try {
			int count = handle.write(frame);
			if (count < frame.length) {
				Log.w(TAG, "write failure " + count);
				return -1;
			}
			return receive(buffer, timeout);
		} catch (IOException e) {
			Log.w(TAG, "transfer failure", e);
			return -1;
		}
	}
	
	/**
	 * Reads until the reply frame is complete; the reply may arrive in pieces. Gives up when a read
	 * brings nothing, which the handles do only after their timeout, or when the timeout is spent.
	 */
	private int receive(byte[] buffer, int timeout) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		byte[] chunk = new byte[buffer.length];
		int count = 0;
		int total = -1;
		while (total < 0 || count < total) {
			int left = (int) (deadline - System.currentTimeMillis());
			if (left <= 0) {
				Log.w(TAG, "read timeout, received " + count);
				return -1;
			}
			int n = handle.read(chunk, left);
			if (n <= 0) {
				Log.w(TAG, "no answer, received " + count);
				return -1;
			}
			if (count + n > buffer.length) {
				Log.w(TAG, "reply too long");
				return -1;
			}
			System.arraycopy(chunk, 0, buffer, count, n);
			count += n;
			if (total < 0 && count >= HEADER_LEN) {
				for (int i = 0; i < PREAMBLE.length; i++) {
					if (buffer[i] != PREAMBLE[i]) {
						Log.w(TAG, "bad preamble");
						return -1;
					}
				}
				total = HEADER_LEN + u16(buffer, 5);
				if (u16(buffer, 5) < 4 || total > buffer.length) {
					Log.w(TAG, "bad reply length " + u16(buffer, 5));
					return -1;
				}
			}
		}
		return frameLength(buffer, count);
	}
	
	/**
	 * Length of the reply frame at the start of buffer, of which count bytes are valid; -1 when the
	 * frame is incomplete or malformed or fails its check byte.
	 */
	private static int frameLength(byte[] buffer, int count) {
		if (count < HEADER_LEN + 4) {
			return -1;
		}
		for (int i = 0; i < PREAMBLE.length; i++) {
			if (buffer[i] != PREAMBLE[i]) {
				return -1;
			}
		}
		int len = u16(buffer, 5);
		int total = HEADER_LEN + len;
		if (len < 4 || total > count) {
			return -1;
		}
		if (xor(buffer, 5, total - 1) != buffer[total - 1]) {
			Log.w(TAG, "check byte error");
			return -1;
		}
		return total;
	}
	
	private static byte xor(byte[] data, int from, int to) {
		byte check = 0;
		for (int i = from; i < to; i++) {
			check ^= data[i];
		}
		return check;
	}
	
	private static int u16(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}
	
	private static int sw3(byte[] frame) {
		return frame[9] & 0xFF;
	}
	
	/**
	 * Length of the data after SW1 SW2 SW3, without the check byte.
	 */
	private static int dataLength(byte[] frame) {
		return u16(frame, 5) - 4;
	}
	
	private static String field(byte[] data, int offset, int length) {
		return new String(data, offset, length, UCS2).trim();
	}
	
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Unknown codes come back as they are.
	 */
	private static String nation(String code) {
		int index = toInt(code) - 1;
		if (index >= 0 && index < NATIONS.length) {
			return NATIONS[index];
		}
		return code;
	}
	
	public static class CardInfo {
		private String cardNo;
		private String name;
		private int sex;
		private String nation;
		private String birthday;
		private String address;
		private String authority;
		private String validDateStart;
		private String validDateEnd;
		private Bitmap image;
		
		public String getCardNo() {
			return cardNo;
		}
		
		public String getName() {
			return name;
		}
		
		public int getSex() {
			return sex;
		}
		
		public String getNation() {
			return nation;
		}
		
		/**
		 * yyyyMMdd
		 */
		public String getBirthday() {
			return birthday;
		}
		
		public String getAddress() {
			return address;
		}
		
		public String getAuthority() {
			return authority;
		}
		
		public String getValidDateStart() {
			return validDateStart;
		}
		
		/**
		 * A date, or 长期.
		 */
		public String getValidDateEnd() {
			return validDateEnd;
		}
		
		public Bitmap getImage() {
			return image;
		}
	}
}
