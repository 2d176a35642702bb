/*
 * Drives a Rfid_M102 directly against the shadow's PSAM slot and command handler. A SAM with a
 * fixed ATR is inserted after ModuleTest's reset has emptied the slot. The tests then check the
 * ATR, the two baud rates accepted, a GET CHALLENGE reply and raw packets reaching the module.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.Rfid_M102;
import com.brivavio.rfid.stub.ShadowRfid_M102;

import org.junit.Before;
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
public class PsamAndCommandTest extends ModuleTest {

	private static final byte[] ATR = bytes(0x3B, 0x6C, 0x00, 0x02, 0x86, 0x38);

	private Rfid_M102 device;

	@Before
	public void insertASam() {
		ShadowRfid_M102.setPsamAtr(ATR);
		device = new Rfid_M102(RuntimeEnvironment.getApplication());
	}

	@Test
	public void resetGivesTheAtr() {
		byte[] out = new byte[64];
		assertTrue(device.PSAM_Reset(out, out.length));
		assertArrayEquals(ATR, Arrays.copyOf(out, ATR.length));
	}

	@Test
	public void baudTakesOnly9600Or38400() {
		assertTrue(device.PSAM_Baud(38400));
		// The shadow records 38400 as 1, and a refused rate must leave it unchanged.
		assertEquals(1, ShadowRfid_M102.getPsamBaud());
		assertFalse(device.PSAM_Baud(19200));
		assertEquals(1, ShadowRfid_M102.getPsamBaud());
	}

	@Test
	public void apduGetChallengeGivesLeBytesThenTheStatus() {
		byte[] challenge = bytes(0x00, 0x84, 0x00, 0x00, 0x08);
		byte[] out = new byte[64];
		assertTrue(device.SendAPDU(challenge, challenge.length, out, out.length));
		// Le is 8, so the reply holds 8 random bytes before the status word, and only 90 00 at
		// offsets 8 and 9 can be compared.
		assertArrayEquals(bytes(0x90, 0x00), Arrays.copyOfRange(out, 8, 10));

		// An APDU of length 0 and one of 256 bytes must both be refused.
		assertFalse(device.SendAPDU(challenge, 0, out, out.length));
		assertFalse(device.SendAPDU(new byte[256], 256, out, out.length));
	}

	@Test
	public void rawCommandsReachTheModule() {
		byte[] response = new byte[256];
		// Packet 05 01 sets antenna 1, which is read back through the shadow, and the later
		// SetAntenna(0) must reach the same state.
		assertTrue(device.sendCmdAndRecvResponse(bytes(0x05, 0x01), 2, response, response.length, new int[1], 500));
		assertEquals(1, ShadowRfid_M102.getAntenna());
		assertTrue(device.SetAntenna(0));
		assertEquals(0, ShadowRfid_M102.getAntenna());
		// Opcode 7F is unknown to the shadow, so the command fails.
		assertFalse(device.sendCmdAndRecvResponse(bytes(0x7F), 1, response, response.length, new int[1], 500));
	}
}
