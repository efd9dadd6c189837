/*
 * Starts the MIDlet in the emulator and drives it by key events to the main menu, then opens one
 * menu tab from there. Tests run in @Order sequence because the second relies on the menu the
 * first reached, polling with waitFor under time limits.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
	@Test
	@Order(1)
	void startsAndReachesTheMainMenu() throws Exception {
		Emulator.startMidlet();
		assertTrue(Emulator.waitFor(() -> GameMidlet.getInstance() != null, 20000), "loaded");
		// the sound question [5]: command 2 is "yes"
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 5, 20000), "sound question");
		// Answers the sound question; the next wait expects a non-zero sound state.
		GameMidlet.getInstance().keyEvent(2, 3);
		assertTrue(Emulator.waitFor(() -> Device.getSoundState() != 0, 5000), "sound on");
		// the splash screens [1, 2] end on a key
		assertTrue(Emulator.waitFor(() -> {
			if(Emulator.state() == 1 || Emulator.state() == 2) {
				GameMidlet.getInstance().keyEvent(53, 0);
			}
			return DCAmnesia.menu != null && DCAmnesia.menu.screenId == 1001;
		}, 30000), "main menu");
	}

	@Test
	@Order(2)
	void theProfileTabWithOnlyTheCatalogLinkOpensItsList() throws Exception {
		// no server, a catalog link, no account yet: the tab's list [68], not the account's screens [41, 76]
		DCAmnesia.hasTableLink = false;
		DCAmnesia.hasLink = true;
		DCAmnesia.progress.setEnabled(true);
		byte[] tabs = (byte[]) Emulator.field(MenuScreen.class, "menuOrder");
		Field index = MenuScreen.class.getDeclaredField("menuIndex");
		index.setAccessible(true);
		// Finds the tab whose id is 3 and selects it by writing menuIndex by reflection; the last
		// match wins.
		for(int i = 0; i < tabs.length; i++) {
			if(tabs[i] == 3) {
				index.setInt(DCAmnesia.menu, i);
			}
		}
		GameMidlet.getInstance().keyEvent(53, 0);
		// The message carries the screen actually reached, to show where the menu went on a
		// timeout.
		assertTrue(Emulator.waitFor(() -> DCAmnesia.menu.screenId == 68, 5000), "screen " + DCAmnesia.menu.screenId);
	}
}
