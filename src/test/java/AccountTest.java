/*
 * Drives Account directly once Emulator.idle has the MIDlet waiting at the sound question. One
 * test walks accrued points and levels against the star thresholds. The other writes an account to
 * bytes and reads it back into a fresh Account. Both tests set public fields such as level and
 * score straight, so they rely on the getters and write reading those fields each time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The cafe's rules (stars, next-star points, the record "data" part), through Account on the idle MIDlet.
class AccountTest {
	@BeforeAll
	static void start() throws Exception {
		// Starts the MIDlet only once per JVM, so test classes run after another reuse the same
		// running platform.
		Emulator.idle();
	}

	@Test
	void starsAndNextStarPointsFollowTheThresholds() {
		// offline: thresholdsB, 2700 points for star 2
		Account cafe = new Account(0);
		assertEquals(2700, cafe.getCap());
		assertEquals(2700, cafe.getPointsLeft());
		// 2000 of the 2700 needed for star 2 leaves 700.
		cafe.accrue(2000);
		assertEquals(700, cafe.getPointsLeft());
		assertFalse(cafe.canEarnStar());
		// 2900 passes the cap by 200, yet points left stop at 0.
		cafe.accrue(900);
		assertEquals(0, cafe.getPointsLeft(), "never below 0");
		assertTrue(cafe.canEarnStar(), "the star can be won");
		cafe.level = 2;
		// points count from the level's start: 2900 - 2700 = 200 of 4500
		assertEquals(4500 - 200, cafe.getPointsLeft());
		// With 2900 points and 200 shown on the bar, pointsBase is 2700, the start of level 2.
		assertEquals(200, cafe.getPoints() - cafe.pointsBase, "what the profile bar fills");
		assertFalse(cafe.hasAllStars());
		cafe.level = 5;
		assertTrue(cafe.hasAllStars(), "no star after the fifth");
		assertFalse(cafe.canEarnStar());
		// a server cafe uses thresholdsA, except in game mode 1
		Account online = new Account("Cafe", 0);
		assertEquals(28500, online.getCap());
		// gameMode is a static shared with every other test, so the finally puts it back to 0 even
		// when the assertion fails.
		DCAmnesia.gameMode = 1;
		try {
			assertEquals(2700, online.getCap());
		} finally {
			DCAmnesia.gameMode = 0;
		}
	}

	@Test
	void recordRoundTripKeepsCountersFlagAndMembers() throws Exception {
		Account cafe = new Account("Cafe", 0);
		cafe.level = 3;
		cafe.score = 80000;
		cafe.total = 1234;
		cafe.passcode = "4321";
		// Sets the flag that isWelcomeDue(true) reports and then clears on the read side.
		cafe.markWelcome(true);
		Hashtable props = new Hashtable();
		props.put("gen", new Integer(1));
		props.put("cig", new Integer(6));
		props.put("sfg", new Integer(315));
		props.put("sc", new Integer(1));
		props.put("scr", new Integer(50));
		Hashtable trophy = new Hashtable();
		trophy.put("tag", new Integer(20403));
		trophy.put("count", new Integer(2));
		Vector inv = new Vector();
		inv.addElement(trophy);
		// One member in slot 1 holding tag 20403 twice; the cafe then counts two slots.
		cafe.addAvatar(1, "Bob", props, inv);
		assertEquals(2, cafe.slotCount);

		Account read = roundTrip(cafe, new Account("Cafe", 0));
		assertEquals(3, read.level);
		assertEquals(80000, read.score);
		assertEquals(1234, read.total);
		assertEquals("4321", read.passcode);
		assertTrue(read.isWelcomeDue(true), "the welcome flag is kept");
		assertFalse(read.isWelcomeDue(false), "and taken once");
		assertEquals(2, read.slotCount);
		assertEquals("Bob", read.getSlotTitle(1));
		assertEquals(2, read.getSlotData(1).getCount(20403));
		assertEquals(1, read.getSlotData(1).generation);
		assertTrue(read.getSlotData(1).owner == read, "a member belongs to its cafe");

		// an offline cafe's generated members and no join code
		Account offline = new Account(3);
		// The source was built with 3 and the target with 0, so matching slots show the generated
		// members travel in the record.
		read = roundTrip(offline, new Account(0));
		assertEquals(4, read.slotCount);
		assertEquals(null, read.passcode);
		for (int slot = 0; slot < 5; slot++) {
			assertEquals(offline.getSlotData(2).getSlot(slot), read.getSlotData(2).getSlot(slot));
		}
	}

	/**
	 * Writes from into a byte array and reads those bytes into into, returning it for the caller
	 * to compare.
	 */
	private static Account roundTrip(Account from, Account into) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		from.write(new DataOutputStream(bytes));
		into.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return into;
	}
}
