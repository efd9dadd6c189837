import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The game's screen stack: screens below menuScreens run in the menu phase (GameScreen state II),
// the others in the game phase (state IV). Crossing between the phases goes through GameScreen's
// pending actions, and the new screen is entered once the other phase runs.
public abstract class BaseScreen extends GameScreen {
	// loadData block that holds "cols rows" lines instead of texts
	private static final int BOARD_SIZES = 2;

	// image slot i < NO_IMAGE_SLOT shows art id FIRST_IMAGE + i; slot NO_IMAGE_SLOT never has an image
	// (Painter fills instead), the theme slots after it are loaded by MainMenuScreen
	private static final int FIRST_IMAGE = 65546;

	static final int NO_IMAGE_SLOT = 35;

	/**
	 * Base resource id: loadData(block) reads resource dataResource + block.
	 */
	private static int dataResource;

	public Menu[] menus;

	// ms since the current screen was entered
	protected int elapsed;

	// the value of elapsed at the last key event
	public int lastKeyTime;

	// trophies won; one or more unlocks the third colour theme
	public int trophiesWon;

	public int level;

	public boolean resumed;

	// depth of the screen stack
	public int activeCount;

	/**
	 * Screen ids below this run in the menu phase; the rest run in the game phase.
	 */
	private final int menuScreens;

	/**
	 * activeCount is the depth; stack[activeCount - 1] is the current screen.
	 */
	private final int[] stack;

	private final Painter painter = new Painter(null, 0, 0);

	// the top screen is entered once the other phase has started
	private boolean entering;

	/**
	 * -1 means no trophy is waiting for getTrophy().
	 */
	private int trophy = -1;

	// key events arrive on the platform's event thread: the next frame runs them on the game's thread
	private final Vector keys = new Vector();

	public BaseScreen(int menuScreens, int gameScreens, int imageCount, int[] dataIds, int[] textIds) {
		this.menuScreens = menuScreens;
		this.menus = new Menu[menuScreens + gameScreens];
		this.stack = new int[menuScreens + gameScreens];
		BaseScreen.dataResource = textIds[0];
		Painter.initResources(imageCount);
		Painter.imageIds = new int[imageCount];
		for (int i = 0; i < imageCount; ++i) {
			// Slot 0 gets art 65546 and slot 34 gets 65580; slots from NO_IMAGE_SLOT on get -1.
			Painter.imageIds[i] = (i < NO_IMAGE_SLOT) ? FIRST_IMAGE + i : -1;
			Painter.ensureImage(i);
		}
	}

	// block 0 hints, 1 help pages, 2 board sizes (int[][]), 3 game texts: UTF-8 lines of resource dataResource + block
	public static Object loadData(int block) {
		Vector lines = new Vector();
		try {
			String all = new String(Device.readBytes(BaseScreen.dataResource + block), "UTF-8");
			// The loop stops at length, so a trailing newline adds no empty last line. "a\nb\n"
			// gives {"a", "b"}.
			for (int from = 0, end; from < all.length(); from = end + 1) {
				if ((end = all.indexOf('\n', from)) < 0) {
					end = all.length();
				}
				String line = all.substring(from, end);
				// Drops the '\r' of CRLF line ends.
				lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
			}
		} catch (IOException ex) {
		}
		if (block == BOARD_SIZES) {
			int[][] sizes = new int[lines.size()][];
			for (int i = 0; i < sizes.length; ++i) {
				String line = (String) lines.elementAt(i);
				// Each line is split at its first space: "8 10" gives {8, 10}, and trim drops
				// trailing blanks.
				int space = line.indexOf(' ');
				sizes[i] = new int[] { Integer.parseInt(line.substring(0, space)),
						Integer.parseInt(line.substring(space + 1).trim()) };
			}
			return sizes;
		}
		String[] texts = new String[lines.size()];
		lines.copyInto(texts);
		return texts;
	}

	public final int currentScreen() {
		// An empty stack reports screen 0.
		return (this.activeCount > 0) ? this.stack[this.activeCount - 1] : 0;
	}

	public final void gotoScreen(int screen) {
		int from = this.currentScreen();
		this.stack[this.activeCount++] = screen;
		this.onStateChange(from, screen);
	}

	public final void gotoState(int screen) {
		int from = this.currentScreen();
		// Replaces the top entry without changing the depth.
		this.stack[this.activeCount - 1] = screen;
		this.onStateChange(from, screen);
	}

	// back to the screen below; at the root the game quits to the platform menu
	public final void goBack() {
		if (this.activeCount <= 1) {
			this.setPendingOk();
			return;
		}
		int from = this.currentScreen();
		--this.activeCount;
		// A pop that crosses phases is deferred like any other crossing; otherwise the screen
		// below is rebuilt at once with goBack set.
		if ((from < this.menuScreens) != (this.currentScreen() < this.menuScreens)) {
			this.onStateChange(from, this.currentScreen());
			return;
		}
		this.elapsed = 0;
		this.rebuildPanels(this.currentScreen(), true);
	}

	public final void exitTo(int screen) {
		int from = this.currentScreen();
		// Clears the stack down to the single given screen.
		this.activeCount = 1;
		this.stack[0] = screen;
		this.onStateChange(from, screen);
	}

	public final void onStateChange(int from, int to) {
		this.elapsed = 0;
		// Crossing phases only marks the entry; frame() rebuilds the panels once the other phase
		// runs.
		if ((from < this.menuScreens) != (to < this.menuScreens)) {
			this.entering = true;
			this.setPendingCancel();
			return;
		}
		this.rebuildPanels(to, false);
	}

	public final void saveBase(DataOutputStream out) throws IOException {
		out.writeInt(this.activeCount);
		for (int i = 0; i < this.activeCount; ++i) {
			out.writeInt(this.stack[i]);
		}
	}

	// always reads the stack; applies it only when restoreAll
	public final void loadBase(DataInputStream in, boolean restoreAll) throws IOException {
		// Every entry is read even when it is not applied, so the stream stays aligned for the
		// data that follows.
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			int screen = in.readInt();
			if (restoreAll) {
				this.stack[i] = screen;
			}
		}
		if (restoreAll) {
			this.activeCount = count;
		}
	}

	public final void awardTrophy(int id) {
		this.trophy = id;
		++this.trophiesWon;
	}

	// the game screen is left for the platform menu: the next visit starts at the mode menu
	public void onPause() {
		// An empty stack makes the next frame push screen 0.
		this.activeCount = 0;
		this.entering = false;
		this.keys.removeAllElements();
	}

	private int frame(int dt) {
		if (this.activeCount == 0) {
			this.gotoScreen(0);
		} else if (this.entering) {
			this.entering = false;
			// Keys queued before the new screen was entered are dropped.
			this.keys.removeAllElements();
			this.elapsed = 0;
			this.rebuildPanels(this.currentScreen(), false);
		}
		// If a key crosses phases, the keys after it stay queued and are dropped on entry.
		while (!this.entering && !this.keys.isEmpty()) {
			int[] key = (int[]) this.keys.elementAt(0);
			this.keys.removeElementAt(0);
			this.lastKeyTime = this.elapsed;
			this.onKeyEvent(this.currentScreen(), key[0], key[1]);
		}
		// elapsed advances after the keys run, so lastKeyTime is the time before this frame's dt.
		this.elapsed += dt;
		this.onFrame(this.currentScreen(), this.elapsed, dt);
		return 0;
	}

	private void key(int type, int code) {
		this.keys.addElement(new int[] { type, code });
	}

	private void draw(Graphics g) {
		this.painter.setTarget(g, Device.getWidth(), Device.getHeight());
		this.paint(this.currentScreen(), this.painter);
	}

	public final int getOptionCount() {
		return this.onScreenLoad(true);
	}

	public final int getMenuSize() {
		return this.onScreenLoad(false);
	}

	public final void applyIndex(int step) {
		this.handleLifecycle(true, step);
	}

	public final void selectOption(int step) {
		this.handleLifecycle(false, step);
	}

	public final int measureItem(int dt) {
		return this.frame(dt);
	}

	public final int measureOther(int dt) {
		return this.frame(dt);
	}

	public final void onKeyEvent(int type, int code) {
		this.key(type, code);
	}

	public final void onTouch(int type, int code) {
		this.key(type, code);
	}

	public final void drawContent(Graphics g) {
		this.draw(g);
	}

	public final void drawOverlay(Graphics g) {
		this.draw(g);
	}

	public final void attachView(Menu menu, int slot) {
		this.setButtons(menu, slot);
	}

	public final void handleResult(int[] evt) {
		this.onCommand(evt);
	}

	public final int getCount() {
		return 2;
	}

	public final void onIndex(int page) {
		this.buildStatsPopup(page);
	}

	public final void drawStage(Graphics g, int page) {
		this.paintPopup(g, page);
	}

	public final void onPoints(int dt) {
		this.scrollPopup(dt);
	}

	public final void onPick(int type, int code) {
		this.routePointer(type, code);
	}

	public final void resetGame() {
		this.resetAll();
	}

	public final int getValue(int days) {
		// days < 1 gives -1, 1..6 gives 426, 7..29 gives 427, and 30 or more gives 428.
		return days < 1 ? -1 : days < 7 ? 426 : days < 30 ? 427 : 428;
	}

	// the trophy won in the last game, -1 when none; reading clears it
	public final int getTrophy() {
		int id = this.trophy;
		this.trophy = -1;
		return id;
	}

	public final void endGame() {
		this.onPause();
	}

	public final void onTick() {
		this.saveStats();
	}

	public abstract int onScreenLoad(boolean beforeTransition);

	public abstract void handleLifecycle(boolean beforeTransition, int step);

	public abstract void rebuildPanels(int screen, boolean goBack);

	public abstract void onKeyEvent(int screen, int type, int code);

	public abstract void onFrame(int screen, int time, int dt);

	public abstract void paint(int screen, Painter painter);

	public abstract void setButtons(Menu menu, int slot);

	public abstract void onCommand(int[] evt);

	public abstract void saveStats();

	public abstract void resetAll();

	public abstract void buildStatsPopup(int page);

	public abstract void routePointer(int type, int code);

	public abstract void scrollPopup(int dt);

	public abstract void paintPopup(Graphics g, int page);
}
