import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The platform rules the game rests on, through Device on the started MIDlet (waiting at the sound question).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTest {
	@BeforeAll
	static void start() throws Exception {
		Emulator.idle();
	}

	@Test
	void formatTextFillsPlaceholdersInOrder() {
		assertEquals("a: b", Device.formatText("%s: %s", new String[] {"a", "b"}));
		// one argument fills the first placeholder and leaves the rest; extra arguments are ignored
		assertEquals("Stage 3\\nTime: %s", Device.formatText("Stage %s\\nTime: %s", new String[] {"3"}));
		assertEquals("x 1", Device.formatText("x %s", new String[] {"1", "2"}));
		// a null argument (a name not yet known) is left empty
		assertEquals("PIN: ", Device.formatText("PIN: %s", new String[] {null}));
		// An id far beyond any text.
		assertEquals("", Device.getText(1 << 20), "unknown text id");
	}

	@Test
	void keysMapToTheDigitsTheGameTests() {
		for(int digit = '0'; digit <= '9'; ++digit) {
			assertEquals(digit, Device.getKeyCode(digit));
		}
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
		int[] digits = {'2', '8', '4', '6', '5'};
		for(int i = 0; i < actions.length; ++i) {
			// The canvas gives the emulator's code for the action, and Device maps that code to
			// the digit.
			assertEquals(digits[i], Device.getKeyCode(Device.canvas.getKeyCode(actions[i])));
		}
		// command ids arrive with type 3 too and pass unchanged
		for(int id = 0; id <= 102; ++id) {
			assertEquals(id, Device.getKeyCode(id));
		}
		// the name entry [90] commits on FIRE, while the digit 5 types text
		assertNotNull(Device.getKeyLabel('5', 1));
		assertNull(Device.getKeyLabel(Device.canvas.getKeyCode(Canvas.FIRE), 1));
	}

	@Test
	void commandsAnswerTheKindTheyWereRegisteredWith() {
		// DCAmnesia.loadMenuItems: 0 Select (0), 3 Edit (1), 5 Back (2), 6 Exit (3)
		assertEquals(0, Device.getSoftKey(0));
		assertEquals(1, Device.getSoftKey(3));
		assertEquals(2, Device.getSoftKey(5));
		assertEquals(3, Device.getSoftKey(6));
		// 27 is shown by MainMenuScreen but never registered
		assertEquals(-1, Device.getSoftKey(27));
		// Must not throw for an id with no command.
		Device.setKeyHint(27, 0);
		// a command with an empty text is labelled by its kind
		Device.addMenuItem(500, 162, null, 3);
		assertEquals(3, Device.getSoftKey(500));
		assertEquals("Exit", ((Command)Device.commands.get(new Integer(500))).getLabel());
	}

	@Test
	void recordStoresRoundTripAndDelete() {
		String name = "DEVICE_TEST";
		// The store is deleted at the end, so a rerun starts with it absent again.
		assertNull(Device.loadRecord(name), "absent");
		Device.storeRecord(name, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, Device.loadRecord(name));
		Device.storeRecord(name, new byte[] {4});
		assertArrayEquals(new byte[] {4}, Device.loadRecord(name), "rewritten");
		Device.storeRecord(name, null);
		assertNull(Device.loadRecord(name), "deleted");
		// Deleting a store that is already gone must not throw.
		Device.storeRecord(name, null);
		assertNull(Device.loadRecord(name), "deleting an absent store");
	}

	// Last: it leaves the sound question. A soft-key press reaches the game as its command id.
	@Test
	@Order(Integer.MAX_VALUE)
	void aSoftKeyAnswersTheSoundQuestion() throws Exception {
		// Tests without @Order get JUnit's default order, which is below Integer.MAX_VALUE, so
		// this one runs last.
		assertEquals(0, Device.getSoundState());
		Device.canvas.commandAction((Command)Device.commands.get(new Integer(2)), Device.canvas);
		// The MIDlet's own thread handles the command, hence the wait.
		assertTrue(Emulator.waitFor(() -> Emulator.state() != 5, 5000), "left the question");
		assertTrue(Device.getSoundState() != 0, "sound on");
	}
}
