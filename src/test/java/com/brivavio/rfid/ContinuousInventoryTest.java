/*
 * Exercises continuous inventory through RfidAPI with two 14443A cards in the shadow's field. The
 * tests check that repeat sightings raise a tag's count instead of adding entries, that stop and a
 * new start clear the list, and that the list survives iteration while the inventory thread adds
 * to it. They also check that a quick restart leaves a single thread and that the interval set is
 * the one waited. Every test ends in stopInventory, which stops the inventory and waits until no
 * thread runs Rfid_M102 code, so none outlives its test into the next reset.
 */
package com.brivavio.rfid;

import com.brivavio.rfid.api.Rfid_M102;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.api.util.MediaUtil;
import com.brivavio.rfid.stub.ShadowRfid_M102;
import com.brivavio.rfid.stub.ShadowRfid_M102.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContinuousInventoryTest extends ModuleTest {

	@Before
	public void putCardsInTheField() {
		// JUnit runs the superclass's @Before first, so the module is already open and the field
		// empty here.
		assertTrue(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO14443A));
		ShadowRfid_M102.putCard(Card.iso14443A(0x0400, bytes(1, 2, 3, 4)));
		ShadowRfid_M102.putCard(Card.iso14443A(0x0200, bytes(5, 6, 7, 8)));
	}

	@After
	public void stopInventory() {
		api.rfidInventoryStop();
		// Without this wait, an inventory thread left from this test could still be polling when
		// the next test resets the shadow.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(ContinuousInventoryTest::isInventoryThread));
	}

	private static boolean isInventoryThread(Thread thread) {
		for (StackTraceElement element : thread.getStackTrace()) {
			// startsWith also matches nested classes of Rfid_M102, whose names begin with the same
			// prefix.
			if (element.getClassName().startsWith(Rfid_M102.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Polls the condition for up to 10 s. */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The check comes before each sleep, so a condition already true returns at once, and
			// a test fails once 10 s have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Walks a fresh rfidGetTagIDs list on each call and gives the sighting count of the tag with
	 * this hex id, or 0 when it is absent.
	 */
	private int count(String id) {
		for (EPC epc : api.rfidGetTagIDs()) {
			if (epc.getId().equals(id)) {
				return epc.count;
			}
		}
		return 0;
	}

	@Test
	public void inventoryCollectsEachCardOnceAndCountsRepeatSightings() {
		// A third card with id 00000000 is added, and the test expects it never to reach the list.
		ShadowRfid_M102.putCard(Card.iso14443A(0x0400, bytes(0, 0, 0, 0)));
		api.rfidInventoryStart();
		assertTrue(api.isContinued());
		// The shadow answers the field's cards in turn, so three sightings each show that repeats
		// raise count instead of adding entries.
		waitFor(() -> count("01020304") >= 3 && count("05060708") >= 3);

		assertEquals(2, api.rfidGetTagIDCount());
		assertEquals(0, count("00000000"));
		assertTrue(ShadowLog.getLogsForTag("MediaUtil").isEmpty());
	}

	@Test
	public void stopEndsTheInventoryAndANewStartBeginsEmpty() {
		api.rfidInventoryStart();
		waitFor(() -> api.rfidGetTagIDCount() == 2);
		api.rfidInventoryStop();
		assertFalse(api.isContinued());
		// Waits for the old thread to end before the mode change, so the next start runs alone.
		stopInventory();

		// The field holds only 14443A cards, so under 15693 nothing answers, and a count of 0
		// right after start shows that the old tags were cleared.
		assertTrue(api.rfidSetMode(ProtocolMode.PROTOCOL_ISO15693));
		api.rfidInventoryStart();
		assertEquals(0, api.rfidGetTagIDCount());
	}

	@Test
	public void theListGivenCanBeWalkedWhileTheInventoryAddsATag() {
		// The 300 ms interval leaves time to see the count at 1 before the second card is listed.
		api.rfidSetInventoryInterval((short) 300);
		api.rfidInventoryStart();
		waitFor(() -> api.rfidGetTagIDCount() == 1);
		// The loop body waits for the second tag, so this iteration must not throw while the
		// inventory thread adds to the list.
		for (EPC epc : api.rfidGetTagIDs()) {
			waitFor(() -> api.rfidGetTagIDCount() == 2);
		}
	}

	@Test
	public void aQuickRestartRunsOneInventoryThread() throws InterruptedException {
		api.rfidInventoryStart();
		waitFor(() -> api.rfidGetTagIDCount() == 2);
		api.rfidInventoryStop();
		api.rfidInventoryStart();
		// Gives a second thread from the restart, if one was started, time to show up before the
		// threads are counted.
		Thread.sleep(300);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(ContinuousInventoryTest::isInventoryThread).count());
	}

	@Test
	public void theIntervalSetIsTheOneTheInventoryWaits() throws InterruptedException {
		// With 2000 ms between rounds, no second tag may be listed within 500 ms of the first.
		api.rfidSetInventoryInterval((short) 2000);
		assertEquals(2000, api.rfidGetInventoryInterval());
		api.rfidInventoryStart();
		waitFor(() -> api.rfidGetTagIDCount() == 1);
		Thread.sleep(500);
		assertEquals(1, api.rfidGetTagIDCount());
	}

	@Test
	public void playSoundFindsTheSoundAndLogsANullContext() {
		MediaUtil.playSound(RuntimeEnvironment.getApplication());
		assertTrue(ShadowLog.getLogsForTag("MediaUtil").isEmpty());

		// A null context must be caught and logged as three lines: a message, the exception's
		// class and a stack line starting with "at ".
		MediaUtil.playSound(null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MediaUtil");
		assertTrue(logs.get(0).msg.startsWith("Context is null"));
		assertEquals("class java.lang.NullPointerException", logs.get(1).msg.split(":")[0]);
		assertTrue(logs.get(2).msg.startsWith("at "));
	}
}
