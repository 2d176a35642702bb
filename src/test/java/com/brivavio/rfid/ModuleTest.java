/*
 * Sets up each reader test: the shadow is reset, an RfidAPI is built on the Robolectric
 * application and opened, and helpers put a card in the field and inventory it once, and build
 * byte arrays and 6-byte keys.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.RfidAPI;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.stub.ShadowRfid_M102;
import com.brivavio.rfid.stub.ShadowRfid_M102.Card;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/** An app's RfidAPI on an open module with an empty field. */
public abstract class ModuleTest {
	protected RfidAPI api;

	@Before
	public void openReader() {
		// The shadow keeps its module state in static fields, so this reset is what stops cards,
		// keys and modes from leaking between tests.
		ShadowRfid_M102.reset();
		api = new RfidAPI(RuntimeEnvironment.getApplication());
		assertTrue(api.rfidOpen());
	}

	/** Puts the card in the field, sets its protocol and takes its EPC as an app does. */
	protected EPC inventory(Card card, ProtocolMode mode) {
		ShadowRfid_M102.putCard(card);
		assertTrue(api.rfidSetMode(mode));
		EPC epc = new EPC();
		assertTrue(api.rfidInventoryOnce(epc, 100));
		return epc;
	}

	protected static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	protected static byte[] key(int value) {
		byte[] k = new byte[6];
		Arrays.fill(k, (byte) value);
		return k;
	}
}
