/*
 * Builds small Menu instances by hand, feeds them key codes through handleKey and reads results
 * through update(dt), which returns an int pair {kind, id} once and then null. list() gives a
 * three-row menu whose slot 0 can't take focus, for checking focus, commands and row activation.
 * The other tests cover a choice row, text wrapping, and replacing or removing rows by slot. Every
 * menu here gets setSize after its rows change and before any key.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The rules the screens rest on, through Menu itself. Keys: 56 down, 54 right, 53 fire; type 3 = command.
class MenuTest {
	@BeforeAll
	static void platform() throws Exception {
		// Menu uses lcdui fonts and images, so the emulated platform must be up first.
		Emulator.idle();
	}

	private static Menu list() {
		Menu menu = new Menu();
		// The second argument equals the number of row slots each menu here fills: 3 here, 1 and 2
		// in the later tests.
		menu.setLayout(0, 3, 0);
		menu.addHeader("Title", null, 1);
		// The row the cursor skips, as the cursor assertion below shows.
		menu.addRow(0, 1, "static text", (Image[])null, 0);
		menu.addRow(1, 0, "first", (Image[])null, 501);
		menu.addRow(2, 0, "second", (Image[])null, 502);
		menu.setOption(0, 0);
		menu.setOption(5, 1);
		menu.setSize(176, 200);
		return menu;
	}

	@Test
	void commandsAndRowsBecomeEventsOnce() {
		Menu menu = list();
		assertNull(menu.update(20));
		// Type 3 makes 5 a command id, answered with kind 0 and that id.
		menu.handleKey(5, 3);
		assertArrayEquals(new int[] {0, 5}, menu.update(20));
		assertNull(menu.update(20), "an event is returned once");
		// the focus starts on the first selectable row, not the static one
		assertEquals(1, menu.cursor);
		// Fire on the focused row gives kind 1 with the row's id, 501.
		menu.handleKey(53, 0);
		assertArrayEquals(new int[] {1, 501}, menu.update(20));
		// Down moves the cursor from slot 1 to slot 2.
		menu.handleKey(56, 0);
		assertEquals(2, menu.cursor);
		menu.handleKey(0, 3);
		assertArrayEquals(new int[] {1, 502}, menu.update(20), "command 0 activates the focused row");
		menu.handleKey(1, 3);
		assertArrayEquals(new int[] {1, 502}, menu.update(20), "so does command 1 (OK)");
		// reset puts the cursor back on the first row that takes focus.
		menu.reset();
		assertEquals(1, menu.cursor);
	}

	@Test
	void choiceRowChangesValueAndSetValueIsSilent() {
		Menu menu = new Menu();
		menu.setLayout(0, 1, 0);
		menu.addChoice(0, "Sound", (Image[])null, new String[] {"Off", "On", "Loud"}, null, 102);
		menu.setSize(176, 200);
		// Right on a choice row steps its value from 0 to 1 and reports the row's id 102.
		menu.handleKey(54, 0);
		assertArrayEquals(new int[] {1, 102}, menu.update(20));
		assertEquals(1, menu.getValue(0));
		menu.handleKey(4, 3);
		assertArrayEquals(new int[] {1, 102}, menu.update(20), "command 4 steps the choice");
		// Command 4 took the value to 2; right again passes the third option and wraps to 0.
		menu.handleKey(54, 0);
		assertEquals(0, menu.getValue(0), "stepping past the end wraps");
		// Drains the wrap's event so the null check below sees only what setValue emits.
		menu.update(20);
		menu.setValue(0, 2);
		assertEquals(2, menu.getValue(0));
		assertNull(menu.update(20), "setValue emits nothing");
	}

	@Test
	void wrapsAtTheWidthAndAtBackslashN() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width fits exactly three words, so seven words need at least three lines.
		int width = font.stringWidth("word word word");
		String[] lines = Menu.wrapText("word word word word word word word", font, width);
		assertTrue(lines.length >= 3);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.stringWidth(lines[i]) <= width, lines[i]);
			// No line is empty or starts with the space it was broken at.
			assertTrue(lines[i].length() > 0 && !lines[i].startsWith(" "), lines[i]);
		}
		// The Java escape puts a backslash and n in the string, which wrapText breaks on even when
		// the width is ample.
		assertArrayEquals(new String[] {"Top", "Next line"}, Menu.wrapText("Top\\nNext line", font, 500));
		// null text yields an empty array.
		assertEquals(0, Menu.wrapText(null, font, 100).length);
	}

	@Test
	void addingToAFilledSlotReplacesTheRow() {
		Menu menu = list();
		menu.addRow(1, 0, "replaced", (Image[])null, 601);
		menu.removeRow(2);
		menu.setSize(176, 200);
		assertEquals("replaced", menu.getText(1));
		assertEquals("", menu.getText(2), "removeRow removes the row");
		// With slot 2 gone, down finds no other row and fire activates slot 1, id 601.
		menu.handleKey(56, 0);
		menu.handleKey(53, 0);
		assertArrayEquals(new int[] {1, 601}, menu.update(20), "one row left to focus");
		// rows are ordered by slot, not by the order they were added
		Menu late = new Menu();
		late.setLayout(0, 2, 0);
		late.addRow(1, 0, "new game", (Image[])null, 1);
		late.addRow(0, 0, "continue", (Image[])null, 0);
		late.setSize(176, 200);
		late.handleKey(53, 0);
		assertArrayEquals(new int[] {1, 0}, late.update(20));
	}
}
