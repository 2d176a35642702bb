/*
 * Checks the reader's basic life cycle through RfidAPI. It covers opening and closing, keeping or
 * refusing a protocol mode, and a single inventory that reports a card's type, id length and hex
 * id, or fails when no card of the current protocol is in the field.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.Rfid_M102;
import com.brivavio.rfid.api.enums.HFCardType;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.stub.ShadowRfid_M102;
import com.brivavio.rfid.stub.ShadowRfid_M102.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ModuleTest {

	@Test
	public void openAndCloseTheReader() {
		// A second Rfid_M102 reports the module as open because the shadow holds the open state in
		// static fields, and closing through api makes this instance report closed as well.
		Rfid_M102 device = new Rfid_M102(RuntimeEnvironment.getApplication());
		assertTrue(device.isOpen());
		assertTrue(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO14443A));

		assertTrue(api.rfidClose());
		assertFalse(device.isOpen());
		assertFalse(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO14443A));
	}

	@Test
	public void setModeKeepsTheModeAndRefusesIso6C() {
		assertTrue(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO15693));
		assertEquals(ProtocolMode.PROTOCOL_ISO15693, api.rfidGetMode());

		// ISO 6C must be refused, and the earlier mode must stay in force.
		assertFalse(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO6C));
		assertEquals(ProtocolMode.PROTOCOL_ISO15693, api.rfidGetMode());
	}

	@Test
	public void inventoryOnceGivesTheCardInTheField() {
		EPC card = inventory(Card.iso14443A(0x0400, bytes(0x11, 0x22, 0x33, 0xA4)), ProtocolMode.PROTOCOL_ISO14443A);
		// Type code 0x0400 must map to Card_M1_S50, and the 4-byte id must come back as upper-case
		// hex.
		assertEquals(HFCardType.Card_M1_S50, card.type);
		assertEquals(4, card.len);
		assertEquals("112233A4", card.getId());
		EPC again = new EPC();
		assertTrue(api.rfidInventoryOnce(again, 100));
		// A second inventory of the same card must give an EPC equal to the first, so the set
		// holds one element.
		assertEquals(1, new HashSet<EPC>(Arrays.asList(card, again)).size());

		// An 8-byte UID gives an EPC of length 8 whose type the test expects to be
		// Card_I_CODE_SL2.
		EPC tag = inventory(Card.iso15693(bytes(0xE0, 4, 1, 0, 0x12, 0x34, 0x56, 0x78), 8, false),
				ProtocolMode.PROTOCOL_ISO15693);
		assertEquals(HFCardType.Card_I_CODE_SL2, tag.type);
		assertEquals(8, tag.len);
		assertEquals("E004010012345678", tag.getId());
	}

	@Test
	public void inventoryOnceFailsOnAnEmptyField() {
		// The field holds only a 15693 tag, so an inventory in 14443A mode finds nothing and must
		// fail.
		ShadowRfid_M102.putCard(Card.iso15693(bytes(0xE0, 4, 1, 0, 0, 0, 0, 1), 8, false));
		assertTrue(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO14443A));
		assertFalse(api.rfidInventoryOnce(new EPC(), 100));
	}
}
