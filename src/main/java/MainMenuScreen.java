/*
 * Runs a grid game's menus and rounds as one screen whose numbered states (0 to 17) each get a
 * Menu from rebuildPanels, are advanced by onKeyEvent and onFrame, and are drawn by paint. A round
 * goes from setup (2) through start (3), intro (4), pre-turn (5), play (6) and an end delay (7) to
 * the result states 8 and 9, where advanceRound applies up to two bonuses one at a time.
 * onGameLoad creates player and board once and binds them to Hud, which every paint path uses.
 * Lifetime bests and counters go to settingsData through saveStats and loadStats in one fixed
 * field order. A round in progress goes to saveData through saveResume and loadResume.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
	// text indices of the two round bonus labels
	private static final int[] RESULT_LABELS = { 3, 4 };

	/**
	 * Handed unchanged to the BaseScreen constructor together with TEXT_IDS.
	 */
	private static final int[] DATA_IDS = { 3 };

	private static final int[] TEXT_IDS = { 109 };

	// per-theme resource ids for image slots 36, 37 and 38
	private static final int[] THEME_IMAGES_36 = { 65537, 65538, 65539 };

	/**
	 * Each THEME_IMAGES array is indexed by selectedIndex in updateColorPalette, so it needs an
	 * entry for every theme the state-2 menu can offer, which is up to three.
	 */
	private static final int[] THEME_IMAGES_37 = { 65540, 65541, 65542 };

	private static final int[] THEME_IMAGES_38 = { 65543, 65544, 65545 };

	/**
	 * Filled in lifecycle step 1 and read by fixed index everywhere else, so any texts[k] read
	 * assumes that step has already run.
	 */
	public static String[] texts;

	/**
	 * Rows from data set 2. Each row's first two ints go into texts[58] to make one option label
	 * in state 2, and the row count sets how many options there are.
	 */
	public static int[][] levelData;

	/**
	 * Read in pairs: help page p, shown on screens 11 to 15, uses entry 2p as its title and 2p+1
	 * as its body, so ten entries are needed.
	 */
	private static String[] helpTexts;

	public static String[] hints;

	/**
	 * Set by computeViewSize to 80% of the device size. layoutMenu sizes menus to this value and
	 * to viewHeight.
	 */
	public static int viewWidth;

	public static int viewHeight;

	/**
	 * Set once in onGameLoad from FixedMath.max of the device seed and 28.
	 */
	public static int gameSeed;

	private GameBoard board;

	private PlayerState player;

	/**
	 * Theme picked in row 4 of the state-2 menu. It is also the index into the three THEME_IMAGES
	 * arrays.
	 */
	private int selectedIndex;

	/**
	 * Best mode-1 score for each option, indexed by player.option. It is raised while state 9
	 * paints and is saved with the stats.
	 */
	private int[] bestScores;

	/**
	 * Shortest mode-1 lap time for each option. Zero means no time has been recorded yet, so any
	 * nonzero lap replaces it.
	 */
	private int[] bestTimes;

	/**
	 * Best mode-2 total score and, below, the highest mode-2 kill count. Both are raised while
	 * state 9 paints.
	 */
	private int bestTotal;

	private int bestKills;

	/**
	 * Ten counters. Slot 0 counts round starts. Slot 1 counts entries into state 8. Slot 2 sums
	 * frame time outside states 0 and 2. Slots 3, 4 and 5 hold the most rounds, the most moves and
	 * the best score. Slots 6 to 9 count starts of modes 1, 4, 2 and 3.
	 */
	private int[] stats;

	/**
	 * Number of stages the mode-2 chooser offers. resetStats sets it to 1, reaching a stage at or
	 * past it raises it, and a resumed screen sets it to 200.
	 */
	private int optionCount;

	/**
	 * Statistics popup built by buildStatsPopup. It is null until then, and resetAll sets it back
	 * to null.
	 */
	private Menu popup;

	/**
	 * Counts entries into state 8 since the round was started from state 2. It is stored in the
	 * resume data and compared with stats[4] in finishRound.
	 */
	private int moveCount;

	/**
	 * Progress through results: -1 before any bonus, 0 or 1 while that bonus is shown, 2 when
	 * done. States 8 and 9 keep counting while it is below 2.
	 */
	private int phase;

	/**
	 * Two bonuses for the result states: slot 0 holds the solo bonus and slot 1 the stage bonus.
	 */
	private int[] results;

	/**
	 * Starts at -1 so the first updateColorPalette call always loads the themed images.
	 */
	private int lastSelected = -1;

	/**
	 * Guards onGameLoad so that board and player are created only once.
	 */
	private boolean initialized;

	/**
	 * Key hint ids for the left and right soft keys, where -1 means none. refreshPanel applies
	 * them only when the current state has no menu.
	 */
	private int softKeyLeft;

	private int softKeyRight;

	/**
	 * Requests one pass of refreshPanel on the next paint.
	 */
	private boolean needsRefresh;

	/**
	 * Each of the three icon arrays holds one Painter image twice and is filled in lifecycle step
	 * 3.
	 */
	private Image[] mode1Icons;

	private Image[] mode2Icons;

	private Image[] mode3Icons;

	/**
	 * Two sprites built from resource frames, reached through mainSpriteIndex and altSpriteIndex.
	 */
	private Sprite[] ANIMATION_SID;

	private int mainSpriteIndex = 0;

	private int altSpriteIndex = 1;

	/**
	 * Time the stage slider has been held, summed from frame times in onFrame.
	 */
	private int dragAccum;

	/**
	 * Slider drag direction: -1, 0 when idle, or +1.
	 */
	private int dragDirection;

	/**
	 * Slider value at the moment the drag began.
	 */
	private int dragBase;

	/**
	 * Becomes true on any frame outside play. The first play frame after that can flash the HUD,
	 * and frames in states 6 to 9 clear it.
	 */
	public static boolean interacted = false;

	public MainMenuScreen() {
		super(3, 15, 39, DATA_IDS, TEXT_IDS);
		this.bestScores = new int[3];
		this.bestTimes = new int[3];
		this.stats = new int[10];
		this.ANIMATION_SID = new Sprite[2];
		short[] mainFrames = Sprite.getResource(65612);
		this.ANIMATION_SID[this.mainSpriteIndex] = new Sprite(new short[][] { mainFrames, mainFrames,
				null }, false);
		short[] altFrames = Sprite.getResource(65638);
		this.ANIMATION_SID[this.altSpriteIndex] = new Sprite(new short[][] { altFrames, altFrames,
				null }, false);
		// The score, time and stats arrays must be allocated before this call, because resetStats
		// and the read loops index them.
		this.loadStats();
	}

	// game init
	private void onGameLoad() {
		// Runs only once, so later calls keep the same board and player and Hud stays bound to
		// them.
		if (!this.initialized) {
			this.initialized = true;
			Hud.init();
			this.board = new GameBoard();
			this.player = new PlayerState(this, this.board);
			Hud.bind(this.player, this.board);
			MainMenuScreen.gameSeed = FixedMath.max(Device.getSeed(), 28);
		}
	}

	public final int onScreenLoad(boolean beforeTransition){
		if (beforeTransition) return 4;
		return 1;
	}

	public final void handleLifecycle(boolean beforeTransition, int who) {

		// Before the transition, each value of who runs one loading step: 0 creates game objects,
		// 1 loads text tables, 2 loads stats, and 3 sizes the views and loads icons and level
		// rows. After the transition only the theme images are checked.
		if(beforeTransition) {
			switch (who) {
				case 0: {
					this.onGameLoad();
				}
				break;
				case 1: {
					MainMenuScreen.texts = (String[]) BaseScreen
							.loadData(3);
					MainMenuScreen.helpTexts = (String[]) BaseScreen
							.loadData(1);
					MainMenuScreen.hints = (String[]) BaseScreen
							.loadData(0);
				}
				break;
				case 2:{
					this.loadStats();
				}
				break;
				case 3:{
					this.computeViewSize();
					// Painter.images must already be filled at this point.
					this.mode1Icons = new Image[] { Painter.images[6], Painter.images[6] };
					this.mode2Icons = new Image[] { Painter.images[7], Painter.images[7] };
					this.mode3Icons = new Image[] { Painter.images[8], Painter.images[8] };
					MainMenuScreen.levelData = (int[][]) BaseScreen
							.loadData(2);
					HintManager.setScreen(this);
				}
				break;
				default:
					break;
			}
			return;
		}
		// Runs after the transition, so a theme picked in state 2 takes effect here.
		updateColorPalette();

	}

	// on pause
	public final void onPause() {
		super.onPause();
	}

	// reload the themed images when the selection changed
	private void updateColorPalette() {
		// Reloads slots 36 to 38 only when the theme index has changed, so repeated calls with the
		// same theme cost nothing.
		if (this.lastSelected != this.selectedIndex) {
			Painter.images[36] = Device.loadImage(THEME_IMAGES_36[this.selectedIndex]);
			Painter.images[37] = Device.loadImage(THEME_IMAGES_37[this.selectedIndex]);
			Painter.images[38] = Device.loadImage(THEME_IMAGES_38[this.selectedIndex]);
			this.lastSelected = this.selectedIndex;
		}
	}

	// builds the panel for the current state
	public final void rebuildPanels(int screen, boolean goBack) {
		// Both soft-key hints are cleared and a refresh is requested before the switch, so each
		// state sets only the keys it needs.
		this.softKeyLeft = -1;
		this.softKeyRight = -1;
		this.needsRefresh = true;
		// Switches on the base class's current state, not on the screen argument. Only help pages
		// 11 to 15 read screen.
		switch (super.currentScreen()) {
			case 0:{
				// On goBack the existing menu 0 is kept and only its row 0 is updated below.
				if (!goBack){
					if (this.resumed) {
						this.optionCount = 200;
					}
					this.menus[0] = MainMenuScreen.createMenu(MainMenuScreen.texts[37], 4, 0, 13);
					this.menus[0].addRow(1, 0, MainMenuScreen.texts[52], this.mode1Icons, 1);
					this.menus[0].addRow(2, 0, MainMenuScreen.texts[53], this.mode2Icons, 2);
					this.menus[0].addRow(3, 0, MainMenuScreen.texts[54], this.mode3Icons, 3);
				}
				// Row 0 (continue) is added when save data exists and removed otherwise, so the
				// menu matches the save on every entry.
				if (super.hasSaveData()) {
					this.menus[0].addRow(0, 0, MainMenuScreen.texts[6], this.ANIMATION_SID[this.altSpriteIndex], 0);
					break;
				}
				this.menus[0].removeRow(0);
			}
			break;
			case 1: {
				// Confirmation panel: onKeyEvent treats command 15 as continue to state 2 and
				// command 11 as go back.
				Menu menu = new Menu();
				this.menus[1] = menu;
				menu.setLayout(2, 1, 0);
				menu.addHeader(MainMenuScreen.texts[59], null, 1);
				menu.setOption(15, 0);
				menu.setOption(11, 1);
				menu.addRow(0, 1, MainMenuScreen.texts[60], (Image[]) null, 0);
			}
			break;
			case 2: {
				// With a save present, mode 0 restores everything and re-enters the saved state.
				// Any other mode loads the save only to score the old round through finishRound,
				// keeps the newly chosen mode, and then builds the setup menu.
				if (super.hasSaveData()) {
					if (this.player.mode == 0) {
						int n = super.currentScreen();
						this.loadResume(true);
						Hud.bind(this.player, this.board);
						// Reports the move from state 2 to the restored state. The return skips
						// building the setup menu.
						super.onStateChange(n, super.currentScreen());
						return;
					}
					int mode = this.player.mode;
					this.loadResume(false);
					this.player.mode = mode;
					this.finishRound();
				}
				Menu menu;
				(menu = MainMenuScreen.createMenu(MainMenuScreen.texts[21], 5, 0, 5)).addRow(0, 0,
						MainMenuScreen.texts[31], (Image[]) null, 0);
				// The theme chooser offers a third theme only after at least one trophy has been
				// won.
				int n2 = (super.trophiesWon <= 0) ? 2 : 3;
				String[] array2;
				if (n2 == 3) {
					array2 = new String[] { MainMenuScreen.texts[18], MainMenuScreen.texts[19],
							MainMenuScreen.texts[20] };
				} else {
					array2 = new String[] { MainMenuScreen.texts[18], MainMenuScreen.texts[19] };
				}
				menu.addChoice(4, MainMenuScreen.texts[30], (Image[]) null, array2, (Image[]) null, 4);
				menu.setValue(4, this.selectedIndex);
				// formatLabel is applied twice: first with levelData[i][0] on texts[58], then with
				// levelData[i][1] on the first call's result.
				String[] array3 = new String[MainMenuScreen.levelData.length];
				for (int i = 0; i < array3.length; ++i) {
					array3[i] = formatLabel(MainMenuScreen.texts[58], Integer
							.toString(MainMenuScreen.levelData[i][0]));
					array3[i] = formatLabel(array3[i], Integer
							.toString(MainMenuScreen.levelData[i][1]));
				}
				// Modes 1 and 4 share one chooser, and onKeyEvent turns difficulty value 0 into
				// mode 1 and any higher value into mode 4.
				switch (this.player.mode) {
					case 1:
					case 4: {
						final String[] difficulties = new String[] { MainMenuScreen.texts[10],
								MainMenuScreen.texts[7], MainMenuScreen.texts[9], MainMenuScreen.texts[8], MainMenuScreen.texts[11] };
						menu.addChoice(2, MainMenuScreen.texts[29], (Image[]) null, array3, (Image[]) null, 2);
						menu.setValue(2, this.player.option);
						menu.addChoice(3, MainMenuScreen.texts[27], (Image[]) null, difficulties,
								(Image[]) null, 3);
						menu.setValue(3, this.player.difficulty);
					}
					break;
					case 2: {
						// Stage labels run from 1 to optionCount, and the cursor starts on the
						// last unlocked stage, optionCount - 1.
						final String[] stages = new String[this.optionCount];
						for (int n3 = 0; n3 < stages.length; ++n3) {
							stages[n3] = Integer.toString(n3 + 1);
						}
						menu.addChoice(1, MainMenuScreen.texts[28], (Image[]) null, stages,
								(Image[]) null, 1);
						menu.setValue(1, this.optionCount - 1);
					}
					break;
					case 3: {
						menu.addChoice(2, MainMenuScreen.texts[29], (Image[]) null, array3, (Image[]) null, 2);
						menu.setValue(2, this.player.option);
					}
					break;
					default:
						break;
				}
				this.menus[2] = menu;
			}
			break;
			case 3: {
				// Starting a round adds to stats[0] and to the mode's slot in 6 to 9, the same
				// order paintPopup passes to the pie chart.
				++this.stats[0];
				switch (this.player.mode) {
					case 1: {
						++this.stats[6];
					}
					break;
					case 2: {
						++this.stats[8];
					}
					break;
					case 3: {
						++this.stats[9];
					}
					break;
					case 4: {
						++this.stats[7];
					}
					break;
					default:
						break;
				}
				this.player.resetRound();
				Hud.bind(this.player, this.board);
				// phase -1 means no bonus has been shown yet. State 4 then starts the intro.
				this.phase = -1;
				this.gotoState(4);
			}
			break;
			case 5: {
				Hud.pause();
				this.player.state = 2;
				Hud.resume();
				this.menus[5] = null;
				// If a hint is shown, the screen moves to 17 and nothing else in this state runs.
				if (HintManager.tryShowHint(
						this.player.mode, this.board)) {
					this.gotoScreen(17);
					return;
				}
				this.softKeyLeft = 1;
				// Mode 4 shows which side moves and goes straight to play. Mode 1 also goes to
				// play. Mode 2 gets a panel with stage and time. Mode 3 gets no menu and waits in
				// onKeyEvent.
				if (this.player.mode == 4) {
					if (this.player.subMode == 0) {
						Hud.showMessage(MainMenuScreen.texts[40], 0, -1);
					} else {
						Hud.showMessage(MainMenuScreen.texts[39], 0, -1);
					}
					this.gotoState(6);
					break;
				}
				if (this.player.mode != 3) {
					final Menu menu;
					(menu = new Menu()).setLayout(2, 2, 3);
					menu.setOption(1, 0);
					switch (this.player.mode) {
						case 1: {
							this.gotoState(6);
						}
						break;
						case 2: {
							menu.addHeader(MainMenuScreen.texts[14], null, 1);
							final char[] time = FixedMath.formatTime(MainMenuScreen.texts[38], null,
									this.player.clock);
							menu.addRow(
									0,
									1,
									Device.formatText(
											Device.getText(95),
											new String[] {
													Integer.toString(this.player.stage + 1),
													new String(time) }), (Image[]) null, 0);
						}
						break;
						default:
							break;
					}
					this.menus[5] = menu;
				}
			}
			break;
			case 6: {
				this.softKeyLeft = 9;
				this.softKeyRight = 8;
				// When entered through goBack, the round setup below is skipped so delays and
				// marks stay as they were.
				if (goBack) {
					break;
				}
				if (this.player.mode == 3) {
					// A mode-3 round with a recorded lap time starts with a 3000 delay. During the
					// delay a key press calls nextTurn in onKeyEvent.
					if (this.player.lapTime > 0) {
						this.player.delay = 3000;
					}
					Hud.clearMessage();
				} else if (this.player.mode == 4) {
					String s;
					if (this.player.subMode == 0) {
						s = MainMenuScreen.texts[40];
					} else {
						s = MainMenuScreen.texts[39];
					}
					Hud.showText(s);
					Hud.clearMessage();
				}
				// On a new turn the clock is stored as a checkpoint and the pending marks are
				// cleared.
				if (this.board.newTurn) {
					this.board.recordCheckpoint(this.player.clock);
					this.board.pending = false;
				}
			}
			break;
			case 8: {
				// Entering state 8 adds to stats[1] and moveCount. Outside mode 2 it moves to
				// state 9. In mode 2 it falls through into the case 9 code and computes its bonus
				// while staying in state 8.
				Hud.pause();
				++this.stats[1];
				++this.moveCount;
				if (this.player.mode != 2) {
					this.gotoState(9);
					break;
				}
			}
			case 9: {
				Hud.pause();
				Device.playSound(65596, 1);
				// A fresh pair of zeros, so only the slot the mode fills holds a bonus.
				this.results = new int[2];
				switch (this.player.mode) {
					case 1:
					case 3: {
						this.results[0] = this.player.getSoloBonus();
					}
					break;
					case 2: {
						this.results[1] = this.player.getStageBonus();
						// Reaching a stage at or past optionCount unlocks the next one: stage 4
						// with optionCount 4 makes optionCount 5.
						if (this.player.stage >= this.optionCount) {
							this.optionCount = this.player.stage + 1;
						}
					}
					break;
					case 4: {
						// Trophy 1 needs a mode-4 win with difficulty 4, boardSize 6 and the board
						// not locked.
						if (this.player.scores[0] > this.player.scores[1]
								&& this.player.difficulty == 4
								&& this.board.boardSize == 6
								&& this.board.locked == 0) {
							this.awardTrophy(1);
						}
						this.results[0] = this.player.getSoloBonus();
					}
					break;
					default:
						break;
				}
				this.softKeyLeft = 1;
				// Called with phase -1 from state 3, so this moves phase to the first positive
				// bonus, or to 2 if there is none.
				this.advanceRound();
			}
			break;
			case 10: {
				// Each row's last argument is the action id that onFrame maps to a screen: 1 to 5
				// open help screens 11 to 15 and 6 opens screen 16.
				this.menus[10] = MainMenuScreen.createMenu(MainMenuScreen.texts[16], 7, 0, 5);
				this.menus[10].addRow(1, 0, MainMenuScreen.texts[32], (Image[]) null, 1);
				this.menus[10].addRow(2, 0, MainMenuScreen.texts[33], (Image[]) null, 2);
				this.menus[10].addRow(3, 0, MainMenuScreen.texts[34], (Image[]) null, 3);
				this.menus[10].addRow(4, 0, MainMenuScreen.texts[15], (Image[]) null, 6);
				this.menus[10].addRow(5, 0, MainMenuScreen.texts[35], (Image[]) null, 4);
				this.menus[10].addRow(6, 0, MainMenuScreen.texts[36], (Image[]) null, 5);
			}
			break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				// Screens 11 to 15 become pages 0 to 4 of helpTexts.
				final int page = screen - 11;
				this.menus[screen] = MainMenuScreen.createPairMenu(
						MainMenuScreen.helpTexts[page * 2], MainMenuScreen.helpTexts[page * 2 + 1]);
			}
			break;
			case 16: {
				Menu menu = new Menu();
				this.menus[16] = menu;
				menu.setLayout(1, 14, 0);
				menu.setOption(5, 0);
				menu.addHeader(MainMenuScreen.texts[15], null, 1);
				// Adds seven hint entries, with arguments 0, 2, …, 12 paired with 6 to 12.
				for (int n10 = 0; n10 < 7; ++n10) {
					HintManager.addHintContent(menu, 2 * n10, 6 + n10);
				}
			}
			break;
			default:
				break;
		}
		this.showCurrentPanel();
	}

	/**
	 * Lays out the current state's menu. In state 2, option 0 is set to 0 on the first row and to
	 * 4 elsewhere, the same rule onKeyEvent applies again after each key.
	 */
	private void showCurrentPanel() {
		final int currentScreen = super.currentScreen();
		final Menu menu;
		if ((menu = this.menus[currentScreen]) != null) {
			MainMenuScreen.layoutMenu(menu);
			if (currentScreen == 2) {
				menu.setOption((menu.cursor == 0) ? 0 : 4, 0);
				menu.layout();
			}
		}
	}

	private void refreshPanel() {
		// Runs at most once per request. A state with a menu is only laid out, and the soft-key
		// hints are set only for states without one.
		if (this.needsRefresh) {
			this.needsRefresh = false;
			Device.clearKeyHints();
			final Menu menu;
			if ((menu = this.menus[super.currentScreen()]) != null) {
				menu.layout();
				return;
			}
			if (this.softKeyLeft >= 0) {
				Device.setKeyHint(this.softKeyLeft, 0);
			}
			if (this.softKeyRight >= 0) {
				Device.setKeyHint(this.softKeyRight, 0);
			}
		}
	}

	// applies the pending round bonuses one at a time
	private boolean advanceRound() {
		// Resetting elapsed restarts paint's count-down of the label and the 4000 wait in onFrame
		// for the next bonus.
		super.elapsed = 0;
		// Modes 3 and 4 show no bonus count-up: phase goes straight to 2.
		if (this.player.mode == 4 || this.player.mode == 3) {
			this.phase = 2;
			return false;
		}
		// Tracing results {0, 50}: from phase -1 nothing is applied, phase becomes 0, results[0]
		// is 0, so phase becomes 1 and the call returns true. The next call adds 50 to the player,
		// phase becomes 2, and it returns false.
		if (this.phase < 2 && this.phase >= 0) {
			this.player.applyDelta(this.results[this.phase]);
		}
		++this.phase;
		while (this.phase < 2) {
			if (this.results[this.phase] > 0) {
				return true;
			}
			++this.phase;
		}
		return false;
	}

	// key
	public final void onKeyEvent(int currentScreen, final int n, final int n2) {
		// Event type 2 is ignored, and all input is dropped until elapsed reaches 200 in the
		// current state. Type 0 is a press and type 3 a command.
		if(n == 2) return;
		if (super.elapsed < 200) {
			return;
		}
		final boolean pressed = n == 0;
		final boolean isCommand = n == 3;
		final int getPressAction = Device.getKeyCode(n2);
		// Command 9 opens the overlay from any state.
		if (isCommand && n2 == 9) {
			this.setOverlay(true);
			return;
		}
		switch (super.currentScreen()) {
			case 0:
			case 2: {
				// Commands 13 and 5 go back from states 0 and 2. All other input falls through to
				// the menu handling below.
				if (isCommand && (n2 == 13 || n2 == 5)) {
					this.goBack();
					return;
				}
			}
			break;
			case 1: {
				if (isCommand) {
					if (n2 == 15) {
						this.gotoState(2);
						return;
					}
					if (n2 == 11) {
						this.goBack();
					}
					return;
				}
			}
			break;
			case 4: {
				// Setting elapsed to 1000 ends the intro, because onFrame then moves to state 5.
				if (isCommand || (pressed && getPressAction == 53)) {
					super.elapsed = 1000;
					return;
				}
			}
			break;
			case 5: {
				if (isCommand || pressed) {
					// Mode 3 waits for the select key or command 1. Other modes resume on any
					// press or command.
					if (this.player.mode == 3) {
						if (getPressAction == 53 || n2 == 1) {
							Hud.resume();
							this.gotoState(6);
							return;
						}
					} else {
						Hud.resume();
						this.gotoState(6);
					}
					return;
				}
			}
			break;
			case 6: {
				// Any event in play resets the player's idle time.
				this.player.idleTime = 0;
				if (isCommand) {
					if (n2 == 8) {
						this.gotoScreen(10);
					}
					return;
				}
				// In mode 4 with subMode 1, only the select key acts, and it asks the player for a
				// move at once.
				if (pressed && this.player.mode == 4 && this.player.subMode == 1) {
					if (getPressAction == 53) {
						Hud.resume();
						this.player.pendingMove = true;
						this.player.waitTime = 0;
					}
					return;
				}
				// While a delay is running, a press moves to the next turn instead of moving.
				if (pressed && this.player.delay > 0) {
					this.player.nextTurn();
					return;
				}
				if (pressed) {
					Hud.highlight();
					// Key 50 moves by (0,-1), 52 by (-1,0), 54 by (1,0) and 56 by (0,1), and 53
					// selects using the last key time. Every path returns, so play input never
					// reaches the menu code.
					switch (getPressAction) {
						case 50: {
							this.player.move(0, -1);
						}
						return;
						case 52: {
							this.player.move(-1, 0);
						}
						return;
						case 53: {
							this.player.select(super.lastKeyTime);
						}
						break;
						case 54: {
							this.player.move(1, 0);
						}
						return;
						case 56: {
							this.player.move(0, 1);
						}
						return;
						default:
							break;
					}
					return;
				}
			}
			break;
			case 7: {
				if (pressed) {
					// A press sets elapsed to 3000, so onFrame leaves state 7 on the next frame.
					super.elapsed = 3000;
				}
			}
			break;
			case 8: {
				if (isCommand || (pressed && getPressAction == 53)) {
					// The first press finishes all remaining bonuses at once. Once phase is 2, a
					// press in state 8 goes on to the next stage through state 3.
					if (this.phase < 2) {
						while (this.advanceRound()) {
						}
					} else {
						++this.player.stage;
						this.gotoState(3);
					}
					return;
				}
			}
			break;
			case 9: {
				if (isCommand || (pressed && getPressAction == 53)) {
					// Once phase is 2, state 9 scores the round, writes stats and returns to state
					// 0.
					if (this.phase < 2) {
						while (this.advanceRound()) {
						}
					} else {
						this.finishRound();
						this.saveStats();
						this.exitTo(0);
					}
					return;
				}
			}
			break;
			case 10: {
				if (isCommand && n2 == 5) {
					this.goBack();
					return;
				}
			}
			break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				if (isCommand && n2 == 5) {
					this.goBack();
					return;
				}
			}
			break;
			case 17: {
				if (isCommand || (pressed && getPressAction == 53)) {
					this.goBack();
					return;
				}
			}
			break;
			default:
				break;
		}
		final Menu menu;
		// Uses the currentScreen argument, while the switch above uses the base class's state.
		if ((menu = this.menus[currentScreen]) != null) {
			// Event type 1 stops any slider drag.
			if (n == 1) {
				this.dragAccum = 0;
				this.dragDirection = 0;
			}
			// Left or right on the stage row (cursor 1) of state 2 starts a timed drag instead of
			// a menu step. updateSlider moves one step now, and onFrame speeds it up while the key
			// is held.
			if (pressed && currentScreen == 2 && menu.cursor == 1
					&& (getPressAction == 52 || getPressAction == 54)) {
				if (getPressAction == 52) {
					this.dragDirection = -1;
				} else if (getPressAction == 54) {
					this.dragDirection = 1;
				}
				this.dragBase = menu.getValue(1);
				this.updateSlider(menu, 0);
			} else {
				menu.handleKey(n2, n);
			}
			// After each key in state 2, the chosen values are copied back into player, and the
			// mode switches between 1 and 4 with the difficulty.
			if (currentScreen == 2) {
				switch (this.player.mode) {
					case 1:
					case 4: {
						final int value = menu.getValue(3);
						this.player.difficulty = value;
						if (value > 0) {
							this.player.mode = 4;
						} else {
							this.player.mode = 1;
						}
						this.player.option = menu.getValue(2);
					}
					break;
					case 2: {
						this.player.stage = menu.getValue(1);
					}
					break;
					case 3: {
						this.player.option = menu.getValue(2);
					}
					break;
					default:
						break;
				}
				final int value2;
				if ((value2 = menu.getValue(4)) != this.selectedIndex) {
					this.selectedIndex = value2;
				}
				menu.setOption((menu.cursor == 0) ? 0 : 4, 0);
				menu.layout();
			}
		}
	}

	private void updateSlider(final Menu menu, final int n) {
		// Value = base + direction + direction·n²/100000, clamped to 0 … optionCount−1. With base
		// 5, direction +1 and 1000 held it gives 5 + 1 + 10 = 16. With n = 0 it is a single step.
		int dragBase = this.dragDirection * n * n / 100000 + this.dragDirection + this.dragBase;
		if (dragBase < 0) {
			dragBase = 0;
		} else if (dragBase >= this.optionCount) {
			dragBase = this.optionCount - 1;
		}
		menu.setValue(1, dragBase);
	}

	public final void onFrame(final int currentScreen, final int n, final int n2) {
		if (currentScreen != 0 && currentScreen != 2) {
			// Frame time outside states 0 and 2 adds up in stats[2], which the stats popup shows
			// as total time.
			this.stats[2] += n2;
		}
		switch (currentScreen){
			case 2: {
				if (this.dragDirection != 0) {
					this.dragAccum += n2;
					this.updateSlider(this.menus[currentScreen], this.dragAccum);
				}
			}
			break;
			case 4: {
				// The intro lasts until elapsed reaches 1000, unless a key ends it early.
				if (super.elapsed >= 1000) {
					this.gotoState(5);
				}
			}
			break;
			case 6: {
				this.player.shift(n, n2);
			}
			break;
			case 7: {
				if (super.elapsed >= 3000) {
					// An unlocked board goes to state 8 and a locked board goes straight to state
					// 9.
					if (this.board.locked == 0) {
						this.gotoState(8);
					} else {
						this.gotoState(9);
					}
				}
			}
			break;
			case 8:
			case 9: {
				// Because advanceRound resets elapsed, a new bonus is applied every time elapsed
				// passes 4000 until phase reaches 2.
				if (this.phase < 2 && super.elapsed > 4000) {
					this.advanceRound();
				}
			}
			break;
			default:
				break;
		}
		final Menu menu = this.menus[currentScreen];
		final int[] findAction;
		// menu.update returns an action. Kind 1 means a row was chosen, and its id is in slot 1.
		if (menu != null && (findAction = menu.update(n2)) != null && findAction[0] == 1) {
			final int n3 = findAction[1];
			switch (super.currentScreen()) {
				case 0: {
					switch (n3) {
						case 0:
						case 1:
						case 2:
						case 3: {
							// Row id 0 continues a saved game and ids 1 to 3 pick a mode. A new
							// mode while a save exists goes through confirmation screen 1.
							this.player.mode = n3;
							if (n3 != 0 && super.hasSaveData()) {
								this.gotoScreen(1);
							} else {
								this.gotoScreen(2);
							}
						}
						break;
						default:
							break;
					}
				}
				break;
				case 2: {
					switch (n3) {
						case 0: {
							// Starting a round resets moveCount and begins the player in the
							// chosen mode.
							this.moveCount = 0;
							this.player.begin(this.player.mode);
							this.gotoScreen(3);
						}
						break;
						default:
							break;
					}
				}
				break;
				case 10: {
					switch (n3) {
						case 1: {
							this.gotoScreen(11);
						}
						break;
						case 2: {
							this.gotoScreen(12);
						}
						break;
						case 3: {
							this.gotoScreen(13);
						}
						break;
						case 4: {
							this.gotoScreen(14);
						}
						break;
						case 5: {
							this.gotoScreen(15);
						}
						break;
						case 6: {
							this.gotoScreen(16);
						}
						break;
						default:
							break;
					}
				}
				break;
				default:
					break;
			}
		}
		// Any frame outside play sets the flag. The first play frame after that flashes the HUD
		// when flashTimer is nonzero, and every frame in states 6 to 9 clears the flag and
		// animates the HUD.
		if (super.currentScreen() != 6) {
			MainMenuScreen.interacted = true;
		}
		if (super.currentScreen() >= 6 && super.currentScreen() <= 9) {
			if (MainMenuScreen.interacted && Hud.flashTimer != 0 && super.currentScreen() == 6) {
				Hud.flash(n);
			}
			MainMenuScreen.interacted = false;
			Hud.updateAnim(n, n2);
		}
	}

	public final void computeViewSize() {
		// 80% of each side: a 240×320 device gives 192×256. Menus are laid out again only when
		// activeCount > 0.
		MainMenuScreen.viewWidth = Device.getWidth() * 80 / 100;
		MainMenuScreen.viewHeight = Device.getHeight() * 80 / 100;
		if (super.activeCount > 0) {
			this.showCurrentPanel();
		}
		Hud.refresh();
	}

	private void paintHeader(final Painter painter) {
		// Modes 1 and 2 use the alternate header, and every other mode uses the normal one.
		if (this.player.mode != 1 && this.player.mode != 2) {
			Hud.paintNormal(painter);
			return;
		}
		Hud.paintAlt(painter);
	}

	public final void paint(final int endTime, final Painter painter) {
		// endTime is the state to draw, and menu is taken from the base class's current state.
		// refreshPanel runs before drawing so that layout and key hints are current.
		final Menu menu = this.menus[super.currentScreen()];
		this.refreshPanel();
		int n2 = 0;
		String s = null;
		switch (endTime) {
			case 0: {
				painter.drawBackdrop(1, 12285730);
			}
			break;
			case 1:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				painter.drawBackdrop(1, 12285730);
			}
			break;
			case 2: {
				painter.drawBackdrop(1, 12285730);
				int level;
				if (this.player.mode == 2) {
					// Mode 2 derives the level from the stage: stage 60 gives 4·60/120 = 2.
					level = 4 * this.player.stage / 120;
				} else {
					level = this.player.difficulty;
				}
				Hud.paintMenu(painter, this.menus[2], this.selectedIndex, this.player.mode,
						level);
			}
			break;
			case 4: {
				Hud.paintBase(painter);
				Hud.paintHud(painter, super.elapsed);
			}
			break;
			case 5: {
				Hud.paintBase(painter);
				Hud.paintStatus(painter, false);
				if (this.player.mode == 3) {
					if (this.player.subMode == 0) {
						Hud.paintStat(painter, MainMenuScreen.texts[22], MainMenuScreen.texts[1], this.player.scores,
								11782613);
					} else {
						Hud.paintStat(painter, MainMenuScreen.texts[23], MainMenuScreen.texts[1], this.player.scores,
								14578290);
					}
				}
				if (this.player.mode == 4) {
					this.paintHeader(painter);
				}
				Hud.paintOverlay(painter);
			}
			break;
			case 6:
			case 7: {
				Hud.paintBase(painter);
				this.paintHeader(painter);
				boolean alarm = false;
				switch (this.player.mode) {
					case 2: {
						// With the alarm on, the counter is highlighted in the second half of
						// every 500 of elapsed time. A positive litTime highlights it all the
						// time.
						if (this.player.alarm && super.elapsed % 500 > 250) {
							alarm = true;
						} else if (this.player.litTime > 0) {
							alarm = true;
						}
						if (alarm || this.player.shakeTime > 0) {
							Hud.paintCounter(painter,
									this.player.clock - this.player.checkpoints[this.player.subMode], true);
						} else {
							Hud.paintCounter(painter,
									this.player.clock - this.player.checkpoints[this.player.subMode], false);
						}
					}
					break;
					default:
						break;
				}
				if (this.player.delay > 0) {
					Hud.paintStatus(painter, true);
				} else {
					Hud.paintStatus(painter, false);
					if (endTime == 6) {
						if (this.player.mode == 4 && this.player.subMode == 1) {
							Hud.paintTop(painter);
						} else {
							Hud.paintMiddle(painter);
						}
						Hud.paintBottom(painter);
					}
				}
				if (this.board.flagged) {
					Hud.paintCenter(painter);
				}
				if (this.board.pending) {
					Hud.paintMarks(painter);
				}
				Hud.paintOverlay(painter);
			}
			break;
			case 8:
			case 9: {
				Hud.paintBase(painter);
				Hud.paintStatus(painter, false);
				// For the first 1000 of elapsed the full bonus is shown. Over the next 3000 it
				// counts down while the score counts up. A bonus of 300 at elapsed 2500 gives n2 =
				// 300·1500/3000 = 150.
				if (this.phase >= 2) {
					s = MainMenuScreen.texts[44];
				} else {
					if (super.elapsed < 1000) {
						s = formatLabel(MainMenuScreen.texts[MainMenuScreen.RESULT_LABELS[this.phase]],
								Integer.toString(this.results[this.phase]));
					} else if (this.phase < 2) {
						n2 = this.results[this.phase] * (super.elapsed - 1000) / 3000;
						s = formatLabel(MainMenuScreen.texts[MainMenuScreen.RESULT_LABELS[this.phase]],
								Integer.toString(this.results[this.phase] - n2));
					}
				}
				if (endTime == 8) {
					Hud.paintNamed(painter, MainMenuScreen.texts[17], s, this.player.getScore() + n2, 0);
				} else {
					String title = MainMenuScreen.texts[13];
					switch (this.player.mode) {
						case 1: {
							// Best values are raised while state 9 is drawn, using the displayed
							// score, which includes the part of the bonus counted so far.
							if (this.player.getScore() + n2 > this.bestScores[this.player.option]) {
								this.bestScores[this.player.option] = this.player.getScore() + n2;
							}
							if (this.player.lapTime != 0
									&& (this.player.lapTime < this.bestTimes[this.player.option] || this.bestTimes[this.player.option] == 0)) {
								this.bestTimes[this.player.option] = this.player.lapTime;
							}
							Hud.paintScores(painter, title, s, this.player.getScore() + n2,
									this.player.lapTime, this.bestScores[this.player.option],
									this.bestTimes[this.player.option]);
						}
						break;
						case 2: {
							if (this.player.getScore() + n2 > this.bestTotal) {
								this.bestTotal = this.player.getScore() + n2;
							}
							if (this.player.kills > this.bestKills) {
								this.bestKills = this.player.kills;
							}
							Hud.paintScores(painter, title, s, this.player.getScore() + n2, 0, this.bestTotal, 0);
						}
						break;
						case 3: {
							String s2;
							// With an unlocked board the higher of the two scores names the
							// winner, and a tie uses texts[42]. With a locked board subMode picks
							// the side.
							if (this.board.locked == 0) {
								if (this.player.scores[0] > this.player.scores[1]) {
									s2 = formatLabel(MainMenuScreen.texts[41],
											MainMenuScreen.texts[22]);
								} else if (this.player.scores[1] > this.player.scores[0]) {
									s2 = formatLabel(MainMenuScreen.texts[41],
											MainMenuScreen.texts[23]);
								} else {
									s2 = MainMenuScreen.texts[42];
								}
							} else if (this.player.subMode == 1) {
								s2 = formatLabel(MainMenuScreen.texts[41],
										MainMenuScreen.texts[22]);
							} else {
								s2 = formatLabel(MainMenuScreen.texts[41],
										MainMenuScreen.texts[23]);
							}
							Hud.paintStat(painter, s2, MainMenuScreen.texts[0], this.player.scores,
									11782613);
						}
						break;
						case 4: {
							String s3;
							// In mode 4 a higher second score or a locked board shows texts[24].
							// Otherwise the first score wins, or the round is a tie.
							if (this.player.scores[1] > this.player.scores[0]
									|| this.board.locked != 0) {
								s3 = MainMenuScreen.texts[24];
							} else {
								if (this.player.scores[0] > this.player.scores[1]) {
									s3 = MainMenuScreen.texts[25];
								} else {
									s3 = MainMenuScreen.texts[42];
								}
							}
							Hud.paintStat(painter, s3, MainMenuScreen.texts[0], this.player.scores,
									11782613);
						}
						break;
						default:
							break;
					}
				}
			}
			break;
			case 17: {
				Hud.paintBase(painter);
				Hud.paintStatus(painter, false);
			}
			break;
			default:
				break;
		}
		// The menu is drawn over the state's content. In state 2 it is anchored at Hud.anchorY.
		if (menu != null) {
			if (endTime == 2) {
				painter.drawSized(menu, 0, Hud.anchorY, 17, super.elapsed,
						400);
				return;
			}
			painter.drawSized(menu, 0, 0, 3, super.elapsed, 400);
		}
	}

	public final void setButtons(final Menu menu, final int n) {
		// Row 0 gets the alternate sprite as its icon, and row n is added with the main sprite.
		menu.setIcon(0, this.ANIMATION_SID[this.altSpriteIndex]);
		menu.addRow(n, 0, Device.getText(77), this.ANIMATION_SID[this.mainSpriteIndex], 0);
	}

	public final void onCommand(final int[] array) {
		// Action [1, 0] ends the round. Before state 9 it stops the clock, clears misses and the
		// lap time and locks the board, then shows results. From state 9 on it scores the round
		// and exits to state 0.
		if (array[0] == 1 && array[1] == 0) {
			if (super.currentScreen() < 9) {
				this.player.checkpoints[0] = this.player.clock;
				this.player.missesLeft = 0;
				this.player.lapTime = 0;
				this.board.locked = 1;
				this.gotoState(9);
			} else {
				this.finishRound();
				this.exitTo(0);
			}
			this.setOverlay(false);
		}
	}

	public final void setOverlay(final boolean active) {
		super.setOverlay(active);
		// Closing the overlay lays the panel out again. Opening it in state SCREEN_IV stores
		// resume data.
		if (!active) {
			this.needsRefresh = true;
			this.showCurrentPanel();
		}
		if (active && super.state == SCREEN_IV) {
			this.saveResume();
		}
	}

	private void finishRound() {
		// Works only while player.dirty is set and then clears it and saveData, so a second call
		// does nothing.
		if (this.player.dirty) {
			this.player.dirty = false;
			super.saveData = null;
			if (this.moveCount > this.stats[4]) {
				this.stats[4] = this.moveCount;
			}
			if (this.player.mode != 4 && this.player.mode != 3
					&& this.player.scores[0] > this.stats[5]) {
				this.stats[5] = this.player.scores[0];
			}
			if (this.player.rounds > this.stats[3]) {
				this.stats[3] = this.player.rounds;
			}
			// Trophy 0 needs a mode-2 score above 3000.
			if (this.player.mode == 2 && this.player.getScore() > 3000) {
				this.awardTrophy(0);
			}
			int n = this.player.scores[0];
			if (this.player.mode == 3) {
				// Mode 3 credits elapsed time at 150 per 60000: 120000 gives 300.
				n = this.player.elapsedTime * 150 / 60000;
			} else if (this.player.mode == 4) {
				// Mode 4 also credits 60 per 60000 of elapsed time separately.
				final int n2 = this.player.elapsedTime * 60 / 60000;
				if (this.player.scores[0] > this.player.scores[1]
						&& this.board.locked == 0) {
					// A mode-4 win is worth 120 to 300 by difficulty, shifted right by 6 −
					// boardSize: difficulty 4 on boardSize 4 gives 300 >> 2 = 75. A loss or a
					// locked board gives 0.
					switch (this.player.difficulty) {
						case 1: {
							n = 120;
						}
						break;
						case 2: {
							n = 180;
						}
						break;
						case 3: {
							n = 240;
						}
						break;
						case 4: {
							n = 300;
						}
						break;
						default:
							break;
					}
					n >>= 6 - this.board.boardSize;
					if (n > this.stats[5]) {
						this.stats[5] = n;
					}
				} else {
					n = 0;
				}
				this.addAccumulated(n2, false);
			}
			this.addAccumulated(n, true);
		}
	}

	private void saveResume() {
		// Without a dirty round nothing is worth resuming, so any old save is cleared.
		if (!this.player.dirty) {
			super.saveData = null;
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(bytes);
			// The write order is base state, player state, moveCount, then phase, and loadResume
			// reads in the same order. On an exception, saveData keeps its previous value.
			super.saveBase(dataOutputStream);
			this.player.writeState(dataOutputStream);
			dataOutputStream.writeInt(this.moveCount);
			dataOutputStream.writeInt(this.phase);
			super.saveData = bytes.toByteArray();
		} catch (Exception ex) {
		}
	}

	private boolean loadResume(final boolean restoreAll) {
		try {
			// Returns false on any read failure. Fields read before the failure keep their new
			// values.
			final DataInputStream stream = this.openSaveStream();
			super.loadBase(stream, restoreAll);
			this.player.readState(stream);
			this.moveCount = stream.readInt();
			this.phase = stream.readInt();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final void saveStats() {
		// Writes 22 ints in this order: trophies, level, 3 best scores, 3 best times, best total,
		// best kills, 10 stats, optionCount, shown hints. loadStats reads the same order.
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(bytes)).writeInt(super.trophiesWon);
			dataOutputStream.writeInt(super.level);
			for (int i = 0; i < this.bestScores.length; ++i) {
				dataOutputStream.writeInt(this.bestScores[i]);
			}
			for (int j = 0; j < this.bestTimes.length; ++j) {
				dataOutputStream.writeInt(this.bestTimes[j]);
			}
			dataOutputStream.writeInt(this.bestTotal);
			dataOutputStream.writeInt(this.bestKills);
			for (int k = 0; k < 10; ++k) {
				dataOutputStream.writeInt(this.stats[k]);
			}
			dataOutputStream.writeInt(this.optionCount);
			dataOutputStream.writeInt(HintManager.shownHints);
			super.settingsData = bytes.toByteArray();
		} catch (Exception ex) {
		}
	}

	private void loadStats() {
		// Resets first, so a missing settings stream leaves every default. A short one keeps the
		// fields read before the failure and the defaults after it.
		this.resetStats();
		try {
			final DataInputStream stream = this
					.openSettingsStream();
			if (stream == null) {
				return;
			}
			super.trophiesWon = stream.readInt();
			super.level = stream.readInt();
			for (int i = 0; i < this.bestScores.length; ++i) {
				this.bestScores[i] = stream.readInt();
			}
			for (int j = 0; j < this.bestTimes.length; ++j) {
				this.bestTimes[j] = stream.readInt();
			}
			this.bestTotal = stream.readInt();
			this.bestKills = stream.readInt();
			for (int k = 0; k < 10; ++k) {
				this.stats[k] = stream.readInt();
			}
			this.optionCount = stream.readInt();
			HintManager.shownHints = stream.readInt();
		} catch (Exception ex) {
		}
	}

	private void resetStats() {
		super.trophiesWon = 0;
		super.level = 0;
		for (int i = 0; i < this.bestScores.length; ++i) {
			this.bestScores[i] = 0;
		}
		for (int j = 0; j < this.bestTimes.length; ++j) {
			this.bestTimes[j] = 0;
		}
		this.bestTotal = 0;
		this.bestKills = 0;
		for (int k = 0; k < 10; ++k) {
			this.stats[k] = 0;
		}
		this.optionCount = 1;
		HintManager.shownHints = 0;
	}

	public final void resetAll() {
		// Keeps bests and trophies but zeroes the ten counters and saves them.
		this.popup = null;
		this.loadStats();
		for (int i = 0; i < 10; ++i) {
			this.stats[i] = 0;
		}
		this.saveStats();
	}

	public final int getScreenId() {
		return 2;
	}

	public final void buildStatsPopup(final int i) {
		(this.popup = new Menu()).setLayout(1, 10, 0);
		switch (i) {
			case 0: {
				this.popup.addHeader(Device.getText(435), null, 1);
				final String format = Device.getText(67);
				addStatRow(this.popup, 0, format, Device.getText(60), Integer
						.toString(this.stats[0]));
				addStatRow(this.popup, 1, format, Device.getText(61), Integer
						.toString(this.stats[1]));
				// The percentage is stats[1]·100/stats[0]: 7 of 20 gives 35. Zero starts give 0
				// instead of dividing by zero.
				final int n2 = (this.stats[0] == 0) ? 0 : (this.stats[1] * 100 / this.stats[0]);
				addStatRow(this.popup, 2, format, Device.getText(62), new StringBuffer()
						.append(Integer.toString(n2)).append("%").toString());
				addStatRow(this.popup, 3, format, Device.getText(63), Integer
						.toString(this.stats[4]));
				addStatRow(this.popup, 4, format, Device.getText(64), Integer
						.toString(this.stats[5]));
				addStatRow(this.popup, 5, format, Device.getText(66), Integer
						.toString(this.stats[3]));
				final String s = new String(FixedMath.formatTime(
						Device.getText(117), null, this.stats[2]));
				addStatRow(this.popup, 6, format, Device.getText(65), s);
			}
			break;
			default:
				break;
		}
		this.popup.setSize(MenuScreen.screenWidth,
				MenuScreen.screenHeight);
	}

	public final void routePointer(final int n, final int n2) {
		// Input is ignored while no popup exists.
		if (this.popup != null) {
			this.popup.handleKey(n2, n);
		}
	}

	public final void scrollPopup(final int n) {
		// popup must have been built first, since this calls it unchecked.
		this.popup.update(n);
	}

	public final void paintPopup(final Graphics graphics, final int n) {
		if (this.popup != null) {
			// The popup is centred on the device screen. With n == 1 a pie chart of the per-mode
			// starts, stats[6] to [9], is drawn over it.
			final int n2 = (Device.getWidth() - this.popup.width) / 2;
			final int n3 = (Device.getHeight() - this.popup.height) / 2;
			Menu.drawPanel(graphics, n2, n3, MenuScreen.screenWidth,
					MenuScreen.screenHeight, 10397814, 12632627, 4);
			GameScreen.drawFrame(graphics, n2, n3, MenuScreen.screenWidth,
					MenuScreen.screenHeight, 0);
			this.popup.paint(graphics, n2, n3);
			if (n == 1) {
				drawPieChart(graphics,
						n2, n3, MenuScreen.screenWidth,
						MenuScreen.screenHeight, new int[] { this.stats[6], this.stats[7],
								this.stats[8], this.stats[9] }, new String[] { Device.getText(68),
								Device.getText(69), Device.getText(71), Device.getText(70) });
			}
		}
	}

	public static final String formatLabel(final String s, final String s2) {
		return Device.formatText(s, new String[] { s2 });
	}

	public static int randomInt(final int n) {
		// The mask clears the sign bit, so the result is 0 … n−1. n must be positive, since % 0
		// throws ArithmeticException.
		return (GameScreen.random.nextInt() & Integer.MAX_VALUE) % n;
	}

	private static Menu createMenu(final String s, final int flag, final int n, final int n2) {
		final Menu menu;
		(menu = new Menu()).setLayout(0, flag, 0);
		// An option value below -1 skips that setOption call, and a null title skips the header.
		if (n >= -1) {
			menu.setOption(n, 0);
		}
		if (n2 >= -1) {
			menu.setOption(n2, 1);
		}
		if (s != null) {
			menu.addHeader(s, null, 1);
		}
		return menu;
	}

	private static Menu createPairMenu(final String s, final String s2) {
		final Menu menu;
		(menu = new Menu()).setLayout(2, 1, 0);
		menu.addHeader(s, null, 1);
		menu.setOption(5, 0);
		menu.addRow(0, 1, s2, (Image[]) null, 0);
		return menu;
	}

	private static void addStatRow(final Menu menu, final int n, final String s,
								   final String s2, final String s3) {
		// Fills format s with the label and the value, in that order, as one row.
		menu.addRow(n, 1, Device.formatText(s, new String[] { s2, s3 }),
				(Image[]) null, 0);
	}

	public static void layoutMenu(final Menu menu) {
		// Sizes the menu to 80% of the screen from computeViewSize, then lays it out.
		menu.setSize(MainMenuScreen.viewWidth, MainMenuScreen.viewHeight);
		menu.layout();
	}
}
