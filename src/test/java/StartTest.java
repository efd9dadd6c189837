import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startsAndReachesTheMainMenu() throws Exception {
		Emulator.startMidlet();
		assertTrue(Emulator.waitFor(() -> GameMidlet.getInstance() != null, 20000), "loaded");
		// the sound question [5]: command 2 is "yes"
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 5, 20000), "sound question");
		GameMidlet.getInstance().keyEvent(2, 3);
		assertTrue(Emulator.waitFor(() -> Device.getSoundState() != 0, 5000), "sound on");
		// the splash screens end on a key
		assertTrue(Emulator.waitFor(() -> {
			GameMidlet.getInstance().keyEvent(53, 0);
			return DCAmnesia.menu != null && DCAmnesia.menu.screenId == 1001;
		}, 30000), "main menu");
	}
}
