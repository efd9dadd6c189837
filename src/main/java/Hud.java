import javax.microedition.lcdui.Graphics;

// Draws the parts of the game screens; MainMenuScreen calls it through the class, so its state is static
public final class Hud {
	// board background and card back of each colour theme
	private static final int[] THEME_BACKGROUNDS = { 0x5A3A1E, 0x1F4E79, 0x4A3C00 };

	private static final int[] THEME_CARDS = { 0xC08040, 0x4F94CD, 0xE0B030 };

	private static final int BAR_COLOR = 0x202020;

	private static final int[] PLAYER_COLORS = { 0xB3C9D5, 0xDE7272 };

	private static final int CURSOR_COLOR = 0xFFFF00;

	private static final int MISS_COLOR = 0xFF3030;

	private static final int BANNER_COLOR = 0xF0E6C8;

	private static final int FLASH_TIME = 600;

	private static final int DEAL_TIME = 900;

	// banner times of ScreenEffects.drawCenteredText: the letters start to fall, and are gone
	private static final int BANNER_FALL = 1800;

	private static final int BANNER_END = 2200;

	// MainMenuScreen.texts ids
	private static final int TEXT_SCORE = 2;

	private static final int TEXT_PAIRS = 5;

	private static final int TEXT_HURRY = 12;

	private static final int TEXT_TIME_FORMAT = 38;

	private static final int TEXT_BEST = 46;

	private static final int TEXT_TIME = 47;

	private static final int TEXT_BEST_TIME = 48;

	private static final int TEXT_COMPUTER_KEY = 50;

	private static final int TEXT_TURN_TIME = 51;

	private static final int TEXT_PLAYER = 22;

	// title shown while a round is dealt, by mode
	private static final int[] ROUND_TITLES = { 0, 52, 49, 54, 55 };

	// y of the options menu under the preview on screen 2
	public static int anchorY;

	// ms left of the flash of the last pair found
	public static int flashTimer;

	private static PlayerState player;

	private static GameBoard board;

	private static int theme;

	private static boolean paused;

	private static int now;

	private static int flashStart;

	private static int cursorStart;

	private static String[] message;

	private static int messageFont;

	private static int messageTime;

	// ms the banner waits before its letters fall; -1 until clearMessage
	private static int messageHold;

	private static String turnText = "";

	private static int barHeight;

	private static int cell;

	private static int left;

	private static int top;

	public static final void init() {
		ScreenEffects.setSizes(BaseScreen.NO_IMAGE_SLOT, 4, 6);
	}

	public static final void bind(PlayerState playerState, GameBoard gameBoard) {
		Hud.player = playerState;
		Hud.board = gameBoard;
		Hud.message = null;
		Hud.flashTimer = 0;
		Hud.paused = false;
	}

	public static final void refresh() {
		// Font 1 plus 2 px above and below, matching the text drawn at y 2.
		Hud.barHeight = Painter.fontHeight(1) + 4;
	}

	public static final void pause() {
		Hud.paused = true;
	}

	public static final void resume() {
		Hud.paused = false;
	}

	// a banner over the board; hold is the ms it waits before it falls away, -1 until clearMessage
	public static final void showMessage(String text, int font, int hold) {
		// 8 px margin on each side.
		Hud.message = Painter.wrapText(text, Device.getWidth() - 16, font);
		Hud.messageFont = font;
		Hud.messageTime = 0;
		Hud.messageHold = hold;
	}

	public static final void clearMessage() {
		// A hold of 0 lets the banner go past BANNER_FALL on the next update.
		Hud.messageHold = 0;
	}

	// the turn text of the header in games against the computer
	public static final void showText(String text) {
		Hud.turnText = text;
	}

	// a key was pressed: the cursor shows at once
	public static final void highlight() {
		Hud.cursorStart = Hud.now;
	}

	public static final void flash(int time) {
		Hud.flashStart = time;
		Hud.flashTimer = FLASH_TIME;
	}

	public static final void updateAnim(int time, int dt) {
		Hud.now = time;
		// now still advances while paused, so the cursor blink keeps time, but the flash and
		// banner are frozen.
		if (Hud.paused) {
			return;
		}
		Hud.flashTimer = Math.max(0, Hud.flashTimer - dt);
		if (Hud.message != null) {
			int next = Hud.messageTime + dt;
			// Banner timeline: time runs up to BANNER_FALL (1800 ms) and stays there while the
			// hold is not 0. A positive hold counts down, and -1 waits for clearMessage. After
			// that the letters fall for 400 ms until BANNER_END, and the message is dropped.
			if (next > BANNER_FALL && Hud.messageHold != 0) {
				next = BANNER_FALL;
				if (Hud.messageHold > 0) {
					Hud.messageHold = Math.max(0, Hud.messageHold - dt);
				}
			}
			Hud.messageTime = next;
			if (next >= BANNER_END) {
				Hud.message = null;
			}
		}
	}

	// screen 2: a preview of the board and, but for two players, of the level (stage tier or computer strength)
	public static final void paintMenu(Painter painter, Menu menu, int themeIndex, int mode, int level) {
		Graphics g = painter.graphics;
		Hud.theme = themeIndex;
		int[] size = MainMenuScreen.levelData[Hud.player.boardOption()];
		int unit = 6;
		// 6 px per card, plus one unit of space above the menu. For example, a 6x5 board is 36x30
		// px, and anchorY comes 36 px below y.
		int height = size[1] * unit + unit;
		int y = Math.max(4, (Device.getHeight() - height - menu.height) / 2);
		int x = (Device.getWidth() - size[0] * unit) / 2;
		g.setColor(THEME_BACKGROUNDS[themeIndex]);
		g.fillRect(x - 3, y - 3, size[0] * unit + 6, size[1] * unit + 6);
		g.setColor(THEME_CARDS[themeIndex]);
		for (int i = 0; i < size[0] * size[1]; ++i) {
			g.fillRect(x + i % size[0] * unit, y + i / size[0] * unit, unit - 1, unit - 1);
		}
		// Four level bars stacked from the bottom, lit for i < level. Two-player mode (3) shows
		// none.
		for (int i = 0; mode != 3 && i < 4; ++i) {
			g.setColor((i < level) ? CURSOR_COLOR : BAR_COLOR);
			g.fillRect(x + size[0] * unit + 8, y + (3 - i) * (size[1] * unit / 4), 5, 4);
		}
		Hud.anchorY = y + height;
	}

	// background, header and bottom bars
	public static final void paintBase(Painter painter) {
		Graphics g = painter.graphics;
		int width = Device.getWidth();
		int height = Device.getHeight();
		g.setColor(THEME_BACKGROUNDS[Hud.theme]);
		g.fillRect(0, 0, width, height);
		g.setColor(BAR_COLOR);
		g.fillRect(0, 0, width, Hud.barHeight);
		g.fillRect(0, height - Hud.barHeight, width, Hud.barHeight);
		int area = height - 2 * Hud.barHeight;
		// This is the largest square cell that fits both ways. For example, on 176x208 with 16 px
		// bars and a 4x5 board, min(44, 35) = 35, so left = (176 - 140) / 2 = 18.
		Hud.cell = Math.min(width / Hud.board.cols, area / Hud.board.rows);
		Hud.left = (width - Hud.cell * Hud.board.cols) / 2;
		Hud.top = Hud.barHeight + (area - Hud.cell * Hud.board.rows) / 2;
	}

	// screen 4: the cards are dealt under the round's title
	public static final void paintHud(Painter painter, int time) {
		// Cards appear at an even rate over 900 ms: 20 cards at 450 ms shows 10. The min stops the
		// count at the full board after that.
		int dealt = Math.min(Hud.board.cards.length, Hud.board.cards.length * time / DEAL_TIME);
		for (int i = 0; i < dealt; ++i) {
			Hud.paintBack(painter.graphics, i);
		}
		// ROUND_TITLES is indexed by mode.
		String title = Device.formatText(MainMenuScreen.texts[ROUND_TITLES[Hud.player.mode]],
				new String[] { Integer.toString(Hud.player.stage + 1) });
		ScreenEffects.drawCenteredText(painter, new String[] { title }, 1, time);
	}

	// the cards; frozen shows the missed pair in red
	public static final void paintStatus(Painter painter, boolean frozen) {
		Graphics g = painter.graphics;
		// On during even 100 ms slots, so the 600 ms flash blinks three times.
		boolean flashOn = Hud.flashTimer > 0 && (Hud.now - Hud.flashStart) / 100 % 2 == 0;
		for (int i = 0; i < Hud.board.cards.length; ++i) {
			if (Hud.board.cards[i] == 0) {
				// An empty cell is drawn only as the flash of the pair just found.
				if (flashOn && (i == Hud.player.pairA || i == Hud.player.pairB)) {
					g.setColor(0xFFFFFF);
					g.fillRect(Hud.cellX(i) + 1, Hud.cellY(i) + 1, Hud.cell - 2, Hud.cell - 2);
				}
			} else if (i == Hud.player.first || i == Hud.player.second) {
				int x = Hud.cellX(i);
				int y = Hud.cellY(i);
				int value = Hud.board.cards[i];
				g.setColor(frozen ? MISS_COLOR : 0xFFFFFF);
				g.fillRect(x + 1, y + 1, Hud.cell - 2, Hud.cell - 2);
				g.setColor(0xFFFFFF);
				g.fillRect(x + 3, y + 3, Hud.cell - 6, Hud.cell - 6);
				// Value 1 shows 'A' and 18 shows 'R'; specials continue the alphabet. & 0x7F7F7F
				// keeps every channel at 0x7F or below, so the letter stays dark on the white
				// face.
				Hud.text(g, String.valueOf((char) ('A' + value - 1)), x + Hud.cell / 2,
						y + (Hud.cell - Painter.fontHeight(1)) / 2, 1,
						GameScreen.paletteColors[value % GameScreen.paletteColors.length]
								& 0x7F7F7F, Graphics.TOP | Graphics.HCENTER);
			} else {
				Hud.paintBack(g, i);
			}
		}
	}

	// header of solo and stages: the score, and the time in solo
	public static final void paintAlt(Painter painter) {
		Graphics g = painter.graphics;
		Hud.text(g, Device.formatText(MainMenuScreen.texts[TEXT_SCORE],
				new String[] { Integer.toString(Hud.player.scores[0]) }), 2, 2, 0, 0xFFFFFF, Graphics.TOP
				| Graphics.LEFT);
		if (Hud.player.mode == 1) {
			Hud.text(g, Hud.time(Hud.player.clock), Device.getWidth() - 2, 2, 0, 0xFFFFFF, Graphics.TOP
					| Graphics.RIGHT);
		}
	}

	// header of two-player and computer games: both scores and who is on turn
	public static final void paintNormal(Painter painter) {
		Graphics g = painter.graphics;
		Hud.text(g, Integer.toString(Hud.player.scores[0]), 2, 2, 1, PLAYER_COLORS[0], Graphics.TOP
				| Graphics.LEFT);
		Hud.text(g, Integer.toString(Hud.player.scores[1]), Device.getWidth() - 2, 2, 1, PLAYER_COLORS[1],
				Graphics.TOP | Graphics.RIGHT);
		String turn = (Hud.player.mode == 3) ? MainMenuScreen.texts[TEXT_PLAYER + Hud.player.subMode]
				: Hud.turnText;
		Hud.text(g, turn, Device.getWidth() / 2, 2, 0, PLAYER_COLORS[Hud.player.subMode], Graphics.TOP
				| Graphics.HCENTER);
	}

	// stages: the time left, lit by highlight and shaken after a bomb
	public static final void paintCounter(Painter painter, int ms, boolean highlight) {
		// Alternates -2 and +2 px every 40 ms.
		int shake = (Hud.player.shakeTime > 0) ? Hud.now / 40 % 2 * 4 - 2 : 0;
		Hud.text(painter.graphics, Hud.time(ms), Device.getWidth() - 2 + shake, 2, 1,
				highlight ? MISS_COLOR : 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
	}

	// the computer's cursor
	public static final void paintTop(Painter painter) {
		Hud.paintCursor(painter.graphics, PLAYER_COLORS[1]);
	}

	// the player's cursor, blinking while no key is pressed
	public static final void paintMiddle(Painter painter) {
		// On and off every 400 ms; highlight restarts the phase so the cursor shows at once.
		if ((Hud.now - Hud.cursorStart) / 400 % 2 == 0) {
			Hud.paintCursor(painter.graphics, CURSOR_COLOR);
		}
	}

	// bottom bar: pairs left and the time of the turn, or the key that hurries the computer
	public static final void paintBottom(Painter painter) {
		Graphics g = painter.graphics;
		int y = Device.getHeight() - Hud.barHeight + 2;
		boolean computer = Hud.player.mode == 4 && Hud.player.subMode == 1;
		String status = computer ? MainMenuScreen.texts[TEXT_COMPUTER_KEY]
				: Device.formatText(MainMenuScreen.texts[TEXT_PAIRS],
						new String[] { Integer.toString(Hud.board.pairsLeft()) });
		Hud.text(g, status, 2, y, 0, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
		if (Hud.player.mode >= 3 && !computer) {
			Hud.text(g, Device.formatText(MainMenuScreen.texts[TEXT_TURN_TIME],
					new String[] { Hud.time(Hud.player.clock - Hud.board.turnStart) }), Device.getWidth() - 2, y,
					0, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// the hurry warning with the seconds left
	public static final void paintCenter(Painter painter) {
		String text = Device.formatText(MainMenuScreen.texts[TEXT_HURRY],
				new String[] { Integer.toString((PlayerState.IDLE_LIMIT - Hud.player.idleTime) / 1000 + 1) });
		int width = Painter.stringWidth(text, 1) + 8;
		int height = Painter.fontHeight(1) + 6;
		int x = (Device.getWidth() - width) / 2;
		int y = (Device.getHeight() - height) / 2;
		Graphics g = painter.graphics;
		g.setColor(MISS_COLOR);
		g.fillRect(x, y, width, height);
		Hud.text(g, text, Device.getWidth() / 2, y + 3, 1, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
	}

	// the marks of the pair shown by the eye
	public static final void paintMarks(Painter painter) {
		Graphics g = painter.graphics;
		int size = Math.max(4, Hud.cell / 4);
		for (int i = 0; i < 2; ++i) {
			// Both marks are drawn with no check; call this only while markA and markB are cells.
			int card = (i == 0) ? Hud.board.markA : Hud.board.markB;
			g.setColor(0xFFFFFF);
			g.fillArc(Hud.cellX(card) + Hud.cell - size - 3, Hud.cellY(card) + 3, size, size, 0, 360);
		}
	}

	// the banner, on a light band so that both fonts show
	public static final void paintOverlay(Painter painter) {
		if (Hud.message != null) {
			int height = Hud.message.length * Painter.fontHeight(Hud.messageFont) + 4;
			painter.graphics.setColor(BANNER_COLOR);
			painter.graphics.fillRect(0, (Device.getHeight() - height) / 2, Device.getWidth(), height);
			ScreenEffects.drawCenteredText(painter, Hud.message, Hud.messageFont, Hud.messageTime);
		}
	}

	// a result panel with both scores
	public static final void paintStat(Painter painter, String title, String label, int[] scores, int color) {
		Hud.paintPanel(painter, title, color, new String[] { Device.formatText(label, new String[] {
				Integer.toString(scores[0]), Integer.toString(scores[1]) }) });
	}

	public static final void paintNamed(Painter painter, String title, String line, int score, int color) {
		Hud.paintPanel(painter, title, color, new String[] { line, Hud.scoreLine(TEXT_SCORE, score) });
	}

	// the results of solo and stages; times of 0 are left out
	public static final void paintScores(Painter painter, String title, String line, int score, int time,
			int bestScore, int bestTime) {
		// Null lines are skipped by paintPanel.
		Hud.paintPanel(painter, title, 0, new String[] {
				line,
				Hud.scoreLine(TEXT_SCORE, score),
				(time > 0) ? Device.formatText(MainMenuScreen.texts[TEXT_TIME], new String[] { Hud.time(time) })
						: null,
				Hud.scoreLine(TEXT_BEST, bestScore),
				(bestTime > 0) ? Device.formatText(MainMenuScreen.texts[TEXT_BEST_TIME],
						new String[] { Hud.time(bestTime) }) : null });
	}

	private static void paintPanel(Painter painter, String title, int color, String[] lines) {
		// Only the non-null lines count toward the panel height.
		int count = 0;
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i] != null) {
				++count;
			}
		}
		int lineHeight = Painter.fontHeight(0);
		int width = Device.getWidth() * 4 / 5;
		int height = Painter.fontHeight(1) + count * lineHeight + 12;
		int x = (Device.getWidth() - width) / 2;
		int y = (Device.getHeight() - height) / 2;
		painter.drawPanel(x, y, width, height);
		Graphics g = painter.graphics;
		// Drawing in black 1 px down-right first gives the title a shadow.
		Hud.text(g, title, Device.getWidth() / 2 + 1, y + 5, 1, 0, Graphics.TOP | Graphics.HCENTER);
		Hud.text(g, title, Device.getWidth() / 2, y + 4, 1, color, Graphics.TOP | Graphics.HCENTER);
		y += Painter.fontHeight(1) + 8;
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i] != null) {
				Hud.text(g, lines[i], Device.getWidth() / 2, y, 0, 0, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
		}
	}

	private static void paintBack(Graphics g, int card) {
		g.setColor(THEME_CARDS[Hud.theme]);
		g.fillRect(Hud.cellX(card) + 1, Hud.cellY(card) + 1, Hud.cell - 2, Hud.cell - 2);
		g.setColor(0);
		g.drawRect(Hud.cellX(card) + 1, Hud.cellY(card) + 1, Hud.cell - 3, Hud.cell - 3);
	}

	private static void paintCursor(Graphics g, int color) {
		int card = Hud.player.cursor;
		g.setColor(color);
		// Two nested rectangles make a 2 px frame.
		g.drawRect(Hud.cellX(card), Hud.cellY(card), Hud.cell - 1, Hud.cell - 1);
		g.drawRect(Hud.cellX(card) + 1, Hud.cellY(card) + 1, Hud.cell - 3, Hud.cell - 3);
	}

	private static int cellX(int card) {
		// Cards are stored row by row, cols per row.
		return Hud.left + card % Hud.board.cols * Hud.cell;
	}

	private static int cellY(int card) {
		return Hud.top + card / Hud.board.cols * Hud.cell;
	}

	private static String time(int ms) {
		return new String(FixedMath.formatTime(MainMenuScreen.texts[TEXT_TIME_FORMAT], null, ms));
	}

	private static String scoreLine(int text, int score) {
		return Device.formatText(MainMenuScreen.texts[text], new String[] { Integer.toString(score) });
	}

	private static void text(Graphics g, String s, int x, int y, int font, int color, int anchor) {
		g.setFont(Painter.fonts[font]);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
