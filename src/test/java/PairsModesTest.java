/*
 * Plays each mode from the mode menu to the end of the game through the Pairs helper, which keeps
 * one static game between tests, reseeds its deal with Random(7) on each start() and zeroes the
 * score and coins it sums from every frame. A test picks a mode row and option values with play(),
 * turns cards by moving the cursor with keys, then calls finish(), which answers the results
 * screens until tick reports a non-zero value. Asserts read the game's player and board through
 * reflection and compare the summed score or coins with what the mode should pay.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Each mode played from the mode menu to the end of the game, and the rules each one rests on
class PairsModesTest {
	@Test
	void soloScoresEveryPairAndABonusForTheMissesLeft() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Row 0 of the mode menu, with option row 2 (board) and row 3 (computer) each moved to
		// value 0 before Start; the next line expects player mode 1.
		Pairs.play(0, new int[] { 2, 0, 3, 0 });
		assertEquals(1, Pairs.player().mode);
		// Read before clearBoard empties the board; clearBoard only ever turns two cards of one
		// pair, so no misses are made and the final score is expected to be exactly 150 per pair.
		int pairs = Pairs.board().pairsLeft();
		Pairs.clearBoard();
		// clearBoard stops as soon as the screen leaves 6 or no pair is left, so checking screen 7
		// here proves the last pair ended the round.
		assertEquals(7, game.currentScreen(), "the round ends when the last pair is found");
		assertEquals(0, Pairs.board().locked);
		assertEquals(4, Pairs.finish(), "the game is over: DCAmnesia takes the score");
		// Pairs.score was zeroed in start() and then summed from takeAccumulated(true) on every
		// frame, so it holds only this game's points.
		assertEquals(pairs * 150, Pairs.score);
		assertEquals(0, game.currentScreen());
	}

	@Test
	void stagesFollowEachOtherUntilTheClockRunsOut() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Row 1 with no option pairs: the options screen is left as it stands and Start is pressed
		// at once.
		Pairs.play(1, new int[0]);
		PlayerState player = Pairs.player();
		assertEquals(2, player.mode);
		Pairs.clearBoard();
		// Both values are taken while the first stage's end is still showing, before any key moves
		// the game on.
		int score = player.getScore();
		int bonus = player.getStageBonus();
		assertTrue(bonus > 0, "time left");
		// FIRE and half-second frames until screen 3 or 4; the asserts below then expect stage 1
		// and the bonus added to the score.
		while (game.currentScreen() != 3 && game.currentScreen() != 4) {
			Pairs.press(Pairs.FIRE);
			Pairs.frame(500);
		}
		assertEquals(1, player.stage, "the next stage");
		assertEquals(score + bonus, player.getScore(), "the time left is counted in");
		Pairs.toPlay();
		// Each pass lets 5 s run and presses LEFT, so the clock advances without a pair being
		// found; the loop ends when play leaves screen 6 or after 100 passes.
		for (int i = 0; i < 100 && game.currentScreen() == 6; ++i) {
			Pairs.frame(5000);
			Pairs.press(Pairs.LEFT);
		}
		assertEquals(1, Pairs.board().locked, "time's up");
		assertEquals(4, Pairs.finish());
		// No pair was turned in the second stage, so the game's final score is still the first
		// stage's score plus its bonus.
		assertEquals(score + bonus, Pairs.score);
	}

	@Test
	void twoPlayersPassTheTurnOnAMiss() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Row 2 with the board option at 0; no computer row is set.
		Pairs.play(2, new int[] { 2, 0 });
		PlayerState player = Pairs.player();
		GameBoard board = Pairs.board();
		assertEquals(3, player.mode);
		// pairCard(-1) finds a card whose partner is elsewhere on the board and pairCard(a)
		// returns that partner.
		int a = Pairs.pairCard(-1);
		int b = Pairs.pairCard(a);
		Pairs.turn(a);
		Pairs.turn(b);
		// Bitwise OR of the two cell values is 0 only when both cells are 0, that is, both cards
		// left.
		assertEquals(0, board.cards[a] | board.cards[b], "a pair leaves the board");
		assertEquals(100, player.scores[0]);
		// other(miss) skips empty cells, special tiles and cards of miss's value, so the second
		// turn is sure to be a miss.
		int miss = Pairs.pairCard(-1);
		Pairs.turn(miss);
		Pairs.turn(Pairs.other(miss));
		assertTrue(player.delay > 0, "a miss is shown");
		assertTrue(board.cards[miss] != 0, "and turned back");
		// While delay is above zero the miss is still on show and player 1 keeps the turn; the
		// FIRE below ends it.
		assertEquals(0, player.subMode, "the turn passes after the miss is shown");
		Pairs.press(Pairs.FIRE);
		assertEquals(1, player.subMode);
		assertEquals(5, game.currentScreen(), "player 2 is called");
		Pairs.toPlay();
		Pairs.clearBoard();
		assertEquals(4, Pairs.finish());
		// 150 points per minute of play, rounded down by integer division: 90000 ms gives 90000 *
		// 150 / 60000 = 225.
		assertEquals(player.elapsedTime * 150 / 60000, Pairs.score);
	}

	@Test
	void theComputerPlaysItsTurnAndTakesThePairsItKnows() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Board option 0 and computer option 4; the assert below expects mode 4, play against the
		// computer.
		Pairs.play(0, new int[] { 2, 0, 3, 4 });
		PlayerState player = Pairs.player();
		GameBoard board = Pairs.board();
		assertEquals(4, player.mode);
		for (int turn = 0; turn < 2; ++turn) {
			// the second miss shows the computer a pair: its first card is the partner of one it has seen
			int first = Pairs.pairCard(-1);
			// On the second pass, picks the partner of a card the computer has already seen and
			// that is still on the board; the last such card in index order wins.
			for (int i = 0; turn > 0 && i < board.cards.length; ++i) {
				if (board.seenAt[i] > 0 && board.cards[i] > 0 && board.cards[i] < GameBoard.BOMB) {
					first = board.partnerOf(i);
				}
			}
			Pairs.turn(first);
			// Turning a card of another value makes a miss, which hands the turn to the computer
			// after FIRE.
			Pairs.turn(Pairs.other(first));
			Pairs.press(Pairs.FIRE);
			assertEquals(1, player.subMode, "the computer's turn");
			int reveals = board.reveals;
			int score = player.scores[1];
			// Snapshots of reveals and of the computer's score let the test wait for exactly the
			// computer's two turned cards, or give up after 500 frames.
			Pairs.until(() -> board.reveals >= reveals + 2);
			if (turn > 0) {
				assertEquals(score + 100, player.scores[1], "a pair it has seen");
			}
			// Waits until the turn is back with the player on the play screen before the next
			// pass.
			Pairs.until(() -> player.subMode == 0 && game.currentScreen() == 6);
		}
		Pairs.toPlay();
		Pairs.clearBoard();
		assertEquals(4, Pairs.finish());
		// One coin per whole second of play: 42500 ms gives 42.
		assertEquals(player.elapsedTime / 1000, Pairs.coins, "a point a second");
	}

	@Test
	void beatingTheExpertOnTheLargestBoardWinsATrophyAndQuittingWinsNothing() throws Exception {
		MainMenuScreen game = Pairs.start();
		// Board option 2 and computer option 4; the second game below checks this gives board size
		// 6.
		Pairs.play(0, new int[] { 2, 2, 3, 4 });
		int a = Pairs.pairCard(-1);
		Pairs.turn(a);
		Pairs.turn(Pairs.pairCard(a));
		assertTrue(Pairs.player().scores[0] > Pairs.player().scores[1], "ahead");
		// Pause, then Quit game
		Pairs.command(9);
		while (game.view.cursor != 7) {
			Pairs.press(Pairs.DOWN);
		}
		Pairs.press(Pairs.FIRE);
		assertEquals(4, Pairs.finish());
		assertEquals(-1, game.getTrophy(), "no trophy");
		// Quitting while ahead still pays nothing and gives no trophy.
		assertEquals(0, Pairs.score, "no win reward");

		// start() keeps the same game object, since Pairs.game is already set, and only resets the
		// deal and the sums.
		Pairs.start();
		Pairs.play(0, new int[] { 2, 2, 3, 4 });
		assertEquals(6, Pairs.board().boardSize);
		Pairs.clearBoard();
		assertEquals(4, Pairs.finish());
		assertEquals(1, game.getTrophy(), "trophy 1");
		// getTrophy hands a won trophy out once; the second call gives -1.
		assertEquals(-1, game.getTrophy(), "read once");
		assertEquals(300, Pairs.score);
		assertEquals(1, game.trophiesWon, "a trophy unlocks the third colour theme");
	}
}
