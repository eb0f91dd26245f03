/*
 * Stand-in for the ID card reader device (the reader with its ID card security module, plugged in
 * as the USB reader ID100 or the Bluetooth reader ID300). It speaks the public protocol of ID card
 * security modules and answers from the one card that lies on it, and from nothing else:
 * - command frame AA AA AA 96 69, length (2 bytes, big-endian), CMD, PARA, data, check byte;
 *   reply frame AA AA AA 96 69, length, SW1 SW2 SW3, data, check byte; the check byte is the XOR of
 *   every byte from the length to the end of the data.
 * - find card 20 01: SW3 9F found, 80 none; select card 20 02: 90, or 81 when no card or the card
 *   lies loose; read text and photo 30 01: 90 with text length, photo length (2 bytes each), 256
 *   bytes of text (UCS-2 little-endian, fixed fields padded with spaces) and 1024 photo bytes, or 41
 *   when it cannot read; any other command 21.
 * - a command whose check byte is wrong gets a reply with SW3 10 (check error) and is not run.
 * Faults for tests: BAD_CHECK answers with a wrong check byte, SILENT answers nothing.
 * The plugs (UsbReaderPlug, BluetoothReaderPlug) carry bytes between the app and receive/take.
 */
package com.velderex.cloud.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class CardReaderDevice {
	public enum Fault { NONE, BAD_CHECK, SILENT }

	public static final int SW3_OK = 0x90;
	public static final int SW3_FOUND = 0x9F;
	public static final int SW3_NO_CARD = 0x80;
	public static final int SW3_SELECT_FAILED = 0x81;
	public static final int SW3_READ_FAILED = 0x41;
	public static final int SW3_CHECK_ERROR = 0x10;
	public static final int SW3_BAD_COMMAND = 0x21;

	private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

	/** One ID card: its printed fields and its photo bytes. */
	public static class Card {
		public final String name, nationCode, birthday, address, idNumber, authority, validFrom, validTo;
		public final int sex;
		private final byte[] photo = new byte[1024];

		/**
		 * sex 1 male, 2 female; nationCode "01" to "56" (GB 3304); dates yyyyMMdd, validTo may be 长期.
		 * The photo bytes are derived from the ID number.
		 */
		public Card(String name, int sex, String nationCode, String birthday, String address,
				String idNumber, String authority, String validFrom, String validTo) {
			this.name = name;
			this.sex = sex;
			this.nationCode = nationCode;
			this.birthday = birthday;
			this.address = address;
			this.idNumber = idNumber;
			this.authority = authority;
			this.validFrom = validFrom;
			this.validTo = validTo;
			new Random(idNumber.hashCode()).nextBytes(photo);
			text(); // fails early on a field too long for the card
		}

		public byte[] photo() {
			return photo.clone();
		}

		/** The 256 text bytes: name 30, sex 2, nation 4, birth 16, address 70, ID 36, authority 30, from 16, to 16, reserved 36. */
		byte[] text() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			put(out, name, 30);
			put(out, String.valueOf(sex), 2);
			put(out, nationCode, 4);
			put(out, birthday, 16);
			put(out, address, 70);
			put(out, idNumber, 36);
			put(out, authority, 30);
			put(out, validFrom, 16);
			put(out, validTo, 16);
			put(out, "", 36);
			return out.toByteArray();
		}

		private static void put(ByteArrayOutputStream out, String value, int bytes) {
			StringBuilder padded = new StringBuilder(value);
			while (padded.length() * 2 < bytes) {
				padded.append(' ');
			}
			byte[] b = padded.toString().getBytes(StandardCharsets.UTF_16LE);
			if (b.length != bytes) {
				throw new IllegalArgumentException("field too long: " + value);
			}
			out.write(b, 0, b.length);
		}
	}

	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private byte[] reply = new byte[0];
	private int replyPos;
	private Card card;
	private boolean loose;
	private Fault fault = Fault.NONE;
	private int commands;

	public synchronized void putCard(Card card) {
		this.card = card;
		this.loose = false;
	}

	public synchronized void takeCard() {
		this.card = null;
	}

	/** A loose card is found but cannot be selected or read. */
	public synchronized void setCardLoose(boolean loose) {
		this.loose = loose;
	}

	public synchronized void setFault(Fault fault) {
		this.fault = fault;
	}

	/** How many command frames the device has taken in. */
	public synchronized int commandCount() {
		return commands;
	}

	/** Bytes from the host. Complete command frames are answered at once. */
	public synchronized void receive(byte[] data, int offset, int length) {
		command.write(data, offset, length);
		byte[] in = command.toByteArray();
		int start = 0;
		while (true) {
			// skip to the next preamble
			while (start < in.length && !startsWithPreamble(in, start)) {
				start++;
			}
			if (in.length - start < 7) {
				break;
			}
			int len = ((in[start + 5] & 0xFF) << 8) | (in[start + 6] & 0xFF);
			if (in.length - start < 7 + len) {
				break;
			}
			commands++;
			answer(in, start, len);
			start += 7 + len;
		}
		command.reset();
		command.write(in, start, in.length - start);
		notifyAll();
	}

	/** Reply bytes waiting for the host. */
	public synchronized int available() {
		return reply.length - replyPos;
	}

	/**
	 * Hands at most max reply bytes to the host, waiting up to timeout ms for some; 0 when none came.
	 */
	public synchronized int take(byte[] buffer, int offset, int max, long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		try {
			while (available() == 0) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return 0;
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		int n = Math.min(max, available());
		System.arraycopy(reply, replyPos, buffer, offset, n);
		replyPos += n;
		return n;
	}

	private static boolean startsWithPreamble(byte[] in, int start) {
		for (int i = 0; i < PREAMBLE.length; i++) {
			if (start + i < in.length && in[start + i] != PREAMBLE[i]) {
				return false;
			}
		}
		return true;
	}

	private void answer(byte[] in, int start, int len) {
		if (len < 3 || xor(in, start + 5, start + 6 + len) != in[start + 6 + len]) {
			send(SW3_CHECK_ERROR, new byte[0]);
			return;
		}
		int cmd = in[start + 7] & 0xFF;
		int para = in[start + 8] & 0xFF;
		if (cmd == 0x20 && para == 0x01) {
			send(card != null ? SW3_FOUND : SW3_NO_CARD, new byte[0]);
		} else if (cmd == 0x20 && para == 0x02) {
			send(card != null && !loose ? SW3_OK : SW3_SELECT_FAILED, new byte[0]);
		} else if (cmd == 0x30 && para == 0x01) {
			if (card == null || loose) {
				send(SW3_READ_FAILED, new byte[0]);
				return;
			}
			byte[] text = card.text();
			byte[] data = new byte[4 + text.length + card.photo.length];
			data[0] = (byte) (text.length >> 8);
			data[1] = (byte) text.length;
			data[2] = (byte) (card.photo.length >> 8);
			data[3] = (byte) card.photo.length;
			System.arraycopy(text, 0, data, 4, text.length);
			System.arraycopy(card.photo, 0, data, 4 + text.length, card.photo.length);
			send(SW3_OK, data);
		} else {
			send(SW3_BAD_COMMAND, new byte[0]);
		}
	}

	private void send(int sw3, byte[] data) {
		if (fault == Fault.SILENT) {
			return;
		}
		int len = 3 + data.length + 1;
		byte[] frame = new byte[7 + len];
		System.arraycopy(PREAMBLE, 0, frame, 0, PREAMBLE.length);
		frame[5] = (byte) (len >> 8);
		frame[6] = (byte) len;
		frame[9] = (byte) sw3;
		System.arraycopy(data, 0, frame, 10, data.length);
		frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
		if (fault == Fault.BAD_CHECK) {
			frame[frame.length - 1] ^= (byte) 0xFF;
		}
		// appended to what the host has not taken yet
		byte[] pending = new byte[available() + frame.length];
		System.arraycopy(reply, replyPos, pending, 0, available());
		System.arraycopy(frame, 0, pending, available(), frame.length);
		reply = pending;
		replyPos = 0;
	}

	private static byte xor(byte[] data, int from, int to) {
		byte check = 0;
		for (int i = from; i < to; i++) {
			check ^= data[i];
		}
		return check;
	}
}
