/*
 * Tests Mifare value-block calls through RfidAPI on an S50 card. Sector 2 of the card has keys A2
 * and B2, and the other sectors keep FF keys. The tests cover init, add, subtract, read and
 * backup, and the cases where they must fail. A keyMod of 0 selects key A and 1 selects key B, as
 * keyModOneChecksKeyB shows.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.stub.ShadowRfid_M102.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValueBlockTest extends ModuleTest {

	private static final int KEY_A = 0;
	private static final int KEY_B = 1;
	private static final byte[] KEY = key(0xFF);

	private EPC epc;

	@Before
	public void putAPurseCard() {
		Card card = Card.iso14443A(0x0400, bytes(0x21, 0x22, 0x23, 0x24));
		card.setKeys(2, key(0xA2), key(0xB2));
		epc = inventory(card, ProtocolMode.PROTOCOL_ISO14443A);
	}

	/**
	 * Fails the test if the read fails, so callers get the value directly.
	 */
	private int readValue(int keyMod, byte[] key, int block) {
		int[] value = new int[1];
		assertTrue(api.rfidReadValue(epc, keyMod, key, block, value));
		return value[0];
	}

	@Test
	public void initAddSubtractAndRead() {
		assertTrue(api.rfidInitValue(epc, KEY_A, KEY, 4, 100));
		assertTrue(api.rfidAddValue(epc, KEY_A, KEY, 4, 25));
		assertTrue(api.rfidSubtractValue(epc, KEY_A, KEY, 4, 40));
		// 100 + 25 - 40 = 85.
		assertEquals(85, readValue(KEY_A, KEY, 4));

		// A negative value beyond 16 bits must survive the round trip.
		assertTrue(api.rfidInitValue(epc, KEY_A, KEY, 5, -70000));
		assertEquals(-70000, readValue(KEY_A, KEY, 5));
	}

	@Test
	public void keyModOneChecksKeyB() {
		// Block 8 is in sector 2, whose key B is B2, so only keyMod 1 succeeds.
		assertFalse(api.rfidInitValue(epc, KEY_A, key(0xB2), 8, 7));
		assertTrue(api.rfidInitValue(epc, KEY_B, key(0xB2), 8, 7));
		assertEquals(7, readValue(KEY_B, key(0xB2), 8));
	}

	@Test
	public void backupCopiesTheValueToAnotherBlockOfTheSector() {
		assertTrue(api.rfidInitValue(epc, KEY_A, KEY, 4, 300));
		// Block 6 shares sector 1 with block 4, so the same FF key covers both.
		assertTrue(api.rfidBackupValue(epc, KEY_A, KEY, 4, 6));
		assertEquals(300, readValue(KEY_A, KEY, 6));
	}

	@Test
	public void valueOperationsFailWithoutAValueBlockOrAnEpc() {
		// Block 4 holds no value yet, so the read must fail.
		assertFalse(api.rfidReadValue(epc, KEY_A, KEY, 4, new int[1]));
		assertTrue(api.rfidInitValue(epc, KEY_A, KEY, 4, 1));
		// A new EPC that no inventory has filled must be refused.
		assertFalse(api.rfidBackupValue(new EPC(), KEY_A, KEY, 4, 5));
		EPC otherCard = new EPC();
		otherCard.id[0] = 9;
		assertFalse(api.rfidAddValue(otherCard, KEY_A, KEY, 4, 1));
		// Block 5 was never initialised as a value block, so reading it fails.
		assertFalse(api.rfidReadValue(epc, KEY_A, KEY, 5, new int[1]));
	}
}
