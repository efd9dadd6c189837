import java.util.Random;

import javax.microedition.lcdui.Image;

// Drives the pairs game the way DCAmnesia does: frames through tick(dt), keys through handleKey(type, key),
// the load steps when the game asks for them; every frame is painted.
final class Pairs {
	/**
	 * The keypad digits 2, 4, 5, 6 and 8 as key codes.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

	static MainMenuScreen game;

	// what DCAmnesia takes from the game after each frame: the score and the seconds against the computer
	static int score, coins;

	// keys sent in this test: a game that no longer answers them ends the test
	private static int keys;

	private static Image screen;

	// the game at its mode menu [screen 0], with a fixed deal
	static MainMenuScreen start() throws InterruptedException {
		Emulator.idle();
		// Reseeded on every start, so each test gets the same deal.
		GameScreen.random = new Random(7);
		// Built once and reused by every test. start returns the same instance each time.
		if (game == null) {
			// the main menu's sprites, loaded after the sound question
			if (MenuScreen.spriteCache == null) {
				MenuScreen.spriteCache = new Sprite[214];
			}
			screen = Image.createImage(Device.getWidth(), Device.getHeight());
			game = (MainMenuScreen) GameScreen.getInstance();
			GameScreen.loadSprites();
			load();
			game.buildLayout();
		}
		frame(20);
		// Counters begin at zero for each test. The frames above do not count.
		score = coins = keys = 0;
		return game;
	}

	// the MIDlet started again: a new game reads the record stores
	static MainMenuScreen restart() {
		game = new MainMenuScreen();
		load();
		game.buildLayout();
		frame(20);
		score = coins = 0;
		return game;
	}

	static void load() {
		for (int i = 0, n = game.getLoadSteps(); i < n; ++i) {
			game.loadStep(i);
		}
	}

	static int frame(int dt) {
		int result = game.tick(dt);
		score += game.takeAccumulated(true);
		coins += game.takeAccumulated(false);
		// A result of 2 asks for the load steps to run again.
		if (result == 2) {
			load();
		}
		game.paint(screen.getGraphics());
		return result;
	}

	static int press(int key) {
		return send(0, key);
	}

	static int command(int id) {
		return send(3, id);
	}

	// a key is taken 200 ms after a screen opens, and runs with the next frame
	private static int send(int type, int key) {
		if (++keys > 3000) {
			throw new IllegalStateException("the game does not answer its keys");
		}
		frame(0);
		// If the screen opened less than 200 ms ago, one frame makes up the rest: elapsed 50 gives
		// frame(150).
		if (game.elapsed < 200) {
			frame(200 - game.elapsed);
		}
		game.handleKey(type, key);
		return frame(20);
	}

	// from the mode menu: row 0..2 of One player / Stages / Two players; options: pairs of a row id of the options
	// screen (2 board, 3 computer) and the value to choose there; then Start
	static void play(int row, int[] options) {
		for (int i = 0; i < row; ++i) {
			press(DOWN);
		}
		press(FIRE);
		for (int i = 0; i < options.length; i += 2) {
			Menu menu = game.menus[2];
			while (menu.cursor != options[i]) {
				press(DOWN);
			}
			while (menu.getValue(options[i]) != options[i + 1]) {
				press(RIGHT);
			}
		}
		// Row 0 is Start, so the cursor is brought back there before FIRE.
		while (game.menus[2].cursor > 0) {
			press(UP);
		}
		press(FIRE);
		toPlay();
	}

	// past the intro, hints and turn screens to play [6]
	static void toPlay() {
		for (int i = 0; i < 100 && game.currentScreen() != 6; ++i) {
			int screen = game.currentScreen();
			if (screen == 17 || screen == 5) {
				press(FIRE);
			} else {
				frame(100);
			}
		}
	}

	static PlayerState player() {
		return (PlayerState) field(game, "player");
	}

	static GameBoard board() {
		return (GameBoard) field(game, "board");
	}

	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = MainMenuScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// moves the cursor to the card with the keys and turns it
	static void turn(int card) {
		GameBoard board = board();
		PlayerState player = player();
		// Only RIGHT and DOWN are pressed, so a column to the left or a row above is reached by
		// wrapping.
		while (player.cursor % board.cols != card % board.cols) {
			press(RIGHT);
		}
		while (player.cursor / board.cols != card / board.cols) {
			press(DOWN);
		}
		press(FIRE);
	}

	// a card of a pair still on the board, its partner, or -1
	static int pairCard(int partnerOf) {
		byte[] cards = board().cards;
		for (int i = 0; i < cards.length; ++i) {
			// With no card given, any card that has a partner. Otherwise a different card with the
			// same value.
			if (cards[i] > 0 && cards[i] < GameBoard.BOMB
					&& (partnerOf < 0 ? i != board().partnerOf(i) : i != partnerOf && cards[i] == cards[partnerOf])) {
				return i;
			}
		}
		return -1;
	}

	// a card that is no partner of the given one, nor a special tile
	static int other(int card) {
		byte[] cards = board().cards;
		int i = 0;
		while (cards[i] == 0 || cards[i] >= GameBoard.BOMB || cards[i] == cards[card]) {
			++i;
		}
		return i;
	}

	// frames until the condition holds, hints closed on the way
	static void until(Emulator.Condition condition) {
		// At most 500 frames of 100 ms, which is 50 s of game time.
		for (int i = 0; i < 500 && !condition.holds(); ++i) {
			if (game.currentScreen() == 17) {
				press(FIRE);
			}
			frame(100);
		}
	}

	// the player on turn finds every pair
	static void clearBoard() {
		for (int a; game.currentScreen() == 6 && (a = pairCard(-1)) >= 0; ) {
			turn(a);
			turn(pairCard(a));
		}
	}

	// from the round's end through its results to the end of the game: the value handleKey returns then
	static int finish() {
		for (int i = 0; i < 100; ++i) {
			int screen = game.currentScreen();
			if (screen >= 7 && screen <= 9) {
				// Result screens 7..9 get FIRE directly, without send's wait.
				game.handleKey(0, FIRE);
			}
			int result = frame(500);
			if (result != 0) {
				return result;
			}
		}
		// 0 means the game did not end within 100 frames of 500 ms.
		return 0;
	}
}
