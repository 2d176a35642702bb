/*
 * Tests reading and writing card memory through RfidAPI and Rfid_M102 on Mifare, Ultralight and
 * ISO15693 cards in the shadow's field. Cards are first filled with a counting pattern, so bytes
 * that a write must leave alone can be compared. Each test inventories its card before any access,
 * because the data calls take the EPC that the inventory returned.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.Rfid_M102;
import com.brivavio.rfid.api.enums.HFCardManufacturer;
import com.brivavio.rfid.api.enums.HFCardType;
import com.brivavio.rfid.api.enums.HFKeySelect;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.stub.ShadowRfid_M102.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagDataTest extends ModuleTest {

	private static final byte[] KEY = key(0xFF);

	/** Fills a card's memory with 0, 1, 2, ... so that unchanged bytes can be told. */
	private static Card filled(Card card, int firstBlock, int lastBlock) {
		for (int i = firstBlock; i <= lastBlock; i++) {
			for (int j = 0; j < card.blocks[i].length; j++) {
				// Byte j of block i gets i*blockSize+j, so on a 16-byte Mifare block 4, byte 5 is
				// 69 (0x45); values above 255 wrap.
				card.blocks[i][j] = (byte) (i * card.blocks[i].length + j);
			}
		}
		return card;
	}

	@Test
	public void writeAndReadARangeOfAMifareBlock() {
		Card card = filled(Card.iso14443A(0x0400, bytes(1, 2, 3, 4)), 4, 4);
		EPC epc = inventory(card, ProtocolMode.PROTOCOL_ISO14443A);
		byte[] before = card.blocks[4].clone();

		// Writes 3 bytes at offset 5 of block 4, and the other 13 bytes must keep their fill
		// values.
		assertTrue(api.rfidWriteTagData(epc, KEY, 4, 5, 3, bytes(0xA1, 0xA2, 0xA3)));
		System.arraycopy(bytes(0xA1, 0xA2, 0xA3), 0, before, 5, 3);
		assertArrayEquals(before, card.blocks[4]);

		byte[] read = new byte[16];
		assertTrue(api.rfidReadTagData(epc, KEY, 4, 4, 5, read));
		// Reading 5 bytes from offset 4 of block 4 gives fill byte 4*16+4 = 0x44, the three
		// written bytes, then 0x48.
		assertArrayEquals(bytes(0x44, 0xA1, 0xA2, 0xA3, 0x48), Arrays.copyOf(read, 5));
	}

	@Test
	public void mifareAccessFailsWithAWrongKeyOrARangeBeyondTheBlock() {
		Card card = Card.iso14443A(0x0400, bytes(1, 2, 3, 4));
		// Sector 1 covers blocks 4 to 7, so block 4 now needs key A0 or B0 instead of the default
		// FF key.
		card.setKeys(1, key(0xA0), key(0xB0));
		EPC epc = inventory(card, ProtocolMode.PROTOCOL_ISO14443A);

		assertFalse(api.rfidReadTagData(epc, KEY, 4, 0, 16, new byte[16]));
		assertFalse(api.rfidWriteTagData(epc, KEY, 4, 0, 1, bytes(9)));
		EPC otherCard = new EPC();
		otherCard.id[0] = 9;
		// An EPC whose id matches no card in the field must fail, even with the right key.
		assertFalse(api.rfidWriteTagData(otherCard, key(0xA0), 4, 0, 1, bytes(9)));
		assertTrue(api.rfidReadTagData(epc, key(0xA0), 4, 0, 16, new byte[16]));
		// Offset 10 plus 7 bytes runs past the 16-byte block, so the read must fail.
		assertFalse(api.rfidReadTagData(epc, key(0xA0), 4, 10, 7, new byte[16]));
	}

	@Test
	public void readAnUltralightCardAndWriteAPage() {
		// Type 0x4400 makes a 16-page Ultralight card, and the fill gives page p the bytes 4p to
		// 4p+3.
		Card card = filled(Card.iso14443A(0x4400, bytes(4, 0x11, 0x22, 0x33)), 0, 15);
		EPC epc = inventory(card, ProtocolMode.PROTOCOL_ISO14443A);
		assertEquals(HFCardType.Card_UltraLight, epc.type);

		byte[] read = new byte[16];
		// No key is given, and offset 2 of page 4 is byte 18, so six bytes run from 18 to 23
		// across pages 4 and 5.
		assertTrue(api.rfidReadTagData(epc, null, 4, 2, 6, read));
		assertArrayEquals(bytes(18, 19, 20, 21, 22, 23), Arrays.copyOf(read, 6));

		Rfid_M102 device = new Rfid_M102(RuntimeEnvironment.getApplication());
		// The page write is made on the card this select picked out.
		assertTrue(device.Select_14443A_Ultralight(epc));
		assertTrue(device.WriteTagData_14443A_Ultralight(5, bytes(0xC1, 0xC2, 0xC3, 0xC4)));
		assertArrayEquals(bytes(0xC1, 0xC2, 0xC3, 0xC4), card.blocks[5]);
	}

	@Test
	public void writeAndReadIso15693ByteRangesKeepingTheBytesAround() {
		// The fill numbers the 32 blocks of 4 bytes from 0 to 127, matching the memory model built
		// below.
		Card tag = filled(Card.iso15693(bytes(0xE0, 7, 1, 2, 3, 4, 5, 6), 32, false), 0, 31);
		EPC epc = inventory(tag, ProtocolMode.PROTOCOL_ISO15693);
		byte[] memory = new byte[128];
		for (int i = 0; i < memory.length; i++) {
			memory[i] = (byte) i;
		}

		// 69 bytes from offset 6: blocks 1 to 18, more than one read of 15 blocks
		byte[] data = new byte[69];
		Arrays.fill(data, (byte) 0x5A);
		// Bytes 4 and 5 of block 1 and byte 75 of block 18 lie outside the range and must keep
		// their fill.
		assertTrue(api.rfidWriteTagData(epc, null, 0, 6, data.length, data));
		System.arraycopy(data, 0, memory, 6, data.length);
		// head and trail bytes of one block add up to more than 4
		assertTrue(api.rfidWriteTagData(epc, null, 0, 83, 2, bytes(0xD1, 0xD2)));
		System.arraycopy(bytes(0xD1, 0xD2), 0, memory, 83, 2);
		// one byte in mid-block: head and trail bytes in the same block
		assertTrue(api.rfidWriteTagData(epc, null, 0, 89, 1, bytes(0xD3)));
		memory[89] = (byte) 0xD3;
		for (int i = 0; i < 32; i++) {
			// Each block must equal the model, with only the written ranges changed.
			assertArrayEquals(Arrays.copyOfRange(memory, i * 4, i * 4 + 4), tag.blocks[i]);
		}

		byte[] read = new byte[80];
		// Reading 80 bytes from offset 5 crosses 21 blocks and ends mid-block at byte 84.
		assertTrue(api.rfidReadTagData(epc, null, 0, 5, 80, read));
		assertArrayEquals(Arrays.copyOfRange(memory, 5, 85), read);
	}

	@Test
	public void iso14443ACallsSelectValidateReadAndWrite() {
		Card card = Card.iso14443A(0x0200, bytes(9, 8, 7, 6));
		card.setKeys(2, key(0xA2), key(0xB2));
		EPC epc = inventory(card, ProtocolMode.PROTOCOL_ISO14443A);

		assertTrue(api.rfid14443ASelect(epc));
		// Block 8 is in sector 2, and B2 is that sector's key B, so presenting it as key A fails.
		assertFalse(api.rfid14443AValidate(8, HFKeySelect.KeySelectA, key(0xB2)));
		assertTrue(api.rfid14443AValidate(8, HFKeySelect.KeySelectB, key(0xB2)));
		byte[] block = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		// A whole 16-byte block is written, and only the first 16 bytes of the 32-byte read buffer
		// are compared.
		assertTrue(api.rfid14443AWriteTagData(8, block));
		byte[] read = new byte[32];
		assertTrue(api.rfid14443AReadTagData(8, read));
		assertArrayEquals(block, Arrays.copyOf(read, 16));
	}

	@Test
	public void aTiTagTakesAWriteWithTheTiFlag() {
		// The shadow refuses writes to a TI tag unless the request's option flag is set.
		Card tag = Card.iso15693(bytes(0xE0, 7, 0, 0, 0, 0, 0, 9), 8, true);
		EPC epc = inventory(tag, ProtocolMode.PROTOCOL_ISO15693);
		Rfid_M102 device = new Rfid_M102(RuntimeEnvironment.getApplication());
		assertTrue(device.SetMode(ProtocolMode.PROTOCOL_ISO15693));

		// Until the manufacturer is set to Card_TI the write must fail, and afterwards the four
		// bytes must land in block 2.
		assertFalse(device.WriteTagData(epc, null, 0, 2, 1, bytes(1, 2, 3, 4)));
		device.SetCardManufacturer(HFCardManufacturer.Card_TI);
		assertTrue(device.WriteTagData(epc, null, 0, 2, 1, bytes(1, 2, 3, 4)));
		assertArrayEquals(bytes(1, 2, 3, 4), tag.blocks[2]);
	}
}
