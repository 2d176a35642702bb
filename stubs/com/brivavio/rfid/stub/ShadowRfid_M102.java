/*
 * Stand-in for the native library hfjni and the M102 HF RFID module behind it, a device that is
 * not here. A Robolectric shadow of Rfid_M102's native methods: it keeps the module's state (open,
 * protocol, antenna, a field of simulated cards, a PSAM) and answers each command packet from it.
 * Replies are two header bytes (opcode, status 0) then the payload; 0 is returned for success and
 * 1 for a failure (closed, wrong mode, no card, wrong key, bad block, unknown opcode, a packet of
 * the wrong length).
 */
package com.brivavio.rfid.stub;

import com.brivavio.rfid.api.Rfid_M102;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(Rfid_M102.class)
public class ShadowRfid_M102 {

	private static final int OK = 0;
	private static final int FAIL = 1;

	private static final byte MODE_14443A = 0x41;
	private static final byte MODE_15693 = 0x31;

	/** A card or tag in the reader's field. */
	public static class Card {
		/** 14443A type code answered to 0x46 (0x0400 S50, 0x0200 S70, 0x4400 Ultralight); 0 for a 15693 tag. */
		final int typeCode;
		public final byte[] id;
		/** Mifare blocks of 16 bytes, Ultralight pages or 15693 blocks of 4 bytes. */
		public final byte[][] blocks;
		final boolean ti;

		private Card(int typeCode, byte[] id, int blockCount, int blockSize, boolean ti) {
			this.typeCode = typeCode;
			this.id = id.clone();
			this.blocks = new byte[blockCount][blockSize];
			this.ti = ti;
		}

		/** A 14443A card with a 4-byte id; Mifare sectors start with both keys FF FF FF FF FF FF. */
		public static Card iso14443A(int typeCode, byte[] id) {
			boolean ultralight = typeCode == 0x4400;
			int count = typeCode == 0x0400 ? 64 : typeCode == 0x0200 ? 256 : ultralight ? 16 : 0;
			Card card = new Card(typeCode, id, count, ultralight ? 4 : 16, false);
			byte[] ff = new byte[6];
			Arrays.fill(ff, (byte) 0xFF);
			for (int sector = 0; !ultralight && trailer(sector) < count; sector++) {
				card.setKeys(sector, ff, ff);
				System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, card.blocks[trailer(sector)], 6, 4);
			}
			return card;
		}

		/** An ISO15693 tag with an 8-byte UID and blockCount blocks of 4 bytes; a TI tag takes writes only with the option flag. */
		public static Card iso15693(byte[] uid, int blockCount, boolean ti) {
			return new Card(0, uid, blockCount, 4, ti);
		}

		/** Key A and key B of a Mifare sector, kept in its trailer block. */
		public void setKeys(int sector, byte[] keyA, byte[] keyB) {
			System.arraycopy(keyA, 0, blocks[trailer(sector)], 0, 6);
			System.arraycopy(keyB, 0, blocks[trailer(sector)], 10, 6);
		}
	}

	private static final List<Card> field = new ArrayList<Card>();
	private static final SecureRandom random = new SecureRandom();
	private static boolean open;
	private static byte protocol;
	private static int antenna;
	/** Turns over with each request, so that every card in the field is answered in turn. */
	private static int nextCard;
	private static Card woken;
	private static Card selected;
	private static int authSector;
	private static byte[] transfer;
	private static byte[] psamAtr;
	private static int psamBaud;

	/** Closes the module and empties the field and the PSAM slot. */
	public static synchronized void reset() {
		field.clear();
		open = false;
		protocol = MODE_14443A;
		antenna = 0;
		nextCard = 0;
		woken = selected = null;
		authSector = -1;
		transfer = psamAtr = null;
		psamBaud = 0;
	}

	public static synchronized void putCard(Card card) {
		field.add(card);
	}

	/** Puts a SAM answering this ATR in the PSAM slot. */
	public static synchronized void setPsamAtr(byte[] atr) {
		psamAtr = atr.clone();
	}

	/** 0x00 for 9600, 0x01 for 38400. */
	public static synchronized int getPsamBaud() {
		return psamBaud;
	}

	public static synchronized int getAntenna() {
		return antenna;
	}

	@Implementation
	protected int JNIOpen() {
		synchronized (ShadowRfid_M102.class) {
			open = true;
			return OK;
		}
	}

	@Implementation
	protected int JNIClose() {
		synchronized (ShadowRfid_M102.class) {
			open = false;
			woken = selected = null;
			authSector = -1;
			return OK;
		}
	}

	@Implementation
	protected int JNIIsOpen() {
		synchronized (ShadowRfid_M102.class) {
			return open ? 1 : 0;
		}
	}

	@Implementation
	protected int JNISendCmdAndRecvResponse(byte[] lpCmd, int dwCmdLen, byte[] lpResponse,
			int dwResponseLen, int[] pdwActual, int dwTimeout) {
		synchronized (ShadowRfid_M102.class) {
			if (!open || dwCmdLen < 1) {
				return FAIL;
			}
			byte[] cmd = Arrays.copyOf(lpCmd, dwCmdLen);
			byte[] payload = execute(cmd);
			if (payload == null || payload.length + 2 > dwResponseLen) {
				return FAIL;
			}
			lpResponse[0] = cmd[0];
			lpResponse[1] = 0;
			System.arraycopy(payload, 0, lpResponse, 2, payload.length);
			pdwActual[0] = payload.length + 2;
			return OK;
		}
	}

	/** The packet length of each command of fixed layout, 0 for an unknown opcode, -1 for a variable one. */
	private static int packetLength(int op) {
		switch (op) {
		case 0x33: case 0x37: case 0x70:
			return 1;
		case 0x05: case 0x3A: case 0x36: case 0x46: case 0x47: case 0x4B: case 0x4E: case 0x51: case 0x52:
			return 2;
		case 0x48:
			return 5;
		case 0x35: case 0x4D: case 0x4F: case 0x50:
			return 6;
		case 0x4A:
			return 9;
		case 0x74:
			return 12;
		case 0x4C:
			return 18;
		case 0x38: case 0x75:
			return -1;
		default:
			return 0;
		}
	}

	/** The payload of the reply, or null for a failure. */
	private static byte[] execute(byte[] cmd) {
		int op = cmd[0] & 0xFF;
		int length = packetLength(op);
		if (length == 0 || (length > 0 && cmd.length != length)) {
			return null;
		}
		switch (op) {
		case 0x05:
			antenna = cmd[1];
			return new byte[0];
		case 0x3A:
			if (cmd[1] != MODE_14443A && cmd[1] != 0x42 && cmd[1] != MODE_15693) {
				return null;
			}
			protocol = cmd[1];
			woken = selected = null;
			return new byte[0];
		case 0x36:
			if (cmd[1] != 0x00 && cmd[1] != 0x01) {
				return null;
			}
			psamBaud = cmd[1];
			return new byte[0];
		case 0x37:
			return psamAtr == null ? null : psamAtr.clone();
		case 0x38:
			return psamAtr == null || cmd.length < 5 ? null : apdu(cmd);
		case 0x70:
		case 0x74:
		case 0x75:
			return protocol == MODE_15693 ? iso15693(op, cmd) : null;
		default:
			return protocol == MODE_14443A ? iso14443A(op, cmd) : null;
		}
	}

	/** The SAM: GET CHALLENGE gives Le random bytes, any other instruction is not supported. */
	private static byte[] apdu(byte[] cmd) {
		if (cmd[2] != (byte) 0x84) {
			return new byte[] { 0x6D, 0x00 };
		}
		int le = cmd.length > 5 ? cmd[5] & 0xFF : 0;
		byte[] out = new byte[le + 2];
		random.nextBytes(out);
		out[le] = (byte) 0x90;
		out[le + 1] = 0x00;
		return out;
	}

	private static byte[] iso14443A(int op, byte[] cmd) {
		switch (op) {
		case 0x46:
			woken = nextCard(false);
			return woken == null ? null : new byte[] { (byte) (woken.typeCode >> 8), (byte) woken.typeCode };
		case 0x47:
			return woken == null ? null : woken.id.clone();
		case 0x48:
			selected = null;
			authSector = -1;
			for (Card card : field) {
				if (card.typeCode != 0 && Arrays.equals(card.id, 0, 4, cmd, 1, 5)) {
					selected = card;
				}
			}
			return selected == null ? null : new byte[0];
		case 0x33:
			selected = woken != null && woken.typeCode == 0x4400 ? woken : null;
			return selected == null ? null : new byte[0];
		case 0x4A:
			authSector = -1;
			int block = cmd[2] & 0xFF;
			if (!isMifare() || block >= selected.blocks.length) {
				return null;
			}
			int keyOffset = cmd[1] == 0x60 ? 0 : cmd[1] == 0x61 ? 10 : -1;
			byte[] trailer = selected.blocks[trailer(sector(block))];
			if (keyOffset < 0 || !Arrays.equals(trailer, keyOffset, keyOffset + 6, cmd, 3, 9)) {
				return null;
			}
			authSector = sector(block);
			return new byte[0];
		case 0x4B:
			if (isUltralight()) {
				byte[] out = new byte[16];
				for (int i = 0; i < 4; i++) {
					System.arraycopy(selected.blocks[((cmd[1] & 0xFF) + i) % 16], 0, out, i * 4, 4);
				}
				return out;
			}
			return authorized(cmd[1]) ? selected.blocks[cmd[1] & 0xFF].clone() : null;
		case 0x4C:
			if (!authorized(cmd[1])) {
				return null;
			}
			System.arraycopy(cmd, 2, selected.blocks[cmd[1] & 0xFF], 0, 16);
			return new byte[0];
		case 0x35:
			if (!isUltralight() || (cmd[1] & 0xFF) >= 16) {
				return null;
			}
			System.arraycopy(cmd, 2, selected.blocks[cmd[1] & 0xFF], 0, 4);
			return new byte[0];
		case 0x4D:
			if (!authorized(cmd[1])) {
				return null;
			}
			writeValue(cmd[1] & 0xFF, littleEndian(cmd, 2));
			return new byte[0];
		case 0x4E:
			Integer value = readValue(cmd[1]);
			return value == null ? null : Arrays.copyOfRange(selected.blocks[cmd[1] & 0xFF], 0, 4);
		case 0x4F:
		case 0x50:
			Integer old = readValue(cmd[1]);
			if (old == null) {
				return null;
			}
			int change = littleEndian(cmd, 2);
			writeValue(cmd[1] & 0xFF, op == 0x50 ? old + change : old - change);
			return new byte[0];
		case 0x51:
			transfer = readValue(cmd[1]) == null ? null : selected.blocks[cmd[1] & 0xFF].clone();
			return transfer == null ? null : new byte[0];
		case 0x52:
			if (transfer == null || !authorized(cmd[1])) {
				return null;
			}
			selected.blocks[cmd[1] & 0xFF] = transfer.clone();
			return new byte[0];
		default:
			return null;
		}
	}

	private static byte[] iso15693(int op, byte[] cmd) {
		if (op == 0x70) {
			Card tag = nextCard(true);
			if (tag == null) {
				return null;
			}
			byte[] out = new byte[9];
			System.arraycopy(tag.id, 0, out, 1, 8);
			return out;
		}
		Card tag = null;
		for (Card card : field) {
			if (card.typeCode == 0 && cmd.length >= 12 && Arrays.equals(card.id, 0, 8, cmd, 2, 10)) {
				tag = card;
			}
		}
		if (tag == null || (op == 0x75 && (cmd.length - 11) % 4 != 0)) {
			return null;
		}
		int first = cmd[10] & 0xFF;
		int count = op == 0x74 ? cmd[11] & 0xFF : (cmd.length - 11) / 4;
		if (count == 0 || first + count > tag.blocks.length || (op == 0x75 && tag.ti && (cmd[1] & 0x04) == 0)) {
			return null;
		}
		byte[] out = new byte[count * 4];
		for (int i = 0; i < count; i++) {
			if (op == 0x74) {
				System.arraycopy(tag.blocks[first + i], 0, out, i * 4, 4);
			} else {
				System.arraycopy(cmd, 11 + i * 4, tag.blocks[first + i], 0, 4);
			}
		}
		return op == 0x74 ? out : new byte[0];
	}

	/** The next card of the kind asked for, taking each card of the field in turn. */
	private static Card nextCard(boolean tag15693) {
		for (int i = 0; i < field.size(); i++) {
			Card card = field.get(nextCard++ % field.size());
			if ((card.typeCode == 0) == tag15693) {
				return card;
			}
		}
		return null;
	}

	private static boolean isMifare() {
		return selected != null && selected.blocks.length > 0 && selected.blocks[0].length == 16;
	}

	private static boolean isUltralight() {
		return selected != null && selected.typeCode == 0x4400;
	}

	/** A Mifare block is read or written only after its sector's key was checked. */
	private static boolean authorized(byte block) {
		int b = block & 0xFF;
		return isMifare() && b < selected.blocks.length && authSector == sector(b);
	}

	/** The value a Mifare value block holds, or null where the block holds none. */
	private static Integer readValue(byte block) {
		if (!authorized(block)) {
			return null;
		}
		byte[] data = selected.blocks[block & 0xFF];
		int value = littleEndian(data, 0);
		if (littleEndian(data, 4) != ~value || littleEndian(data, 8) != value
				|| data[12] != data[14] || data[13] != (byte) ~data[12] || data[15] != (byte) ~data[12]) {
			return null;
		}
		return value;
	}

	/** Value, its inverse, the value again, then the address byte, its inverse, address, inverse. */
	private static void writeValue(int block, int value) {
		byte[] data = selected.blocks[block];
		for (int i = 0; i < 4; i++) {
			data[i] = data[i + 8] = (byte) (value >> (8 * i));
			data[i + 4] = (byte) ~data[i];
		}
		data[12] = data[14] = (byte) block;
		data[13] = data[15] = (byte) ~block;
	}

	private static int littleEndian(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
	}

	/** Sectors of 4 blocks up to block 128, then of 16 blocks (Mifare S70). */
	private static int sector(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	private static int trailer(int sector) {
		return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
	}
}
