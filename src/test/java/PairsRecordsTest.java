/*
 * Checks what survives a restart: persist() writes the records, and Pairs.restart() builds a new
 * game whose load steps read them back. Private fields of the new game are read by reflection and
 * compared with values taken from the games played before.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// What the game keeps across a restart of the MIDlet: statistics and best scores (GAME_SETS), a game in progress (GAME_SAVE)
class PairsRecordsTest {
	@Test
	void bestScoresAndStatisticsAreKept() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Board option 1, computer option 0; lapTime is read after the board is cleared but before
		// finish() moves on.
		Pairs.play(0, new int[] { 2, 1, 3, 0 });
		Pairs.clearBoard();
		int time = Pairs.player().lapTime;
		Pairs.finish();
		int best = Pairs.score;
		game.persist();
		// a worse game, quit from the pause menu
		game = Pairs.restart();
		Pairs.play(0, new int[0]);
		// Command 9 pauses the game, and the assert checks the pause overlay before the keys walk
		// to row 7 to quit.
		Pairs.command(9);
		assertTrue(game.overlayActive, "paused");
		while (game.view.cursor != 7) {
			Pairs.press(Pairs.DOWN);
		}
		Pairs.press(Pairs.FIRE);
		assertEquals(9, game.currentScreen(), "quitting shows the results");
		assertEquals(4, Pairs.finish());
		assertEquals(0, Pairs.score);
		game.persist();
		game = Pairs.restart();
		// Index 1 of the best scores and best times still holds the first game's values after a
		// worse game was played.
		assertEquals(best, ((int[]) Pairs.field(game, "bestScores"))[1]);
		assertEquals(time, ((int[]) Pairs.field(game, "bestTimes"))[1]);
		// stats[0] counts both rounds, played and quit; stats[1] counts only the one that was won.
		assertEquals(2, ((int[]) Pairs.field(game, "stats"))[0], "rounds played");
		assertEquals(1, ((int[]) Pairs.field(game, "stats"))[1], "rounds won");
	}

	@Test
	void aGameInProgressIsSavedAndContinued() throws Exception {
		MainMenuScreen game = Pairs.start();
		Pairs.play(2, new int[] { 2, 0 });
		int a = Pairs.pairCard(-1);
		Pairs.turn(a);
		Pairs.turn(Pairs.pairCard(a));
		// A single card of a pair is turned and left up, so the save has to hold a half-finished
		// turn.
		Pairs.turn(Pairs.pairCard(-1));
		// A copy, since the board's own array goes on changing as play continues.
		byte[] cards = Pairs.board().cards.clone();
		Pairs.command(9);
		assertNotNull(game.saveData, "saved when paused");
		// Command 13 returns 1 from the frame that follows it; endGame, onTick and persist then
		// run before the restart so the saved game reaches the records.
		assertEquals(1, Pairs.command(13), "back to the main menu");
		game.endGame();
		game.onTick();
		game.persist();
		game = Pairs.restart();
		assertTrue(game.hasSaveData());
		Pairs.press(Pairs.FIRE);
		// FIRE on the restarted menu continues the saved game; the wait ends once state 4 and the
		// play screen are both reached.
		Pairs.until(() -> Pairs.game.state == 4 && Pairs.game.currentScreen() == 6);
		assertEquals(3, Pairs.player().mode, "continued");
		assertEquals(100, Pairs.player().scores[0]);
		assertArrayEquals(cards, Pairs.board().cards);
		assertTrue(Pairs.player().first >= 0, "the card turned is still up");
		Pairs.clearBoard();
		assertEquals(4, Pairs.finish());
		// Finishing the continued game clears saveData.
		assertEquals(null, game.saveData, "a finished game is no longer saved");
	}
}
