/*
 * Exercises the avatar unlock track through Progress directly: accrued points count down the price
 * of the active item, unlocks are queued by name, and the state round-trips through save/load. An
 * avatar's owner Account supplies the star level, which decides which items may unlock and at what
 * price. Item flags are static in Progress, so the first test clears them before relying on
 * hasFlag.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The avatar progress behind the trial check (DCAmnesia accrues no points there): through Progress directly.
class ProgressTest {
	@BeforeAll
	static void start() throws Exception {
		Emulator.idle();
	}

	/**
	 * The owner's level stands for the stars reached; items are checked against it when points
	 * accrue.
	 */
	private static Progress avatar(int stars) {
		Progress avatar = new Progress("Ann", 0, true);
		avatar.owner = new Account(0);
		avatar.owner.level = stars;
		return avatar;
	}

	@Test
	void pointsUnlockTheNextItemAndListItsName() throws Exception {
		Progress.clearFlags();
		Progress avatar = avatar(1);
		assertEquals(5, avatar.getPreviousIndex(), "items 0..5 are free");
		assertEquals(6, avatar.getActiveIndex());
		// pendingSteps counts the points still needed: item 6 costs 315, so 300 points leave 15
		// and nothing is queued yet.
		avatar.accrue(300);
		assertEquals(15, avatar.pendingSteps);
		assertFalse(avatar.hasQueued());
		// 20 more points overshoot by 5: item 6 unlocks, and the 5 go to item 7 (also 315),
		// leaving 310 pending.
		avatar.accrue(20);
		assertEquals(6, avatar.getPreviousIndex(), "item 6 unlocked");
		assertEquals(310, avatar.pendingSteps, "the rest counts for item 7");
		assertEquals(315, avatar.getTotalSteps(), "the summary bar's whole");
		// earned sums every accrued point, 300 + 20 = 320, no matter how it was spent.
		assertEquals(320, avatar.earned);
		assertArrayEquals(new String[] {avatar.getEntryName(6)}, avatar.getQueuedNames());
		assertTrue(avatar.getEntryName(6).length() > 0);
		avatar.markQueued();
		assertTrue(Progress.hasFlag(6), "shown as new on its dress-up page");
		// two at once, newest first
		avatar.clearQueue();
		// 310 finishes item 7 and 400 pays item 8 exactly, so both are queued in one call, newest
		// first.
		avatar.accrue(310 + 400);
		assertArrayEquals(new String[] {avatar.getEntryName(8), avatar.getEntryName(7)}, avatar.getQueuedNames());

		// the unlocks survive a restart (record "data")
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		avatar.save(new DataOutputStream(bytes));
		Progress read = new Progress();
		read.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(8, read.getPreviousIndex());
		assertEquals(avatar.pendingSteps, read.pendingSteps);
		// 320 + 710 = 1030 points earned, read back after save and load.
		assertEquals(1030, read.earned);
		assertEquals("Ann", read.name);
	}

	@Test
	void aRestoredAvatarCountsEachPointOnce() {
		// restored with the scores reset: the carried points the server has not counted go to earned, once
		Progress avatar = avatar(1);
		// Local score 1000 with 100 carried points; the server's table below reports a score of
		// 1050.
		avatar.score = 1000;
		avatar.carry = 100;
		Hashtable props = new Hashtable();
		props.put("gen", new Integer(0));
		props.put("cig", new Integer(5));
		props.put("sfg", new Integer(0));
		props.put("sc", new Integer(0));
		props.put("scr", new Integer(1050));
		// The static resetScores flag is set only around restore, and finally clears it even if
		// restore throws, so later tests see it off.
		DCAmnesia.resetScores = true;
		try {
			avatar.restore(props, null, false);
		} finally {
			DCAmnesia.resetScores = false;
		}
		// The server's 1050 replaces the local 1000 and the 100 carried points are added once:
		// 1150.
		assertEquals(1050 + 100, avatar.getTotalScore());
		// merged with the server's copy: its score, not the points that copy has still to send
		Progress server = avatar(1);
		server.score = 2000;
		server.earned = 50;
		server.carry = 30;
		// The merge takes the other copy's score, 2000, but neither its earned 50 nor its carry
		// 30; the local carry 100 stays, giving 2100.
		avatar.mergeScore(server);
		assertEquals(2000 + 100, avatar.getTotalScore());
	}

	@Test
	void itemsOfALaterStarWaitThenComeAtHalfThePoints() {
		Progress avatar = avatar(1);
		// items 6..12 belong to star 1; item 13 needs star 2
		avatar.accrue(315 + 315 + 5 * 400);
		assertEquals(12, avatar.getPreviousIndex());
		assertEquals(-1, avatar.getActiveIndex());
		avatar.accrue(1000);
		assertEquals(12, avatar.getPreviousIndex(), "nothing unlocks before the star");
		// With the owner at star 1, 1000 more points unlock nothing and 530 is left pending for
		// item 13.
		assertEquals(530, avatar.pendingSteps);
		avatar.owner.level = 3;
		// At level 3 item 13 belongs to an earlier star, and 265, half of 530, is enough to unlock
		// it.
		avatar.accrue(265);
		assertEquals(13, avatar.getPreviousIndex(), "an earlier star's item at half the points");
	}
}
