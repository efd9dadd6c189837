/*
 * Runs the game's menu system: it loads sprites over a series of numbered load states, builds a
 * table of Menu objects indexed by screen number, and drives both a horizontal tab bar (screen
 * 1001) and the nested menu screens opened from it. Each frame, handleKey and the event handlers
 * only set pendingScreen or pendingResult. stepFrame then applies the pending screen through
 * changeScreen, dispatches menu events, and hands a result code to the caller for a single frame.
 * render draws whatever screen is current. Sprites live in the shared static spriteCache, and much
 * of the flow reads global flags on DCAmnesia. advanceLoad must step through its states in order
 * up to the last, because the final state builds the menus and the tabs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Current screen: below 1000 it is an index into menus; 1000 is the intro step and 1001 is the
	 * tab bar; -1 means no screen.
	 */
	public int screenId;
	/**
	 * Screen to switch to on the next stepFrame; -1 when nothing is queued. While it is set, input
	 * and rendering are skipped.
	 */
	public int pendingScreen;
	/**
	 * Screen that suspend leaves; the resume event on screen 99 returns to it.
	 */
	public int returnScreen;

	// keeps the scroll state of the next menu shown
	private boolean trans;
	/**
	 * Layers of the menu background, indexed by position; renderBackground paints every non-null
	 * entry.
	 */
	private Sprite[] sprites;
	/**
	 * Shared sprites indexed by sprite id (0..213). Entries are filled lazily by finishLoadState
	 * and released by releaseSprites, according to spriteFlags.
	 */
	public static Sprite[] spriteCache;
	/**
	 * Load state per sprite id: 0 is not requested, 1 is needed, 4 is optional, and 2 or 5 is
	 * loaded from 1 or 4. Entries holding 3 are cleared on load state 0.
	 */
	private byte[] spriteFlags;
	/**
	 * Point thresholds per star level, used for the status gauge when logged in outside game mode
	 * 1; thresholdsB covers the other cases.
	 */
	public static int[] thresholdsA = { 0, 28500, 48000, 60000, 120000 };
	public static int[] thresholdsB = { 0, 2700, 4500, 5600, 11100 };
	/**
	 * Tab captions indexed by tab code (the values stored in menuOrder), not by tab position.
	 */
	private String[] labels;
	/**
	 * Tab codes in the order they appear on the tab bar; menuIndex is a position in this array.
	 */
	private static byte[] menuOrder;
	private int menuIndex;
	/**
	 * Distance the tab strip travels when it slides off the bottom of the screen: twice the tab
	 * height.
	 */
	private static int scrollMax;
	/**
	 * Result codes: pendingResult is written by the handlers, and stepFrame copies it into result
	 * and returns it once.
	 */
	private int pendingResult, result;
	/**
	 * Every menu screen, indexed by screen number (107 slots); slots that were never built stay
	 * null.
	 */
	private Menu[] menus;
	/**
	 * Pixels still to shrink off the panel width and height during the zoom-in animation; 0 means
	 * it is fully open.
	 */
	private int slideOffset;
	private boolean sliding;
	/**
	 * Sideways page slide between dress-up pages: direction (1, -1, or 0 when idle), remaining
	 * distance, and the page being left.
	 */
	private int slideDir, slideX, slideFrom;
	private static Image cachedImage;
	public static int screenWidth, screenHeight;
	/**
	 * Assigned on the final load state but not read by the code shown here.
	 */
	private int countdown;
	public String[] roster, rosterTitles;
	private boolean highlighted;
	public String[] dialogValues;
	/**
	 * Row of the currently selected entry on each of the five dress-up pages, so its marker icon
	 * can be moved later.
	 */
	private int[] cursorPositions;
	/**
	 * Resource id of each sprite id, read from a stream on load state 0. Values 0 and -1 mean
	 * there is no sprite.
	 */
	private int[] spriteIds;
	/**
	 * Raw bytes passed to the background sprites and to slot entries as layout data, indexed by
	 * the offsets used in advanceLoad and renderBackground.
	 */
	private static byte[] spriteData;
	/**
	 * One header-only Menu per tab, used as the caption drawn in the tab strip.
	 */
	private Menu[] submenus;
	/**
	 * Banner with the account name and level, shown for a limited time after loading when logged
	 * in.
	 */
	private Menu overlay;
	private boolean overlayShown;
	/**
	 * Countdown for the banner, reduced by each frame's dt; the banner hides when it reaches 0.
	 */
	private int overlayTimer;
	private static Image iconImage;
	public static String pendingJoinCode;
	/**
	 * Screen to go back to after the login screen 101 has been shown.
	 */
	private int backScreen;
	/**
	 * Makes sure the days-played counter rises at most once per MenuScreen instance.
	 */
	private boolean dayCounted;
	/**
	 * Set when the info screen 93 was reached from prompt 102, so that leaving it returns to 102
	 * instead of 82.
	 */
	private boolean fromInvite;
	/**
	 * Follow-up chosen by handleIntro for its popup (5, 6, 25, or -1 for none); read when popup
	 * 106 is confirmed.
	 */
	private int introAction;
	private int slideTick;
	/**
	 * Set by the select key on the tab bar and consumed on the next updateTabScreens, which opens
	 * the chosen tab.
	 */
	private static boolean pendingPrompt;
	/**
	 * Half the progress base size plus 5; used as a height and offset in the HUD strip drawn by
	 * renderHud.
	 */
	private int titleY;
	public boolean showMarker;
	/**
	 * Vertical offset of the tab strip below its resting place, ranging from 0 (fully shown) to
	 * scrollMax (hidden).
	 */
	private int scrollOffset;
	public static boolean firstRun;
	/**
	 * Ensures the welcome check in handleIntro runs only on the first intro.
	 */
	public static boolean firstFrame = true;
	public static BitmapFont fontSmall;
	public static BitmapFont fontLarge;
	/**
	 * Ensures renderPopup runs once per zoom animation; it is re-armed when slideOffset returns to
	 * 0.
	 */
	private static boolean backdropPending = true;

	public MenuScreen() {
		dialogValues = new String[3];
		screenId = pendingScreen = -1;
		pendingResult = result = 0;
		showMarker = true;
		// Menu area is the display size minus fixed margins and twice GameScreen.getFirstWidth()
		// on each axis. The height also subtracts the status bar.
		screenWidth = Device.getWidth() - 6 - (GameScreen.getFirstWidth() << 1);
		screenHeight = Device.getHeight() - Device.getStatusBarHeight() - 12 - (GameScreen.getFirstWidth() << 1);
	}

	private void markLoaded() {
		// Requests the sprites the menus need by flagging them before finishLoadState walks the
		// sprite ids. Ids passed to markOptional get flag 4, which releaseSprites keeps.
		Progress.markRegions(this);
		markNeeded(1);
		markNeeded(194);
		markNeeded(190);
		markNeeded(191);
		markNeeded(192);
		markNeeded(193);
		markNeeded(197);
		markNeeded(198);
		markNeeded(195);
		markNeeded(196);
		markNeeded(203);
		markNeeded(202);
		markNeeded(211);
		markOptional(201);
		markNeeded(210);
		markNeeded(207);
		markNeeded(206);
		markOptional(208);
		markNeeded(204);
		markNeeded(200);
		markNeeded(199);
		markNeeded(205);
		markNeeded(209);
		markOptional(212);
		markNeeded(213);
	}

	private void handleIntro() {
		// Picks at most one popup for the intro, in priority order: the welcome text on the first
		// frame, then the changed hot label, then a login prompt shown at random half the time.
		String popupTitle = null;
		introAction = -1;
		if (DCAmnesia.hasTableLink && DCAmnesia.gameMode != 1) {
			// The session's prepared flag makes the welcome decision once per session, even if the
			// intro runs again.
			if (firstFrame && !DCAmnesia.session.prepared) {
				if (DCAmnesia.session.isWelcomeDue(true)) {
					popupTitle = Device.getText(316);
					Device.getText(163);
					introAction = 5;
				} else {
					DCAmnesia.session.markWelcome(false);
				}
				DCAmnesia.session.prepared = true;
			}
			firstFrame = false;
		}
		if (popupTitle == null && DCAmnesia.hotChanged) {
			DCAmnesia.hotChanged = false;
			popupTitle = DCAmnesia.hotLabel;
			if (DCAmnesia.hotLink != null)
				introAction = 25;
		}
		if (DCAmnesia.hasTableLink && popupTitle == null
				&& DCAmnesia.progress.isEnabled() && DCAmnesia.gameMode != 1
				&& !DCAmnesia.session.isLoggedIn()
				&& GameScreen.nextRandom() % 2 == 0) {
			popupTitle = Device.getText(449);
			Device.getText(147);
			introAction = 6;
		}
		// switchMenu sets pendingScreen to 1001, but checkDay inside it may replace that with 65.
		// The popup is shown only when no day message took over.
		switchMenu(0, false);
		if (popupTitle != null && pendingScreen == 1001) {
			// Popup screen 106 uses event code 102, which handleMenuEvents resolves using
			// introAction.
			menus[106] = makeMenu(-1, -1, null, 102, 5);
			menus[106].addRow(0, 1, popupTitle, (Image[])null, 0);
			menus[106].setSize(screenWidth, screenHeight);
			pendingScreen = 106;
		}
	}

	private void buildMenus(int which) {
		// Starts from a fresh array on every call, so only the menus built during this call exist
		// afterward. The value -1 builds every tab's menus.
		menus = new Menu[107];
		if ((which == -1 || which == 2)) {
			buildDressUpPages();
		}
		if ((which == -1 || which == 4)) {
			buildTrophyMenu();
		}
		if (which == -1 || which == 3) {
			buildCafeMenu();
		}
		if ((which == -1 || which == 6)) {
			buildLevelMenu();
		}
		if ((which == -1 || which == 5)) {
			buildSettingsMenu();
		}
		if (which == -1 || which == 7) {
			buildHelpMenu();
		}
		// Setup menus are built only while progress is not enabled, and only once (menus[36] acts
		// as the marker).
		if (!DCAmnesia.progress.isEnabled() && menus[36] == null) {
			buildOptionMenus();
		}
		menus[46] = makeMenu(189, 190, null, 2, 7);
		if (DCAmnesia.hasTableLink
				&& (!DCAmnesia.session.isLoggedIn() || DCAmnesia.gameMode == 1)) {
			menus[40] = makeMenu(326, 327, null, 2, 7);
			menus[41] = makeMenu(326, 328, null, 2, 7);
		}
		menus[65] = makeMenu(429, -1, null, 1, 0);
		if (DCAmnesia.hasTableLink && firstRun) {
			menus[76] = makeMenu(369, 370, null, 2, 7);
			menus[77] = newMenu(0, 2, 372);
			menus[77].addField(0, 0, "", Device.getText(418), null, 20, 0);
			menus[77].addRow(1, 0, Device.getText(417), (Image[])null, 504);
			menus[77].setOption(1, 0);
			menus[77].setOption(5, 1);
			menus[77].setSize(screenWidth, screenHeight);
		}
		if (DCAmnesia.hasTableLink) {
			menus[19] = makeMenu(368, 315, null, 2, 7);
			menus[20] = makeMenu(434, 314, null, 2, 7);
			menus[100] = makeMenu(480, 481, null, 1, 0);
			menus[101] = makeMenu(368, 483, null, 1, 5);
			menus[102] = makeMenu(452, 485, null, 2, 7);
			menus[103] = makeMenu(452, 199, null, 1, 0);
		}
		// Screen 99 is the suspend screen. Its event code 15 is handled in handleMenuEvents to
		// return to returnScreen.
		menus[99] = new Menu();
		menus[99].setLayout(1, 1, 3);
		menus[99].addRow(0, 1, Device.getText(196), (Image[])null, 0);
		menus[99].setSize(screenWidth, screenHeight);
		menus[99].setOption(15, 0);
		menus[99].setOption(-1, 1);
		if (!DCAmnesia.offlineMode) {
			return;
		}
		String linkUrl = Device.getAppProperty(10);
		// When the app property is missing or set to "nolink", the plain notice is used. Otherwise
		// the menu carries event 20, which opens the URL.
		if ((linkUrl == null)
				|| linkUrl.equals("nolink")) {
			menus[70] = makeMenu(172, 186, null, 0, 5);
		} else {
			menus[70] = makeMenu(172, 173, null, 20, 5);
		}
	}

	private void buildOptionMenus() {
		menus[36] = makeMenu(324, 325, null, 1, 5);
		menus[16] = newMenu(0, 3, 277);
		menus[16].addChoice(0, Device.getText(281), (Image[])null, new String[] {
				Device.getText(282), Device.getText(283) }, (Image[])null, 501);
		String[] nameList = new String[] {
				Device.getText(279), Device.getText(280) };
		// Half the usable screen height is used as the height of this menu, not its width.
		int menuW = Device.getHeight() - Device.getStatusBarHeight() >> 1;
		menus[16].addChoice(1, Device.getText(278), (Image[])null, nameList, (Image[])null, 500);
		// A choice row's last argument (500 or 501) comes back as the row event that screen 16
		// uses to store generation or variant.
		menus[16].setSize(screenWidth, menuW);
		menus[16].setOption(4, 0);
		menus[16].setOption(10, 1);
		if (!DCAmnesia.hasTableLink)
			return;
		menus[90] = newMenu(0, 1, 391);
		menus[90].addField(0, 0, null, Device.getText(371), null, 12, 0);
		menus[90].setSize(screenWidth, screenHeight);
		menus[90].setOption(3, 0);

		menus[90].setOption(5, 1);
		menus[80] = newMenu(0, 2, 377);
		menus[80].addRow(0, 0, Device.getText(384), (Image[])null, 16);
		menus[80].addRow(1, 0, Device.getText(385), (Image[])null, 83);
		menus[80].setSize(screenWidth, screenHeight);
		menus[80].setOption(0, 0);
		menus[80].setOption(5, 1);

		menus[83] = new Menu();
		menus[83].setLayout(0, 3, 0);
		menus[83].addHeader(Device.getText(409), null, 1);
		menus[83].addField(0, 0, "", Device.getText(371), null, 12, 0);
		menus[83].addField(1, 3, "", Device.getText(410), null, 4, 0);
		menus[83].addRow(2, 0, Device.getText(409), (Image[])null, 509);
		menus[83].setOption(0, 0);
		menus[83].setOption(5, 1);
		// Height is the full display less twice (status bar + 2), which is taller than the usual
		// screenHeight for this three-row form.
		menus[83].setSize(screenWidth, Device.getHeight() - (Device.getStatusBarHeight() + 2) * 2);
		menus[83].layout();
	}

	private void buildHelpMenu() {
		Menu help = new Menu();
		help.setLayout(1, 3, 1);
		help.addHeader(Device.getText(290), null, 1);
		String helpText;
		if (!DCAmnesia.offlineMode) {
			// Offline mode adds a second text after a literal backslash-n sequence into the same
			// format slot; otherwise the slot gets an empty string.
			helpText = Device.formatText(Device.getText(291), new String[] {
					"" });
		} else {
			String extraText = Device.getText(539);
			helpText = Device.formatText(Device.getText(291), new String[] {
					"\\n" + extraText });
		}
		help.addRow(0, 1, helpText, (Image[])null, 0);
		// The icon is loaded once and kept in a static field until releaseSprites clears it.
		if (iconImage == null) {
			iconImage = Device.loadImage(65590);
		}
		help.addRow(1, 1, null, new Image[] { iconImage }, 0);
		helpText = Device.getText(292);
		help.addRow(2, 1, helpText, (Image[])null, 0);
		help.setOption(5, 1);
		help.setSize(screenWidth, screenHeight);
		menus[17] = help;
	}

	private void buildSettingsMenu() {
		Menu settings = newMenu(0, 20, 187);
		// Row 4 becomes the sound choice, with event 102 that screen 78 handles.
		setupSoundToggle(settings);

		// Row 8 opens confirmation screen 37, whose body text depends on whether a table link
		// exists.
		settings.addRow(8, 0, Device.getText(323), spriteCache[212], 37);
		if (DCAmnesia.hasTableLink)
			menus[37] = makeMenu(361, 362, null, 2, 7);
		else
			menus[37] = makeMenu(361, 363, null, 2, 7);
		GameScreen.getInstance();
		settings.setSize(screenWidth, screenHeight);
		settings.setOption(0, 0);
		settings.setOption(5, 1);
		menus[78] = settings;
	}

	private void buildLevelMenu() {
		menus[75] = newMenu(0, 13, 343);
		// Pairs of text ids (title, body) for the five level rows. Entry 2i is the row title and
		// entry 2i+1 is the body of menu 26+i.
		int[] levelNames = new int[] { 9, 8, 11, 10, 13, 12, 15, 14, 17, 16,
				19, 18, 21, 20, 23, 22, 25, 24, 27, 26 };
		for (int i = 0; i < 5; i++) {
			// Example for i = 2: labelA = levelNames[4] = 13, labelB = levelNames[5] = 12, and the
			// row opens menus[28].
			addSlotRow(i, levelNames[i << 1], levelNames[(i << 1) + 1]);
		}
		menus[75].addRow(10, 0, Device.getText(344), spriteCache[207], 23);
		if (DCAmnesia.hasTableLink)
			menus[23] = makeMenu(344, 345, null, 0, 5);
		else
			menus[23] = makeMenu(344, 346, null, 0, 5);
		if (DCAmnesia.hasTableLink) {
			// Rows 10 and 12 open menus 23 and 25; their back event returns to 75 together with
			// pages 26..35.
			menus[75].addRow(12, 0, Device.getText(349), spriteCache[207], 25);
			menus[25] = makeMenu(349, 350, null, 0, 5);
		}
		menus[75].setSize(screenWidth, screenHeight);
		menus[75].setOption(0, 0);
		menus[75].setOption(5, 1);

	}

	private void buildCafeMenu() {
		menus[68] = newMenu(0, 8, 353);
		if (!DCAmnesia.hasTableLink)  {
		} else {
			if (DCAmnesia.gameMode == 1) {
				// The row is added unless baseUrl is an empty string; a null baseUrl also
				// qualifies.
				if ((Connection.baseUrl != null
						&& Connection.baseUrl.length() > 0)
						|| Connection.baseUrl == null) {
					menus[68].addRow(1, 0, Device.getText(434), (Image[])null, 41);
				}
			} else {
				// Row 2 carries code 513, which rebuilds and opens info screen 82 from the cafe
				// handler.
				menus[68].addRow(2, 0, Device.getText(451), (Image[])null, 513);
				menus[98] = makeMenu(452, 467, null, 2, 7);
				menus[94] = makeMenu(452, 461, null, 1, 0);
				menus[95] = makeMenu(452, 462, null, 1, 0);
				menus[97] = new Menu();
				menus[97].setLayout(0, 2, 0);
				menus[97].addHeader(Device.getText(452), null, 1);
				menus[97].addRow(0, 0, Device.getText(463), (Image[])null, 93);
				menus[97].addRow(1, 0, Device.getText(464), (Image[])null, 515);
				menus[97].setOption(0, 0);
				menus[97].setOption(5, 1);
				menus[97].setSize(screenWidth, screenHeight);
				menus[93] = new Menu();
				menus[93].setLayout(0, 3, 0);
				menus[93].addHeader(Device.getText(452), null, 1);
				menus[93].addField(0, 2, Device.getAppProperty(8), Device
						.getText(408), null, 12, 0);
				menus[93].addRow(1, 0, Device.getText(407), (Image[])null, 510);
				menus[93].setOption(0, 0);
				menus[93].setOption(5, 1);
				menus[93].setSize(screenWidth, screenHeight);
				menus[96] = new Menu();
				menus[96].setLayout(0, 3, 0);
				menus[96].addHeader(Device.getText(452), null, 1);
				menus[96].addField(0, 3, "", Device.getText(410), null, 4,
						0);
				menus[96].addRow(1, 0, Device.getText(407), (Image[])null, 514);
				menus[96].setOption(0, 0);
				menus[96].setOption(5, 1);
				menus[96].setSize(screenWidth, screenHeight);
				menus[68].addRow(4, 0,
						Device.getText(298), (Image[])null, 504);
				menus[68].addRow(5, 0,
						Device.getText(297), (Image[])null, 66);
				menus[66] = newMenu(0, 2, 297);
				menus[66].addField(0, 1, "", Device.getText(302), null,
						24, 0);
				menus[66].setOption(1, 0);
				menus[66].setOption(5, 1);
				menus[66].addRow(1, 0,
						Device.getText(297), (Image[])null, 503);
				menus[66].setSize(screenWidth, screenHeight);
				menus[38] = makeMenu(304, 305, null, 2, 7);
				// Builds roster screen 67 and name-entry screen 89, which the cafe rows reach
				// through codes 504 and 89.
				buildRosterMenu();
			}
		}
		// This row and screen 69 (status) are added in every mode, including when there is no
		// table link.
		menus[68].addRow(3, 0,
				Device.getText(299), (Image[])null, 69);
		buildStatusMenu();
		if (DCAmnesia.hasLink) {
			menus[68].addRow(6, 0, Device.getText(171), (Image[])null, 507);
		}
		menus[68].setOption(0, 0);
		menus[68].setOption(5, 1);
		menus[68].setSize(screenWidth, screenHeight);
	}

	/**
	 * Adds row index to level list 75 and builds its detail page menus[26 + index], titled with
	 * labelA and showing labelB as body text.
	 */
	private void addSlotRow(int index, int labelA, int labelB) {
		String msg = Device.getText(labelB);
		int menuNum = 26 + index;
		menus[75].addRow(index, 0, Device.getText(labelA), spriteCache[207],
				menuNum);
		menus[menuNum] = makeMenu(labelA, -1, null, 0, 5);
		menus[menuNum].addRow(0, 1, msg, (Image[])null, 0);
		menus[menuNum].setSize(screenWidth, screenHeight);
	}

	public static void setupSoundToggle(Menu menu) {
		// Row 4 offers two states; a device sound state of 0 selects option 0 and any other value
		// selects option 1.
		String[] opts = new String[] { Device.getText(193),
				Device.getText(194) };
		Sprite icon = spriteCache[208];
		menu.addChoice(4, Device.getText(192), icon, opts, null, 102);
		int savedVal = Device.getSoundState();
		menu.setValue(4, savedVal == 0 ? 0 : 1);
	}

	/**
	 * Builds a one-row message screen with a header from titleStr and, unless bodyStr is -1, a
	 * body row formatted with argsA. A non-zero dialogId goes into option slot 0 and a non-zero
	 * borderC into slot 1. These values match the event codes handleMenuEvents switches on when
	 * ev[0] is 0.
	 */
	public static Menu makeMenu(int titleStr, int bodyStr, String[] argsA,
			int dialogId, int borderC) {
		Menu menu = newMenu(1, 1, titleStr);
		if (bodyStr != -1) {
			String txt = Device.getText(bodyStr);
			if (argsA != null) {
				txt = Device.formatText(txt, argsA);
			}
			menu.addRow(0, 1, txt,(Image[])null, 0);
		}
		menu.setSize(screenWidth, screenHeight);
		if (borderC != 0) {
			menu.setOption(borderC, 1);
		}
		if (dialogId != 0) {
			menu.setOption(dialogId, 0);
		}
		return menu;
	}

	public final void buildTrophyMenu() {
		// Row values such as 516, 86, 48 and 511 come back as row events to the screen-85 handler.
		// 516 rebuilds this screen through result 17.
		menus[85] = newMenu(0, 5, 373);
		menus[85].addRow(0, 0, Device.getText(435), (Image[])null, 516);
		menus[48] = buildTrophyList(0);
		if (DCAmnesia.hasTableLink) {
			menus[85].addRow(1, 0,
					Device.getText(375), (Image[])null, 86);
			// One row per slot beyond the first two fixed rows. menus[48 + i] holds the trophy
			// list for slot i.
			menus[86] = newMenu(0, 2 + DCAmnesia.session.slotCount, 0);
			menus[86].addHeader(Device.getText(412), null, 1);
			menus[86].addRow(0, 0, Device.getText(416), (Image[])null, 48);
			if (DCAmnesia.session.isLoggedIn()) {
				for (int i = 1; i < DCAmnesia.session.slotCount; i++) {
					// Only slots with at least one trophy get a row and a list menu. Others leave
					// their row index and menus slot empty.
					if (DCAmnesia.session.getSlotData(i).getTotalCount() > 0) {
						String t = DCAmnesia.session.getSlotData(i).name;
						menus[86].addRow(i, 0, t, (Image[])null, 48 + i);
						menus[48 + i] = buildTrophyList(i);
					}
				}
			}
			menus[86].setOption(0, 0);
			menus[86].setOption(5, 1);
			menus[86].setSize(screenWidth, screenHeight);
		} else {
			menus[85].addRow(1, 0, Device.getText(416), (Image[])null, 48);
		}
		if (DCAmnesia.hasTableLink && DCAmnesia.gameMode != 1) {
			menus[85].addRow(2, 0,
					Device.getText(411), (Image[])null, 511);
		}
		menus[85].setOption(0, 0);
		menus[85].setOption(5, 1);
		menus[85].setSize(screenWidth, screenHeight);
	}

	private static Menu buildTrophyList(int slot) {
		// Builds the trophy list in two passes over trophyTable: the first pass sizes the layout
		// and the second adds the rows.
		Menu slotMenu = new Menu();
		// Starts at 2 and adds two rows for each trophy with a positive count. For example, three
		// earned trophies give count 8 and a layout of 9 rows.
		int count = 2;
		if (DCAmnesia.trophyTable != null) {
			for (Enumeration keys = DCAmnesia.trophyTable.keys(); keys
					.hasMoreElements();) {
				Integer trophy = (Integer) keys.nextElement();
				Vector entry;
				int n;
				if ((entry = (Vector) DCAmnesia.trophyTable.get(trophy)) == null) {
					continue;
				}
				if ((n = DCAmnesia.session.getSlotData(slot)
						.getCount(trophy.intValue())) <= 0) {
					continue;
				}
				count++;
				count++;
			}
		}
		slotMenu.setLayout(2, count + 1, 0);
		if (slot == 0) {
			slotMenu.addHeader(Device.getText(416), null, 1);
			// A count still at 2 means slot 0 has no trophies, so a single placeholder row is
			// shown.
			if (count == 2) {
				slotMenu.addRow(0, 1, Device.getText(484), (Image[])null, 0);
			}
		} else {
			String t = DCAmnesia.session.getSlotTitle(slot);
			slotMenu.addHeader(t, null, 1);
		}
		if (DCAmnesia.trophyTable != null && count > 2) {
			int rowIdx = 0;
			for (Enumeration keys = DCAmnesia.trophyTable.keys(); keys
					.hasMoreElements();) {
				Integer trophy = (Integer) keys.nextElement();
				Vector entry;

				if ((entry = (Vector) DCAmnesia.trophyTable.get(trophy)) == null) {
					continue;
				}
				// Each table entry is a Vector holding the trophy text at index 0 and an Integer
				// index into DCAmnesia.rankSprites at index 1.
				String text = (String) entry.elementAt(0);
				int idx = ((Integer) entry.elementAt(1)).intValue();
				int n;

				if ((n = DCAmnesia.session.getSlotData(slot).getCount(
						trophy.intValue())) <= 0) {
					continue;
				}
				// The image row is skipped when no rank sprite exists, so a trophy can take one
				// row or two.
				if (DCAmnesia.rankSprites[idx] != null) {
					slotMenu.addRow(rowIdx++, 1, "", DCAmnesia.rankSprites[idx],
							0);
				}
				String msg = Device.formatText(Device.getText(356),
						new String[] { text, "" + n });
				slotMenu.addRow(rowIdx++, 1, msg, (Image[])null, 0);
			}
		}
		slotMenu.setSize(screenWidth, screenHeight);
		slotMenu.setOption(5, 1);
		return slotMenu;
	}

	private void buildStatusMenu() {
		menus[69] = new Menu();
		menus[69].setLayout(1, 7, 1);
		if (DCAmnesia.gameMode == 1)
			menus[69].addHeader(Device.getText(425), null, 1);
		else
			menus[69].addHeader(DCAmnesia.session.accountName, null, 1);
		// Star strip width is five star cells, each one star wide plus a 2-pixel gap.
		int totalW = DCAmnesia.starFull.getWidth() + 2;
		totalW *= 5;
		Image imgStars = Image.createImage(totalW, DCAmnesia.starFull
				.getHeight() + 3);
		// Session level sets how many of the five stars are drawn full; the others use the empty
		// star.
		int starCount = DCAmnesia.session.level;
		Graphics sg;
		int sx;
		sg = imgStars.getGraphics();
		sg.setColor(11712334);
		sg.fillRect(0, 0, imgStars.getWidth(), imgStars.getHeight());
		sx = DCAmnesia.starFull.getAnchorX();
		for (int i = 0; i < 5; i++) {
			if (i < starCount)
				DCAmnesia.starFull.paint(sg, sx, 0);
			else
				DCAmnesia.starEmpty.paint(sg, sx, 0);
			sx += DCAmnesia.starFull.getWidth() + 2;
		}
		menus[69].addRow(2, 1, null, new Image[] { imgStars }, 0);
		// The gauge appears only below level 5, since thresholds index by the current level.
		if (starCount < 5) {
			menus[69].addRow(3, 1, Device.getText(422), (Image[])null, 0);
			int barW = DCAmnesia.trackSprite.getWidth() + 2;
			Image imgBar = Image.createImage(barW, DCAmnesia.trackSprite
					.getHeight() + 3);
			// Points gained since pointsBase are turned into the points still needed, scaled to
			// gaugeWidth. Example: level 1 offline, thresholdsB[1] = 2700, 900 points gained,
			// remaining 1800, width = gaugeWidth * 1800 / 2700, which is two thirds of the gauge.
			int point = DCAmnesia.session.getPoints();
			point -= DCAmnesia.session.pointsBase;
			if (DCAmnesia.gameMode == 1
					|| !DCAmnesia.session.isLoggedIn()) {
				point = thresholdsB[starCount] - point;
				point = DCAmnesia.gaugeWidth * point / thresholdsB[starCount];
			} else {
				point = thresholdsA[starCount] - point;
				point = DCAmnesia.gaugeWidth * point / thresholdsA[starCount];
			}
			Graphics g;
			g = imgBar.getGraphics();
			g.setColor(11712334);
			g.fillRect(0, 0, imgBar.getWidth(), imgBar.getHeight());
			DCAmnesia.trackSprite.paint(g, DCAmnesia.trackSprite.getAnchorX(), 0);
			// The clip limits the fill sprite to the computed width, so only that part of the
			// gauge shows as filled.
			g.setClip(0, 0, point, DCAmnesia.trackSprite.getHeight());
			DCAmnesia.fillSprite.paint(g, DCAmnesia.trackSprite.getAnchorX(), 0);
			menus[69].addRow(4, 1, null, new Image[] { imgBar }, 0);
		}
		if (DCAmnesia.gameMode != 1) {
			String msg = Device.getText(421);
			msg = Device.formatText(msg,
					new String[] { DCAmnesia.session.passcode });
			menus[69].addRow(5, 1, msg, (Image[])null, 0);
			menus[69].addRow(6, 1, Device.getText(540),
					(Image[])null, 0);
			// Option code 29 on this screen leads to requestScreen(5) in handleMenuEvents.
			menus[69].setOption(29, 0);
		}
		menus[69].setOption(5, 1);
		menus[69].setSize(screenWidth, screenHeight);

	}

	private void buildRosterMenu() {
		// Two fixed rows come after the roster entries. The row count includes the player's own
		// name even though that row is skipped, which leaves its index empty.
		int rowCount = 2;
		if (roster != null)
			rowCount += roster.length;
		menus[67] = newMenu(0, rowCount, 308);
		if (roster != null) {
			for (int i = 0; i < roster.length; i++) {
				if (roster[i].equals(DCAmnesia.session.accountName)) {
					continue;
				}
				// The row value is the roster position i, which screen 67 uses to look up
				// rosterTitles.
				menus[67].addRow(i, 0, roster[i], (Image[])null, i);
			}
		}
		menus[67].addRow(rowCount - 2, 0, Device
				.getText(313), (Image[])null, 89);
		menus[67].addRow(rowCount - 1, 0, Device.getText(420),
				(Image[])null, 505);
		menus[67].setOption(0, 0);
		menus[67].setOption(5, 1);
		menus[67].setSize(screenWidth, screenHeight);

		// Name entry screen: code 504 sends the typed text as dialogValues[0] through
		// requestScreen(9).
		menus[89] = newMenu(0, 2, -1);
		menus[89].addHeader(Device.getText(417), null, 1);
		menus[89].addField(0, 0, "", Device.getText(418), null, 24, 0);
		menus[89].addRow(1, 0, Device.getText(417), (Image[])null, 504);
		menus[89].setOption(0, 0);
		menus[89].setOption(5, 1);
		menus[89].setSize(screenWidth, screenHeight);
	}

	private void buildDressUpPages() {
		// Created only once, so the saved positions survive rebuilds of the pages.
		if (cursorPositions == null) {
			cursorPositions = new int[5];
		}
		int[] rowItems = new int[5];
		// Pages 11..15 each correspond to a progress slot (0..4) and are titled with
		// Progress.lookupLabel of that slot.
		for (int page = 11; page < 16; page++) {
			menus[page] = newMenu(0, 15, 0);
			menus[page].addHeader(Progress
					.lookupLabel(page - 11), null, 1);
		}
		for (int i = 0; i < Progress
				.getEntryCount(); i++) {
			String txt = DCAmnesia.progress.getEntryName(i);
			if (txt.length() <= 0) {
				continue;
			}
			int slot = DCAmnesia.progress.getEntrySlot(i);
			// Counter is raised before use, so rows on each page start at index 1.
			rowItems[slot]++;
			// Entries past getPreviousIndex are added with style 1 and sprite 192. They are not
			// selectable: the selection handler ignores indices above getPreviousIndex.
			if (i > DCAmnesia.progress
					.getPreviousIndex()) {
				menus[11 + slot].addRow(rowItems[slot], 0,
						txt, spriteCache[192], i);
				menus[11 + slot].setStyle(rowItems[slot], 1);
				continue;
			}
			Menu mn = menus[11 + slot];
			Sprite spr;
			// Flagged entries show sprite 193. Otherwise the entry that is the slot's current
			// choice gets marker 191 and its row goes into cursorPositions.
			if (Progress.hasFlag(i)) {
				spr = spriteCache[193];
				mn.addRow(rowItems[slot], 0, txt, spr, i);
			} else {
				boolean atStart = DCAmnesia.progress
						.getSlot(slot) == i;
				if (atStart) {
					cursorPositions[slot] = rowItems[slot];
				}
				spr = atStart ? spriteCache[191] : null;
				mn.addRow(rowItems[slot], 0, txt, spr, i);
			}
		}
		for (int p = 11; p < 16; p++) {
			int menuW = Device.getHeight() - Device.getStatusBarHeight() >> 1;
			menus[p].setSize(screenWidth, menuW);
			menus[p].setOption(0, 0);
			menus[p].setOption(10, 1);
		}

	}

	/**
	 * Creates a Menu with the given alignment and row count. A titleKey of -1 gives no header row.
	 */
	private static Menu newMenu(int align, int rows, int titleKey) {
		Menu m = new Menu();
		m.setLayout(align, rows, 0);
		if (titleKey != -1) {
			String title = Device.getText(titleKey);
			m.addHeader(title, null, 1);
		}
		return m;
	}

	public static int getStateCount() {
		// Total number of load states: 0..2 are fixed setup, 3..216 map to sprite ids 0..213 in
		// finishLoadState, and 217 is the final build step.
		return 218;
	}

	/**
	 * Runs a single load state and returns the next state to run. The caller repeats until the
	 * return reaches getStateCount().
	 */
	public final int advanceLoad(int state) {
		if (state == 0) {
			// The cache is kept across loads, so a reload reuses sprites that were already built.
			if (spriteCache == null)
				spriteCache = new Sprite[214];
			DCAmnesia.progress.sprites = spriteCache;
			DataInputStream is = Device
					.openStream(131079);
			try {
				spriteIds = new int[214];
				spriteFlags = new byte[214];
				// Id 0 is not read and stays 0, which finishLoadState treats as having no sprite.
				for (int i = 1; i < 214; i++) {
					spriteIds[i] = is.readInt();
				}
				is.close();
			} catch (IOException e) {
			}
			for (int i = 0; i < spriteCache.length; i++) {
				// Entries flagged 3 are dropped and cleared to 0 before marking, so markLoaded can
				// request them again.
				if (spriteFlags[i] == 3) {
					spriteCache[i] = null;
					spriteFlags[i] = 0;
				}
			}
			markLoaded();
		} else if (state == 1) {
			spriteData = Device.readBytes(131078);
			sprites = new Sprite[26];
			// Layers are paired with offsets into spriteData through setData. Some layers share
			// one resource but use different offsets, for example 7 and 8.
			sprites[0] = new Sprite(Sprite.getResource(65947), false);
			sprites[0].setData(spriteData, 0);
			sprites[1] = new Sprite(Sprite.getResource(65941), false);
			sprites[1].setData(spriteData, 2);
			sprites[2] = new Sprite(Sprite.getResource(65940), false);
			sprites[2].setData(spriteData, 11);
			sprites[7] = new Sprite(Sprite.getResource(65939), false);
			sprites[7].setData(spriteData, 4);
			sprites[8] = new Sprite(Sprite.getResource(65939), false);
			sprites[8].setData(spriteData, 8);
			sprites[9] = new Sprite(Sprite.getResource(65649), false);
			sprites[9].setData(spriteData, 7);
			sprites[10] = new Sprite(Sprite.getResource(65649), false);
			sprites[10].setData(spriteData, 9);
		} else if(state == 2) {
			DCAmnesia.session.loadSprites(spriteCache);
			sprites[4] = new Sprite(Sprite.getResource(65937), false);
			sprites[4].setData(spriteData, 3);
			sprites[25] = new Sprite(Sprite.getResource(65935), false);
			sprites[25].setData(spriteData, 5);
			sprites[3] = new Sprite(Sprite.getResource(65933), false);
			sprites[3].setData(spriteData, 6);
			sprites[5] = new Sprite(Sprite.getResource(65931), false);
			sprites[5].setData(spriteData, 1);
			sprites[6] = new Sprite(Sprite.getResource(65931), false);
			sprites[6].setData(spriteData, 10);
		} else if (state < getStateCount() - 1) {
			// States 3..216 go to finishLoadState, which may jump over several states at once.
			return finishLoadState(state);
		} else {
			// Final state: builds every menu and the tab bar, queues intro screen 1000 unless a
			// screen is already pending, and shows the login banner.
			countdown = DCAmnesia.progress.getBaseSize() + 20;
			titleY = DCAmnesia.progress.getBaseSize() >> 1;
			titleY += 5;
			buildMenus(-1);
			buildTabs();
			if (pendingScreen == -1) {
				showMarker = true;
				pendingScreen = 1000;
			}
			menuIndex = 0;
			// submenus is filled by buildTabs just above, so this reset needs that order.
			submenus[menuIndex].reset();
			if (DCAmnesia.session.isLoggedIn()) {
				buildOverlay();
				overlayShown = true;
				// The banner countdown is reduced by the dt passed to stepFrame.
				overlayTimer = 10000;
			}
		}
		return state + 1;
	}

	// loads the sprite of one load state, skipping states without sprite data; returns the next state
	private int finishLoadState(int state) {
		// Load state s maps to sprite id s - 3. Example: state 3 gives id 0, whose resource id is
		// 0, so the loop moves to state 4 (id 1) with no work done.
		int id = state - 3;
		do {
			// Ids with no resource are passed over within this one call. The loop stops at the
			// final state, and the caller runs that state next.
			if (spriteIds[id] != -1
					&& spriteIds[id] != 0) {
				if (spriteIds[id] == -1) {
					spriteCache[id] = null;
					return state + 1;
				}
				// Ids outside this list load only if flagged needed (1) or optional (4). The
				// 195..198 ids are built with the variant flag set.
				if (!(id == 191 || id == 203 || id == 202
						|| id == 211 || id == 201 || id == 210 || id == 207
						|| id == 206 || id == 208 || id == 204 || id == 200
						|| id == 199 || id == 205 || id == 212 || id == 213
						|| id == 209 || id == 191 || id == 192 || id == 193
						)) {
					if((spriteFlags[id] != 1)&&(spriteFlags[id] != 4)) {
						return state + 1;}

					if (spriteCache[id] == null) {
						boolean variant = id == -1 || id == -1
										|| id == 197 || id == 198
										|| id == 196 || id == 195 || id == -1
										|| id == -1 || id == -1;

						spriteCache[id] = new Sprite(Sprite.getResource(spriteIds[id]), variant);
					}
					// Records that the sprite is loaded: needed becomes 2, which releaseSprites
					// frees, and optional becomes 5, which is kept.
					if (spriteFlags[id] == 1)
						spriteFlags[id] = 2;
					else
						spriteFlags[id] = 5;
					return state + 1;

				}
				// Ids in the list above are built from one resource repeated as three frames. Only
				// id 205 gets the flag set.
				if ((spriteFlags[id] != 1) && (spriteFlags[id] != 4)) {
					return state + 1;
				}
				if (spriteCache[id] == null) {

					short[] raw = Sprite
							.getResource(spriteIds[id]);
					spriteCache[id] = new Sprite(new short[][] { raw, raw,
							raw },id == 205);
				}
				if (spriteFlags[id] == 1)
					spriteFlags[id] = 2;
				else
					spriteFlags[id] = 5;
				return state + 1;
			}
			state++;
			spriteCache[id] = null;
			id = state - 3;
		} while (state != getStateCount() - 1);
		return state;
	}

	private void buildOverlay() {
		// The banner is built only for a logged-in session; its header formats the account name
		// and level into text 431.
		if (!DCAmnesia.session.isLoggedIn()) {
			return;
		}
		overlay = new Menu();
		overlay.setLayout(1, 1, 1);
		String titleText = Device.formatText(Device
				.getText(431), new String[] { DCAmnesia.session.accountName,
				"" + DCAmnesia.session.level });
		overlay.addHeader(titleText, null, 1);
		overlay.setSize(Device.getWidth(), Device.getHeight());
	}

	private void buildTabs() {
		// The tab bar order is built with optional tabs: 9 first in offline mode and 8 when a link
		// exists. menuN counts the tabs actually used.
		int menuN = 0;
		byte[] subs = new byte[13 + 1];
		if (DCAmnesia.offlineMode)
			subs[menuN++] = 9;
		subs[menuN++] = 0;
		subs[menuN++] = 3;
		subs[menuN++] = 2;
		if (DCAmnesia.hasLink)
			subs[menuN++] = 8;
		subs[menuN++] = 5;
		subs[menuN++] = 4;
		subs[menuN++] = 6;
		subs[menuN++] = 7;
		menuOrder = new byte[menuN];
		for (int i = 0; i < menuN; i++) {
			menuOrder[i] = subs[i];
		}
		labels = new String[13 + 1];
		labels[0] = Device.getText(285);
		labels[2] = Device.getText(287);
		labels[3] = Device.getText(288);
		labels[4] = Device.getText(289);
		labels[7] = Device.getText(290);
		labels[6] = Device.getText(343);
		labels[5] = Device.getText(187);
		if (DCAmnesia.hasLink)
			labels[8] = Device.getText(171);
		if (DCAmnesia.offlineMode)
			labels[9] = Device.getText(172);
		// Tab width starts at two thirds of the screen, then is narrowed to leave room for sprite
		// 197 on both sides. Example: width 240 and an arrow width of 20 give min(160, 200) = 160.
		// Without the arrow sprite the width is 15/16 of the screen.
		int menuW = Device.getWidth() / 3 << 1;
		if (spriteCache[197] != null) {
			menuW = Math.min(menuW, Device.getWidth()
					- (spriteCache[197].getWidth() << 1));
		} else {
			menuW = Device.getWidth() - (Device.getWidth() >> 4);
		}
		// One extra slot is allocated beyond the number of tabs. Only the first menuOrder.length
		// are built.
		submenus = new Menu[menuOrder.length + 1];
		for (int i = 0; i < menuOrder.length; i++) {
			submenus[i] = new Menu();
			submenus[i].setLayout(2, 1, 1);
			submenus[i].addHeader(labels[menuOrder[i]], null, 1);
			submenus[i].setSize(menuW, 100);
		}
		scrollMax = submenus[0].outerHeight << 1;
		// The strip starts fully hidden and renderTitle slides it up on the tab screen.
		scrollOffset = scrollMax;

	}

	/**
	 * Requests a sprite as needed. Ids outside 1..213, or already flagged, are left unchanged.
	 */
	public final void markNeeded(int id) {
		if (id > 0 && id < 214
				&& spriteFlags[id] == 0) {
			spriteFlags[id] = 1;
		}
	}

	/**
	 * Same as markNeeded, but the sprite is flagged optional, so it survives releaseSprites once
	 * loaded.
	 */
	private void markOptional(int id) {
		if (id > 0 && id < 214
				&& spriteFlags[id] == 0) {
			spriteFlags[id] = 4;
		}
	}

	public final void handleKey(int type, int keyCode) {
		// Keys are ignored while a screen change is queued, so a key cannot act on a screen that
		// is about to be replaced.
		if (pendingScreen != -1) {
			return;}
		int mapped = Device.getKeyCode(keyCode);
		boolean softLeft = type == 0 && mapped == 53;
		boolean softRight = softLeft
				&& Device.getKeyLabel(keyCode, 1) == null;
		boolean ctrl = false;
		// Type 3 carries a soft-key action: action 0 also acts as select, and actions 2 and 3 set
		// the exit flag.
		if (type == 3) {
			int action = Device.getSoftKey(keyCode);
			softLeft |= action == 0;
			ctrl = action == 2 || action == 3;
		}
		if (screenId < 1000) {
			// On a dress-up page, mapped codes 52 and 54 slide to the previous or next page
			// instead of moving within the menu.
			if (type == 0 && isDressUpPage(screenId)
					&& (mapped == 52 || mapped == 54)) {
				startSlide(mapped);
				return;
			}
			if ((softRight || (type == 3 && keyCode == 1))
					&& screenId == 90) {
				String name = menus[90].getText(0);
				// Names shorter than three characters are not committed, and the edit screen stays
				// open.
				if (name.length() >= 3) {
					commitName(name);
				}
			} else if (pendingResult != 19) {
				if (result != 21 && screenId != -1)
					menus[screenId].handleKey(keyCode, type);
			}
		} else if (screenId == 1001) {
			if (softLeft) {
				pendingPrompt = true;
			} else if (type == 0) {
				if (mapped == 50) {
					// Adding length - 1 and then taking the modulus moves back one tab with
					// wrap-around. Example with 8 tabs: index 0 becomes (0 + 7) % 8 = 7.
					menuIndex += menuOrder.length - 1;
				} else if (mapped == 56) {
					menuIndex += 1;
				}
				menuIndex %= menuOrder.length;
				submenus[menuIndex].reset();
			} else if (ctrl) {
				// The exit key on the tab bar opens the quit confirmation, screen 46.
				pendingScreen = 46;
			}
		}
	}

	private void startSlide(int mapped) {
		int id = screenId;
		slideDir = mapped == 52 ? 1 : -1;
		slideFrom = screenId;
		// Slide distance starts at the screen width less half the side margin and is reduced by
		// updateSlide.
		slideX = Device.getWidth()
				- ((Device.getWidth() - screenWidth) >> 1);
		// Pages wrap around within 11..15: after 15 comes 11, and before 11 comes 15.
		if (mapped == 54) {
			id += 1;
			if (id > 15)
				id = 11;
		} else if (mapped == 52) {
			id -= 1;
			if (id < 11) {
				id = 15;
			}
		}
		pendingScreen = id;
	}

	private void switchMenu(int which, boolean forceTransition) {
		// Queues the tab bar first; checkDay may then replace it with the day message on screen
		// 65.
		pendingScreen = 1001;
		checkDay();
		// With forceTransition false, `which` is a tab code looked up in menuOrder, and if it is
		// not found menuIndex stays as it was. With true it is used directly as a position.
		if (!forceTransition) {
			for (int i = 0; i < menuOrder.length; i++) {
				if (which != menuOrder[i]) {
					continue;
				}
				menuIndex = i;
				break;
			}
		} else {
			menuIndex = which;
		}
		submenus[menuIndex].reset();
	}

	public static boolean isDressUpPage(int id) {
		return id >= 11 && id <= 15;
	}

	private void handleMenuChoice() {
		// Clears the flag that keeps scroll state, so the opened screen starts reset.
		trans = false;
		// Works from the tab code at the current position, not from the position itself.
		byte selected = menuOrder[menuIndex];
		switch (selected) {
		case 0:
			pendingScreen = 1001;
			pendingResult = 1;
			break;
		case 1:
		case 2:
			// Tabs that need progress send the player to setup notice 36 until progress is
			// enabled.
			if (!DCAmnesia.progress.isEnabled()) {
				pendingScreen = 36;
			} else {
				// The snapshot is taken before the dress-up pages open, presumably so hasChanged
				// can later compare against it.
				DCAmnesia.progress.snapshot();
				pendingScreen = 11;
			}
			break;
		case 3:
			if (!DCAmnesia.progress.isEnabled()) {
				pendingScreen = 36;
				break;
			}
			if (DCAmnesia.hasTableLink || DCAmnesia.hasLink) {
				// Game mode 1, or a link without a table link, goes straight to cafe menu 68.
				// Otherwise the first run shows 76, and a logged-out player sees 41.
				if (DCAmnesia.gameMode == 1 || !DCAmnesia.hasTableLink) {
					pendingScreen = 68;
					break;
				}
				if (firstRun) {
					firstRun = false;
					pendingScreen = 76;
				} else if (!DCAmnesia.session.isLoggedIn()) {
					pendingScreen = 41;
				} else {
					pendingScreen = 68;
				}
			} else {
				pendingScreen = 69;
			}
			break;
		case 4:
			if (!DCAmnesia.progress.isEnabled()) {
				pendingScreen = 36;
			} else {
				pendingScreen = 85;
			}
			break;
		case 5:
			pendingScreen = 78;
			break;
		case 6:
			pendingScreen = 75;
			break;
		case 7:
			pendingScreen = 17;
			break;
		case 8:
			// Stays on the tab bar and reports result 3 to the caller.
			switchMenu(8, false);
			pendingResult = 3;
			break;
		case 9:
			pendingScreen = 70;
			break;
		}
	}

	public final int stepFrame(int dt) {
		// A queued screen is applied at the start of the step, before events are handled, so
		// handlers see the new screen.
		if (pendingScreen != -1) {
			changeScreen(pendingScreen);
			pendingScreen = -1;
		}
		updateSlide(dt);
		if (screenId < 1000) {
			handleMenuEvents();
		} else {
			updateTabScreens();
		}
		// While the banner is active it animates and counts down. Otherwise the welcome sprite 205
		// animates when the welcome is due.
		if (isOverlayActive()) {
			overlay.update(DCAmnesia.frameDelta);
			overlayTimer -= dt;
			if (overlayTimer <= 0)
				overlayShown = false;
		} else if (DCAmnesia.session.isWelcomeDue(false)) {
			spriteCache[205].update(DCAmnesia.frameDelta);
		}
		// A new result is returned for this frame only; the next frame sees pendingResult back at
		// 0 and returns 0. Results other than 0, 2, 3 and 17 also clear screenId, leaving the
		// menus.
		if (pendingResult != result) {
			result = pendingResult;
			pendingResult = 0;
			if (result != 3 && result != 2 && result != 0
					&& result != 17) {
				screenId = -1;
			}
		}
		return result;
	}

	private void updateTabScreens() {
		switch (screenId) {
		case 1000:
			// handleIntro always queues another screen (1001, 65 or 106), so screen 1000 is never
			// rendered.
			handleIntro();
			break;
		case 1001:
			{
			spriteCache[196].update(DCAmnesia.frameDelta);
			spriteCache[195].update(DCAmnesia.frameDelta);
			submenus[menuIndex].update(DCAmnesia.frameDelta);
			if (pendingPrompt) {
				// The tab is opened from the update step rather than from handleKey, because
				// handleKey runs while no screen is pending.
				handleMenuChoice();
				pendingPrompt = false;
			}
			break;
		}
		default:
			break;
		}
	}

	private void handleMenuEvents() {
		int[] ev;
		// Any event resets the scroll-keeping flag. Handlers that want to keep scroll position set
		// it again.
		if ((ev = menus[screenId].update(DCAmnesia.frameDelta)) != null) {
			trans = false;
		}
// Events {0, code} are option events. Cases that break out of block1 skip the screen-16 and
// dress-up code after the switch. Only a plain break (codes 10 and 28, or 30 outside screen 82)
// reaches that code.
block1: {
		if (ev != null && ev[0] == 0) {
			switch (ev[1]) {
			case 1:
				if (screenId == 7) {
					pendingScreen = 68;
				} else if (screenId == 36) {
					if (DCAmnesia.hasTableLink) {
						pendingScreen = 80;
					} else {
						pendingScreen = 16;
					}
				} else if (screenId == 101) {
					pendingResult = 22;
				} else if (screenId == 65) {
					pendingScreen = 1001;
				} else if (screenId == 83 || screenId == 16
						|| screenId == 82 || screenId == 66
						|| screenId == 89 || (screenId >= 48 && screenId <= 64))
				{} else
					switchMenu(menuIndex, true);
				break block1;
			case 2:
				if (screenId == 46) {
					GameMidlet.getInstance().finished = true;
				} else if (screenId == 19) {
					// Returns at once, so nothing after the switch runs for this screen.
					requestScreen(5);
					return;
				} else if (screenId == 18) {
					requestScreen(5);
				} else if (screenId == 47) {
					// The formatted strings are not kept or shown here.
					Device.formatText(Device.getText(397),
							new String[] { DCAmnesia.session.passcode });
					Device.formatText(Device.getText(423),
							new String[] { DCAmnesia.session.passcode });
					switchMenu(0, false);
					pendingResult = 2;
				} else if (screenId == 40 ||
						screenId == 41 || screenId == 20) {
					// Leaving for login: game mode is reset, and result 6 ends the menu session
					// for the caller.
					DCAmnesia.gameMode = 0;
					DCAmnesia.loginRequired = false;
					pendingResult = 6;
				} else if (screenId == 37){ overlay = null;
				overlayShown = false;
				pendingResult = 4;
				}
				else if (screenId == 76) pendingScreen = 77;
				else if (screenId == 102) {
					buildInfoMenu();
					fromInvite = true;
					pendingScreen = 93;
				}
				break block1;
			case 5:
				// Back key: keeps the scroll state of the screen being returned to. Each screen
				// goes back to its parent, and anything unlisted returns to the tab bar.
				trans = true;
				if (screenId == 90) {
					pendingScreen = 16;
				} else if (screenId == 78) {
					switchMenu(menuIndex, true);
					pendingResult = 21;
				} else if (screenId != 17 &&
						screenId != 75 &&
						screenId != 70){
					if (screenId == 89) {
						pendingScreen = 67;
					}
					else if
				(DCAmnesia.hasTableLink
							&& (screenId == 67 || screenId == 82
									|| screenId == 69 || screenId == 66)) {
						pendingScreen = 68;
					} else if (!DCAmnesia.hasTableLink
							&& screenId == 69) {
						if (!DCAmnesia.hasLink)
							switchMenu(menuIndex, true);
						else
							pendingScreen = 68;
					} else if (screenId == 97 || screenId == 98) {
						pendingScreen = 82;
					} else if (screenId == 96) {
						pendingScreen = 97;
					} else if (screenId == 93) {
						// Info screen 93 returns to invite prompt 102 when it was opened from
						// there, otherwise to 82. Outside mode 0 it returns to 97.
						if (DCAmnesia.getGameMode() == 0) {
							if (fromInvite) {
								fromInvite = false;
								pendingScreen = 102;
							} else {
								pendingScreen = 82;
							}
						} else {
							pendingScreen = 97;
						}
					} else if (screenId == 23
							|| screenId == 24
							|| screenId == 25
							|| (screenId >= 26 && screenId <= 35)) {
						pendingScreen = 75;
					} else if (screenId == 86) {
						pendingScreen = 85;
					} else if (screenId >= 48 && screenId <= 64) {
						// Trophy lists 48..64 return to slot chooser 86 only when the table link
						// is online and the mode is not 1.
						if (DCAmnesia.hasTableLink) {
								if (DCAmnesia.gameMode == 1) {
									pendingScreen = 85;
								} else {
									pendingScreen = 86;
								}
						} else
							pendingScreen = 85;
					} else if (screenId == 83) {
						pendingScreen = 80;
					} else if (screenId == 92) {
						pendingScreen = 91;
					} else if (screenId == 101) {
						pendingScreen = backScreen;
					} else if (screenId == 91) {
						// Raises result 15 and queues screen 85.
						pendingResult = 15;
						pendingScreen = 85;
					}else{
						switchMenu(menuIndex,
								true);}
				} else{
					switchMenu(menuIndex,
							true);}
				break block1;
			case 6:
				pendingScreen = 46;
				break block1;
			case 7:
				if (screenId == 46) {
					pendingScreen = 1001;
				}else
				if (screenId == 37) {
					pendingScreen = 78;
				} else if (screenId == 19
						|| screenId == 20) {
					switchMenu(menuIndex, true);
					pendingResult = 20;
				} else if (screenId == 76) {
					// Confirming the first-run screen without progress goes to setup first, and
					// logged-out players go to 41. A logged-in player with progress stays where
					// they are.
					if (!DCAmnesia.progress.isEnabled()) {
						pendingScreen = 36;
						break block1;
					}
					if (!DCAmnesia.session.isLoggedIn()) {
						pendingScreen = 41;
					}
				} else if (screenId == 102)
				pendingScreen = 103;
				else {
					if (screenId == 41) {
						pendingResult = 20;
					}
					switchMenu(menuIndex, true);
				}
				break block1;
			case 10:
			case 28:
				break;
			case 13: /* fall-through */
			case 12:
				if (screenId == 45) {
					pendingScreen = 41;
				} else if (screenId == 82) {
					pendingScreen = 97;
				}
				break block1;
			case 15:
				trans = true;
				if (screenId == 99) {
					// Resume from suspend: previous state 12 returns with result 3, and previous
					// state 5 jumps straight to 85 without changeScreen, raising result 17. Other
					// cases return to returnScreen, with a random sound unless returning to a
					// quiet screen.
					if (DCAmnesia.previousState == 12) {
						DCAmnesia.previousState = -1;
						pendingResult = 3;
						pendingScreen = returnScreen;
					} else if (DCAmnesia.previousState == 5) {
						pendingResult = 17;
						screenId = 85;
						playRandomSound();
					} else {
						pendingScreen = returnScreen;
						if (returnScreen != 78 && returnScreen != 37 && returnScreen != 79
								&& returnScreen != 105) {
							playRandomSound();
						}
					}
				}
				break block1;
			case 20:
				{
				String url;
				// Only screen 70 opens the link, and only when the property is not "nolink".
				if (screenId == 70 && !(url = Device.getAppProperty(10)).equals("nolink")) {
					GameMidlet.openUrl(url);
				}
				break block1;
				}
			case 29:
				requestScreen(5);
				break block1;
			case 30:
				if (screenId == 82) {
					pendingScreen = 93;
					break block1;
				}
				break;
			case 102:
				// Code 102 belongs only to intro popup 106. The follow-up comes from introAction,
				// with 5 (welcome) and 6 (login) handled and any other value returning to the tab
				// bar.
				if (screenId != 106) {
					break block1;
				}
				if (introAction == 5) {
					requestScreen(5);
					break block1;}
				if (introAction == 6) {
					DCAmnesia.gameMode = 0;
					DCAmnesia.loginRequired = false;
					pendingResult = 6;
				} else {
					switchMenu(menuIndex, true);
				}
				break block1;
			default:
				break block1;
			}
			// Leaving setup screen 16: with a table link the player must enter or confirm a name
			// (90 or commitName), otherwise progress is enabled at once and the pages rebuilt.
			if (screenId == 16) {
				if (DCAmnesia.hasTableLink) {
					if (DCAmnesia.pendingUser == null) {
						pendingScreen = 90;
						return;
					}
					// A name supplied beforehand is used without asking, and result 18 is raised.
					commitName(DCAmnesia.pendingUser);
					DCAmnesia.pendingUser = null;
					pendingResult = 18;
					return;
				}
				DCAmnesia.progress.setEnabled(true);
				buildDressUpPages();
				switchMenu(menuIndex, true);
				return;
			}
			// Leaving a dress-up page: when changes were made, offer to save (19 if logged in, 20
			// if not). Otherwise raise result 20 and return to the tab bar.
			if (isDressUpPage(screenId)) {
				if (DCAmnesia.hasTableLink && DCAmnesia.progress.hasChanged()
						&& DCAmnesia.session.isLoggedIn() && DCAmnesia.gameMode != 1) {
					pendingScreen = 19;
					return;
				}
				if (DCAmnesia.hasTableLink && DCAmnesia.progress.hasChanged()
						&& DCAmnesia.gameMode != 1) {
					pendingScreen = 20;
					return;
				}
				pendingResult = 20;
				switchMenu(menuIndex, true);
				return;
			}
		}
		}
		// Events {1, value} are row selections, where value is the number given to addRow: a
		// screen index to open or a 5xx action code.
		if (ev != null) {
			if (ev[0] == 1) {
				if (screenId >= 11 && screenId <= 15) {
					int page = screenId - 11;
					// Only entries up to getPreviousIndex can be chosen, and choosing the current
					// entry does nothing.
					if (ev[1] <= DCAmnesia.progress
							.getPreviousIndex()) {
						if (ev[1] == DCAmnesia.progress
								.getSlot(page)) {
							return;
						}
						DCAmnesia.progress.setSlot(page, ev[1]);
						// The marker icon moves from the saved row to the cursor row, and the menu
						// is laid out again so the icon change shows.
						int oldPos = cursorPositions[screenId - 11];
						int newPos = menus[screenId].cursor;
						menus[screenId].setIcon(newPos, spriteCache[191]);
						menus[screenId].setIcon(oldPos, null);
						Progress.setFlag(ev[1], false);
						cursorPositions[screenId - 11] = newPos;
						menus[screenId].setSelected(newPos);
						menus[screenId].setSize(menus[screenId].width, menus[screenId].height);
						menus[screenId].layout();
					}
				} else {
					switch (screenId) {
						default:
							// Most screens treat a positive row value as the screen to open.
							if (ev[1] > 0) {
								pendingScreen = ev[1];
							}
							break;
						case 16:
							if (ev[1] == 500) {
								int gen = menus[16]
										.getValue(1);
								DCAmnesia.progress.generation = gen;
								break;
							}
							if (ev[1] == 501) {
								int variant = menus[16]
										.getValue(0);
								DCAmnesia.progress.variant = variant;
							}
							break;
						case 66:
							if (ev[1] == 503) {
								requestScreen(8);
								dialogValues[0] = menus[66]
										.getText(0);
							}
							break;
						case 67:
							if (ev[1] == 89) {
								pendingScreen = ev[1];
								break;
							}
							if (ev[1] == 505) {
								requestScreen(10);
								break;
							}
							requestScreen(9);
							// Any other roster row sends that player's title through result 9.
							dialogValues[0] = rosterTitles[ev[1]];
							break;
						case 68: /* fall-through */
						case 74:
							if (ev[1] == 504) {
								// Actions that need an account go to login screen 101 when login
								// is required, remembering this screen for the return.
								if (DCAmnesia.loginRequired) {
									backScreen = screenId;
									pendingScreen = 101;
									break;
								}
								buildRosterMenu();
								pendingScreen = 67;
								break;
							}
							if (DCAmnesia.hasLink
									&& ev[1] == 507) {
								pendingScreen = 68;
								pendingResult = 3;
								break;
							}
							if (ev[1] == 513) {
								buildInfoMenu();
								pendingScreen = 82;
								break;
							}
							if (ev[1] == 66) {
								if (DCAmnesia.loginRequired) {
									backScreen = screenId;
									pendingScreen = 101;
									break;
								}
							}
							pendingScreen = ev[1];
							break;
						case 75:
							pendingScreen = ev[1];
							break;
						case 77:
							if (ev[1] == 504) {
								if (menus[77].getText(0).length() <= 0) {
									break;
								}
								requestScreen(6);
								pendingJoinCode = menus[77]
										.getText(0);
							}
							break;
						case 78:
							if (ev[1] == 102) {
								// Sound choice 0 maps to mode 0 and any other choice to mode 3.
								// The same mode sets sound and vibration, and a sample plays so
								// the change can be heard.
								int mode = menus[78]
										.getValue(4) == 0 ? 0 : 3;
								Device.setSoundMode(mode);
								Device.setVibration(mode);
								Device.playSound(65595, 1);
								break;
							}
							if (ev[1] == 37) {
								pendingScreen = 37;
								break;
							}
							GameScreen.getInstance();
							break;
						case 96:
							if (ev[1] == 514) {
								dialogValues[0] = DCAmnesia.progress.name;
								dialogValues[1] = menus[96]
										.getText(0);
								pendingResult = 14;
							}
							break;
						case 91:
							if (ev[1] == 512) {
								requestScreen(13);
								// The chosen ranking row is passed as its cursor position, in text
								// form.
								dialogValues[0] = menus[91].cursor
										+ "";
							}
							break;
						case 79:
						case 97:
							if (ev[1] == 515) {
								// In game mode 2 the extra form 96 is asked first. Otherwise
								// result 16 is raised through requestScreen.
								if (DCAmnesia.getGameMode() == 2) {
									pendingScreen = 96;
								} else {
									requestScreen(16);
								}
								break;
							}
							pendingScreen = ev[1];
							break;
						case 85:
							if (ev[1] == 511) {
								checkSession();
								break;
							}
							if (ev[1] == 516) {
								// Code 516 queues screen 85 again and raises result 17.
								pendingScreen = 85;
								pendingResult = 17;
							} else {
								pendingScreen = ev[1];
							}
							break;
						case 89:
							if (ev[1] == 504) {
								if (menus[89].getText(0).length() <= 0) {
									break;
								}
								requestScreen(9);
								dialogValues[0] = menus[89]
										.getText(0);
							}
							break;

						case 83:
							if (ev[1] == 509) {
								dialogValues[0] = menus[83].getText(0);
								dialogValues[1] = menus[83]
										.getText(1);
								pendingResult = 7;
								// Submitting the login form clears the login requirement and the
								// first-run flag.
								DCAmnesia.loginRequired = false;
								firstRun = false;
							}
							break;
						case 93:
							if (ev[1] == 510) {
								dialogValues[0] = menus[93]
										.getText(0);
								pendingResult = 11;}
							break;
					}
				}
			}
		}
	}

	/**
	 * Trophy upload needs progress (else 36) and a login (else 40); when both hold, result 12 is
	 * raised.
	 */
	private void checkSession() {
		if (!DCAmnesia.progress.isEnabled()) {
			pendingScreen = 36;
		} else if (!DCAmnesia.session.isLoggedIn()) {
			pendingScreen = 40;
		} else {
			requestScreen(12);
		}
	}

	private void updateSlide(int dt) {
		// Zoom: the panel grows as slideTick climbs to 512. Example: width 200 and slideTick 256
		// give step 100 and an offset of 100. The offset never goes above width - 10.
		if (sliding) {
			int stop = Math.min(slideTick, 512);
			int step = screenWidth * stop >> 9;
			slideTick += dt;
			slideOffset = screenWidth - step;
			slideOffset = Math.min(slideOffset, screenWidth - 10);
			if (slideOffset < 0) {
				slideOffset = 0;
				sliding = false;
			}
		}
		// The page slide moves a fixed 35 pixels per frame, not per dt, and stops at 0.
		if (slideDir != 0) {
			int step = 35;
			slideX -= step;
			if (slideX <= 0) {
				slideX = 0;
				slideDir = 0;
			}
		}
	}

	private void changeScreen(int id) {
		// Dress-up pages and title screens open without the zoom; every other menu screen zooms
		// in.
		boolean zoomIn = !isDressUpPage(id) && !isTitleScreen(id);
		int oldId = screenId;
		screenId = id;
		DCAmnesia.requestRedraw();
		// When leaving a dress-up page (other than to 104 or the suspend screen 99), that page's
		// entry flags and their icons are cleared, so they do not persist.
		if (isDressUpPage(oldId)
				&& (id != 104 && id != 99)) {
			for (int i = 0; i < Progress.getEntryCount(); i++) {
				if (DCAmnesia.progress
						.getEntrySlot(i) != oldId - 11) continue;
				if (!Progress.hasFlag(i)) {
					continue;
				}
				menus[oldId].clearIcons(i);
				Progress.setFlag(i, false);
			}
		}
		if (id == 1001) {
			// Counts a day at most once per instance, and only while logged in, up to 5.
			if (DCAmnesia.session.isLoggedIn() && !dayCounted) {
				dayCounted = true;
				if (DCAmnesia.daysPlayed < 5) {
					DCAmnesia.daysPlayed++;
				}
			}
			// On reaching 5 days in mode 0, prompt 102 replaces the tab bar, and raising the count
			// to 6 keeps it from showing again.
			if (DCAmnesia.daysPlayed == 5 && DCAmnesia.getGameMode() == 0) {
				screenId = 102;
				DCAmnesia.daysPlayed++;
			} else {
				submenus[menuIndex].layout();
				Device.clearKeyHints();
				Device.setKeyHint(0, 0);
				Device.setKeyHint(6, 0);
			}
		} else if (id != oldId && (id == 78 || id == 37 || id == 79)) {
			Device.stopSound();
		}
		if (screenId < 1000) {
			if (zoomIn) {
				slideOffset = (screenWidth << 1) / 3;
				slideTick = 0;
				sliding = true;
			} else {
				slideOffset = 0;
				sliding = false;
			}
			// A screen is reset unless the scroll-keeping flag is set; the flag is then cleared
			// except for screen 78 or after result 2.
			if (!trans) {
				menus[screenId].reset();
			} else if (screenId != 78 && result != 2) {
				trans = false;
			}
			menus[screenId].layout();
			// Name entry screen 90 always opens in edit mode, and other screens resume editing if
			// they were editing.
			if (id == 90) {
				menus[screenId].setEditing(true);
				return;
			}
			if (menus[screenId].isEditing()) {
				menus[screenId].setEditing(true);
			}
		}
	}

	public final void render(Graphics g) {
		// Nothing is drawn while a screen change is queued, since the screen and menus may not
		// match yet.
		if (pendingScreen != -1) {
			return;
		}
		// Screen 1000 takes this branch too, but it always has a screen pending.
		if (screenId <= 1000) {
			if (isTitleScreen(screenId)) {
				renderMenuWithSprites(g);
			} else if (!isDressUpPage(screenId) && screenId != 16) {
				// The background is redrawn only when requested, and menu panels are drawn over
				// the previous frame.
				if (DCAmnesia.repaintNeeded) {
					DCAmnesia.repaintNeeded = false;
					renderBackground(g);
				}
				// The tab strip is drawn only while it is sliding away.
				if (scrollOffset < scrollMax) {
					renderTitle(g);
				}
				renderSlide(g);
			} else {
				renderDressUp(g);
			}
		} else {
			renderBackground(g);
			// Screens 1003 to 1005 show the background without the tab strip.
			if (screenId != 1003 && screenId != 1004
					&& screenId != 1005) {
				renderTitle(g);
			}
		}
		// The banner is drawn last, over the whole top of the screen, and when shown it replaces
		// the welcome sprite.
		if (isOverlayActive()) {
			int h = overlay.outerHeight;
			GameScreen.drawFrame(g, 0, 0, Device.getWidth(), h, 0);
			overlay.paint(g, 0, 0);
			return;
		}
		if (DCAmnesia.session.isWelcomeDue(false)) {
			spriteCache[205].paint(g, spriteCache[205].getAnchorX(), spriteCache[205].getAnchorY());
		}

	}

	public final boolean isOverlayActive() {
		// The banner shows only on the tab screens, never over a menu screen.
		return overlayShown && !isInMenu();
	}

	private void renderMenuWithSprites(Graphics g) {
		renderBackground(g);
		int w, h;
		w = menus[screenId].width;
		h = menus[screenId].height;
		int x = Device.getWidth() - w >> 1;
		int y = 10;
		// Title screens are centred horizontally at y = 10, with frame palette 8 when highlighted
		// and 4 otherwise.
		drawPanel(g, x, y, w, h, highlighted ? 8 : 4);
		menus[screenId].paint(g, x, y);
	}

	private void renderSlide(Graphics g) {
		int w = menus[screenId].width;
		int h = menus[screenId].height;
		int x = Device.getWidth() - w >> 1;
		int y = Device.getHeight() - h >> 1;
		// During zoom the panel shrinks by slideOffset around the screen centre, with each side at
		// least 5 pixels. Content is drawn only once the zoom is done.
		if (slideOffset != 0) {
			int vx = Device.getWidth() >> 1;
			int vy = h >> 1;
			y += vy;
			h -= slideOffset;
			h = Math.max(h, 5);
			y -= h >> 1;
			w -= slideOffset;
			w = Math.max(w, 5);
			x = vx - (w >> 1);
		}
		drawPanel(g, x, y, w, h, 0);
		if (slideOffset == 0)
			menus[screenId].paint(g, x, y);
	}

	private void renderDressUp(Graphics g) {
		int w = menus[screenId].width;
		int h = menus[screenId].height;
		int x = Device.getWidth() - w >> 1;
		// Dress-up panels sit 5 pixels above the status bar and shrink toward their bottom edge
		// during zoom.
		int y = Device.getHeight() - Device.getStatusBarHeight() - h
				- 5;
		if (slideOffset != 0) {
			int by = y + h;
			h -= slideOffset;
			h = Math.max(h, 5);
			y = by - h;
			w -= slideOffset;
			w = Math.max(w, 5);
		}
		renderHud(g);
		if (screenId >= 11 && screenId <= 15) {
			int dx = x + w;
			int level = screenId - 11;
			// The page indicator uses frame = page index, and arrow sprites 197 and 198 sit on
			// either side of it.
			spriteCache[190].setFrame(level);
			spriteCache[190].paint(g, dx, y - 3);
			dx -= spriteCache[190].getAnchorX();
			int dy = y - 3 - spriteCache[190].getAnchorY()
					+ (spriteCache[190].getHeight() >> 1);
			spriteCache[197].paint(g, dx, dy);
			dx += spriteCache[190].getWidth();
			spriteCache[198].paint(g, dx, dy);
		}
		// During a slide both pages are drawn, the old one leaving and the new one entering,
		// offset by the remaining slideX.
		if (slideDir == -1) {
			drawPanel(g, x - (Device.getWidth() - x - slideX), y, w, h, 0);
			menus[slideFrom].paint(g, x - (Device.getWidth() - x - slideX), y);
			drawPanel(g, x + slideX, y, w, h, 0);
			menus[screenId].paint(g, x + slideX, y);
		} else if (slideDir == 1) {
			drawPanel(g, x + (Device.getWidth() - x - slideX), y, w, h, 0);
			menus[slideFrom].paint(g, x + (Device.getWidth() - x - slideX), y);
			drawPanel(g, x - slideX, y, w, h, 0);
			menus[screenId].paint(g, x - slideX, y);
		} else {
			drawPanel(g, x, y, w, h, 0);
			if (slideOffset == 0)
				menus[screenId].paint(g, x, y);
		}
	}

	private static boolean isTitleScreen(int id) {
		// Screens 0..8 count as title screens: drawn at the top, with their own colours and no
		// zoom.
		return id >= 0 && id <= 8;
	}

	public final void renderBackground(Graphics g) {
		int x, y;
		// The background is centred on the screen, adjusted by the first layer's offsets.
		x = (Device.getWidth() - sprites[0].getWidth() >> 1);
		x -= sprites[0].offsetX;
		y = (Device.getHeight() - sprites[0].getHeight() >> 1);
		y -= sprites[0].offsetY;
		// When the background does not cover the display, a full-screen panel fills the edges
		// first.
		boolean borders = sprites[0].getWidth() < Device.getWidth()
					|| sprites[0].getHeight() < Device.getHeight();
		borders |= y + sprites[0].getHeight() + sprites[0].offsetY < Device
						.getHeight();
		if (borders) {
			Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(),
					12285730, 10699793, 4);
		}
		for(int i = 0; i < sprites.length; i++) {
			if(sprites[i] != null) {
				sprites[i].paint(g, x, y);
			}
		}

		// Offsets into spriteData for the first four slot entries. Entries 2 and 3 are drawn with
		// the flag set.
		int[] order = new int[] { 8, 4, 7, 9 };
		for (int i = 0; i < DCAmnesia.session.slotCount && i < 4; i++) {
			Progress entry;
			if ((entry = DCAmnesia.session.getSlotData(i)) == null) {
				continue;
			}
			boolean f = i >= 2;
			// Each slot entry gets its layout offset only while it is painted, and the offset is
			// reset afterward.
			entry.applyOffset(spriteData, order[i]);
			entry.paint(g, x, y, f);
			entry.resetOffset();
		}
		// Layer 25 is painted again after the slot entries, so it ends up on top of them.
		sprites[25].paint(g, x, y);
	}

	private void renderHud(Graphics g) {
		boolean levelView = screenId >= 11 && screenId <= 15;
		int summaryTextX = Device.getWidth() / 5;
		summaryTextX -= slideOffset;
		// The whole sum is shifted, since + binds tighter than >>. Example: height 320, status bar
		// 20 and base size 40 give (320 - 20 + 80) >> 2 = 95.
		int stripY = Device.getHeight() - Device.getStatusBarHeight()
				+ (DCAmnesia.progress.getBaseSize() << 1) >> 2;
		int barY = stripY - titleY - 5;
		// the popup backdrop is drawn once whenever the zoom animation starts
		if (slideOffset > 0 && backdropPending) {
			renderPopup(g);
			backdropPending = false;
		}
		// The backdrop is re-armed once the zoom is over, so the next zoom draws it again.
		if (slideOffset <= 0 && !backdropPending) {
			backdropPending = true;
		}

		// The panel's height shrinks by twice slideOffset, so the area it covers grows as the zoom
		// progresses.
		Menu.drawPanel(g, 0, 0, Device.getWidth(),
				Device.getHeight() - (slideOffset << 1), 12285730,
				10699793, 4);

		g.setColor(196, 119, 35);
		g.fillRect(0, stripY - titleY, Device.getWidth(), 3);
		g.fillRect(0, barY, Device.getWidth(), titleY - 5);
		// The progress figure is drawn over the strip only on the dress-up pages and setup screen
		// 16.
		if (levelView || screenId == 16) {
			spriteCache[1].paint(g, summaryTextX, stripY);
			DCAmnesia.progress.paint(g, summaryTextX, stripY, false);
		}
	}

	private void drawPanel(Graphics g, int x, int y, int w, int h, int palette) {
		// Title screens use one colour pair and all other screens use another. The frame palette
		// is given by the caller.
		if (isTitleScreen(screenId)) {
			Menu.drawPanel(g, x, y, w, h,
					16043373, 16051417, 4);
		} else {
			Menu.drawPanel(g, x, y, w, h,
					10397814, 12632627, 4);
		}
		GameScreen.drawFrame(g, x, y, w, h, palette);

	}

	private void renderTitle(Graphics g) {
		DCAmnesia.requestRedraw();
		// On the tab screens the strip rises 10 pixels per frame until fully shown. On menu
		// screens it sinks 10 per frame until it reaches scrollMax.
		if (screenId >= 1000 && scrollOffset > 0) scrollOffset -= 10;
		else if (screenId >= 1000) {
		} else if (scrollOffset < scrollMax) {
			scrollOffset += 10;
		}

		int menuW = submenus[menuIndex].width;
		int menuH = submenus[menuIndex].outerHeight;
		int menuX = Device.getWidth() - menuW >> 1;
		// The resting place is 20 pixels plus the strip height above the bottom edge, and
		// scrollOffset pushes it lower.
		int base = 20 + menuH;
		int menuY = Device.getHeight() - base;
		menuY += scrollOffset;
		GameScreen.drawFrame(g, menuX, menuY, menuW, submenus[menuIndex].outerHeight, 0);
		submenus[menuIndex].paint(g, menuX, menuY);
		// Sprite 196 is centred above the strip and 195 below it.
		spriteCache[196].paint(g, menuX + (menuW >> 1), menuY - 2);
		spriteCache[195].paint(g, menuX + (menuW >> 1),
				menuY + menuH + 2);
	}

	/**
	 * Frees only sprites loaded as needed (flag 2), resetting their flags so they load again.
	 * Optional sprites (flag 5) stay cached.
	 */
	public final void releaseSprites() {
		for (int i = 0; i < spriteCache.length; i++) {
			if (spriteFlags[i] == 2) {
				if (spriteCache[i] != null) {
					spriteCache[i] = null;
					spriteFlags[i] = 0;
				}
			}
		}
		cachedImage = null;
		sprites = null;
		iconImage = null;
	}

	public final boolean isInMenu() {
		return screenId < 1000;
	}

	private void checkDay() {
		// The first call records today without showing anything.
		if (DCAmnesia.progress.lastDay == 0) {
			DCAmnesia.progress.lastDay = currentDay();
		}
		if (DCAmnesia.progress.lastDay != currentDay()) {
			int days = currentDay() - DCAmnesia.progress.lastDay;
			// The message appears only when GameScreen.countOf maps the day gap to a text id. On
			// -1, lastDay stays as it was and the check repeats next time.
			int textKey = GameScreen.countOf(days);
			if (textKey != -1) {
				String msg = Device.getText(430);
				msg = Device.formatText(msg,
						new String[] { Device.getText(textKey) });
				// Row 0 of screen 65 is set to the formatted message every time it is shown.
				menus[65].addRow(0, 1, msg, (Image[])null, 0);
				menus[65].setSize(screenWidth, screenHeight);
				pendingScreen = 65;
				DCAmnesia.progress.lastDay = currentDay();
			}
		}
	}

	public static void playRandomSound() {
		int id = 65592;
		// Chooses one of three sounds with equal chance.
		int r = GameScreen.nextRandom() % 3;
		if (r == 1)
			id = 65593;
		else if (r == 2)
			id = 65594;
		Device.playSound(id, -1);
	}

	private static int currentDay() {
		// Whole days since the Unix epoch, counted in UTC.
		return (int) (System.currentTimeMillis() / 86400000);
	}

	/**
	 * levelTable maps the strings "0", "1", ... to keys in rankTable, and each entry is a
	 * Hashtable whose "tl" is the title. Every row carries 512, so the screen-91 handler uses the
	 * cursor to tell rows apart.
	 */
	public final void buildRankingMenu(Hashtable rankTable, Hashtable levelTable) {
		int rowCount = levelTable.size();
		menus[91] = new Menu();
		menus[91].setLayout(0, rowCount, 0);
		menus[91].addHeader(Device.getText(411), null, 1);
		for(int i = 0; i < rowCount; i++) {
			Hashtable entryTable = (Hashtable)rankTable.get(levelTable.get("" + i));
			String title = (String)entryTable.get("tl");
			menus[91].addRow(i, 0, title, (Image[])null, 512);
		}
		menus[91].setOption(0, 0);
		menus[91].setOption(5, 1);
		menus[91].setSize(screenWidth, screenHeight);
	}

	public final void buildScoreMenu(Hashtable rankTable, String levelName) {
		// "td" is a table whose row 0 holds column names; the column named "rank" is found by
		// scanning that row.
		Hashtable entryTable = (Hashtable)rankTable.get(levelName);
		String[][] values = (String[][])entryTable.get("td");
		menus[92] = new Menu();
		menus[92].setLayout(1, values.length + 1, 0);
		menus[92].addHeader((String)entryTable.get("tl"), null, 1);
		int rankIndex = -1;
		for(int i = 0; i < values[0].length; i++) {
			if((values[0][i]).equals("rank")) {
				rankIndex = i;
				break;
			}
		}
		int lastRank = 1;
		int rowCount = 0;
		boolean ellipsed = false;
		for(int i = 1; i < values.length; i++){
			String rowValue = "";
			for(int j = 0; j < values[i].length; j++){

				// Rank gets ". ", the second-last column ": ", the last nothing, and the others a
				// space. Example: ["4", "p1", "120"] with rank at column 0 gives "4. p1: 120".
				if (j == rankIndex)
					rowValue += values[i][j] + ". ";
				else if (j == values[i].length - 2)
					rowValue += values[i][j] + ": ";
				else if (j == values[i].length - 1)
					rowValue += values[i][j];
				else
					rowValue += values[i][j] + " ";
			}
			int rank;
			// a gap in the ranks is shown once as an ellipsis row
			if (rankIndex > -1 && !ellipsed) {
				// Ranks must be numeric. Example: ranks 1, 2, 7 put "..." before the 7 row, and no
				// further gaps are checked after that.
				rank = Integer.parseInt(values[i][rankIndex]);
				if (rank > lastRank + 1) {
					menus[92].addRow(rowCount++, 1, "...", (Image[]) null, 0);
					ellipsed = true;
				}
				lastRank = rank;
			}
			menus[92].addRow(rowCount++, 1, rowValue, (Image[])null, 0);
		}
		menus[92].setOption(5, 1);
		menus[92].setSize(screenWidth, screenHeight);
	}

	public final void buildInfoMenu() {
		menus[82] = new Menu();
		menus[82].setLayout(1, 5, 0);
		menus[82].addHeader(Device.getText(451), null, 1);
		String str = Device.formatText(Device.getText(453),
				new String[] { DCAmnesia.progress.name });
		menus[82].addRow(0, 1, str, (Image[])null, 0);
		// A PIN shorter than 4 characters is replaced by text 468.
		if (DCAmnesia.getPin().length() < 4) {
			str = Device.formatText(Device.getText(454),
					new String[] { Device.getText(468)});
		} else {
			str = Device.formatText(Device.getText(454),
					new String[] { "" + DCAmnesia.getPin() });
		}
		menus[82].addRow(1, 1, str, (Image[])null, 0);
		str = Device.formatText(Device.getText(455),
				new String[] { "" + DCAmnesia.progress.getTotalScore() });
		menus[82].addRow(2, 1, str, (Image[])null, 0);
		str = Device.formatText(Device.getText(456),
				new String[] { "" + DCAmnesia.progress.getEarned() });
		menus[82].addRow(3, 1, str, (Image[])null, 0);
		// The last row and left option depend on game mode: code 30 in mode 0 leads to form 93,
		// code 12 in modes 1 and 2 leads to 97, and mode 3 gets no left option.
		switch (DCAmnesia.getGameMode()) {
			case 0:
				menus[82].addRow(4,1,"\\n"+Device.getText(457),(Image[])null,0);
				menus[82].setOption(30,0);
				break;
			case 1:
			case 2:
				menus[82].addRow(4,1,"\\n"+Device.getText(458),(Image[])null,0);
				menus[82].setOption(12,0);
				break;
			case 3:
				menus[82].addRow(4,1,"\\n"+Device.getText(459),(Image[])null,0);
				break;
		}
		menus[82].setOption(5, 1);
		menus[82].setSize(screenWidth, screenHeight);
	}

	private void commitName(String name) {
		// Enables progress under the given name and rebuilds the pages so they reflect it, then
		// continues the action that asked for the name.
		DCAmnesia.progress.setEnabled(true);
		DCAmnesia.progress.name = name;
		buildDressUpPages();
		// menuIndex 4 is a tab position, not a tab code. At that position the upload check runs;
		// elsewhere the current tab is opened.
		if (menuIndex == 4) {
			checkSession();
		} else {
			handleMenuChoice();
		}
	}

	public final void suspend() {
		// Shows suspend screen 99 and remembers the current screen. It does nothing when already
		// suspended, already queued, or no screen is shown.
		if (screenId != 99) {
			if (screenId != -1 && pendingScreen != 99) {
				returnScreen = screenId;
				pendingScreen = 99;
			}
		}
	}

	private void renderPopup(Graphics g) {
		// Draws the background and an empty centred panel the size of the menu area, as the
		// backdrop for the zoom.
		renderBackground(g);
		int x = (Device.getWidth() - screenWidth) >> 1;
		int y = ((Device.getHeight() - screenHeight) >> 1);
		Menu.drawPanel(g, x, y, screenWidth, screenHeight,
					10397814, 12632627, 4);
		GameScreen.drawFrame(g, x, y, screenWidth, screenHeight, 0);

	}

	private void requestScreen(int id) {
		// While login is required, every request except 5 is diverted to login screen 101, and the
		// current screen is saved for the return.
		if (DCAmnesia.loginRequired) {
			if (id != 5) {
				backScreen = screenId;
				pendingScreen = 101;
				return;
			}
		}
		pendingResult = id;
	}

	public final void reset() {
		// Drops the tab data and all menus. advanceLoad's final state has to run again before the
		// screens are used.
		labels = null;
		submenus = null;
		menus = new Menu[107];
	}
}
