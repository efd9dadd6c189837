/*
 * Drives the whole game as one static state machine: boot loading, splash, the main menu,
 * gameplay, result and trophy dialogs, and the network states 20 to 43 with their message state
 * 44. setState only records a requested state; the next update runs leaveState to do the entry
 * work and switch, and keyEvent and paint do nothing while a switch is pending. In network states
 * update builds a Connection through dispatchRequest, polls it each frame and hands its outcome to
 * handleResponse. saveState and loadState keep progress, accounts and trophies in the record
 * "data" and must read and write fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCAmnesia extends GameMidlet {
    /**
     * -1 means no switch is pending; any other value is the state leaveState enters at the start
     * of the next update. keyEvent and paint return early while it is set, so input and drawing
     * never act on a state whose entry work has not run yet.
     */
    private static int requestedState = -1;
    /**
     * Numeric state code that every switch in update, keyEvent and paint dispatches on. Codes 20
     * to 43 run server requests, 44 shows the connection's message, and 56 plays an intro
     * animation before moving on to nextState.
     */
    private static int currentState;
    /**
     * Two slots, created at boot step 7. Slot 1 holds the sound choice view from buildSoundView
     * and is released when state 4 starts its reload; activeIndex picks the slot that states 5 and
     * 19 drive.
     */
    private static Menu[] views;
    /**
     * View index waiting to become activeIndex; applyPendingView sets it back to -1 once used. The
     * boot path always stores 1 here through setPendingIndex before state 5 is entered.
     */
    private static int pendingIndex;
    private static int activeIndex;
    /**
     * Set by updateStats; cleared right after the end-of-game call in states 9/58 and on a full
     * reset, so the next updateStats(false) credits again.
     */
    private static boolean statsCounted;
    private static Image backgroundImage;
    public static Image splashImage;
    /**
     * Time spent in the splash states 1 and 2; updateTimeout moves on at 5000, and a type-0 key in
     * those states sets it straight to 5000 to skip the wait.
     */
    private static int idleTicks;
    private static Thread workerThread;
    /**
     * Request of the current network state; null tells update to build one with dispatchRequest.
     * Some replies keep it alive so state 44 can paint its message and receive keys.
     */
    private static Connection connectionTask;
    /**
     * Parallel to accountPins, same length and order: name at index i belongs to code at index i.
     * addAccount grows both by one, and saveState writes only the pairs whose code is not null.
     */
    private static String[] accountNames;
    private static String[] accountPins;
    /**
     * Set to 1 at boot when app property 13 is missing or "nolink"; loadState then keeps 1 or 2
     * over the saved value. In mode 1 failed logins queue an alert and continueAfterGame raises
     * the level locally instead of offering a sync.
     */
    public static int accountMode;
    /**
     * When true, menu actions that need the server first go through state 40. Set when a sync
     * fails with return code 11, cleared after the successful server flows.
     */
    public static boolean loginRequired;
    private static GameScreen screen;
    public static MenuScreen menu;
    /**
     * Counter shared by several states: boot steps 0 to 10 in state 0, steps 10 and up in state 4
     * (20 plus the menu's own load step from 20 on), game loading steps in state 10, and 40 or 100
     * as a do-once marker in states 6 to 8.
     */
    private static int stepIndex;
    public static Sprite titleSprite;
    public static Sprite trackSprite;
    public static Sprite fillSprite;
    public static Sprite markerSprite;
    public static Sprite starFull;
    public static Sprite starEmpty;
    /**
     * Menu screen id that state 4 hands to menu.pendingScreen on its last load step; 0 means none.
     */
    private static int pendingAlert;
    private static Menu alertMenu;
    private static Menu confirmMenu;
    private static Menu selectMenu;
    private static Menu promptMenu;
    private static Menu summaryMenu;
    private static Menu trophyMenu;
    private static Menu retryMenu;
    public static Progress progress;
    /**
     * Current account; state 4 replaces it with a fresh Account on every reload,
     * applyLoginResponse replaces it from server replies, and it is set to null before a full
     * reset.
     */
    public static Account session;
    /**
     * Tells step 11 of state 4 to wipe the stored records and all account fields before loadState
     * runs.
     */
    private static boolean resetRequested;
    /**
     * Read only by setState(20): while false, progress.earned is copied into carry before earned
     * is zeroed.
     */
    private static boolean keepScore;
    /**
     * Set by the right soft key in any network state; saveAndReturn then skips saving and clearing
     * the reply and only reloads through state 4. The request itself keeps running.
     */
    public static boolean cancelRequested;
    /**
     * Set when state 10 has loaded the game screen; afterwards menu action 1 and leaveState(10)
     * can go straight to play in state 9.
     */
    public static boolean tableReady;
    /**
     * Set by paint once a loading frame is on screen; states 0, 4, 6 to 8 and 10 wait for it so
     * their heavy steps run only after progress is visible. Cleared when those states are entered.
     */
    public static boolean rendered;
    private static Sprite loadingBar;
    private static Sprite loadingFrame;
    private static String loadingText;
    /**
     * Score collected from the game screen during play, added every tick of states 9 and 58.
     * updateStats credits it; state 16 then counts it down one point per frame for the result
     * board.
     */
    private static int pendingScore;
    private static int pendingCoins;
    /**
     * Reply map of the last finished request; cleared by startRequest and saveAndReturn, read
     * through getStored and the handleResponse helpers.
     */
    private static Hashtable responseData;
    /**
     * Vertical position of the sliding progress popup; negative while it is hidden above the
     * screen, 0 when fully shown.
     */
    private static int popupY;
    /**
     * Top of the result board, computed once in initDialogs so the board is centred vertically on
     * the device.
     */
    private static int tableY;
    private static int trackY;
    /**
     * Server token sent as "tok"; an empty string means no account has been created yet, which
     * makes menu action 6 create one in state 24.
     */
    private static String token;
    private static int cafeId;
    private static String passcode;
    public static int gameMode;
    public static boolean profileFlag;
    /**
     * Sent as "ucnt" by sendSync; reset to 1 after a new login or reset and incremented after each
     * sync attempt, successful or not.
     */
    private static int userCount;
    public static Sprite[] rankSprites;
    private static int extraCount;
    private static boolean pendingReward;
    public static boolean resumeReady;
    private static int totalPoints;
    /**
     * True until the player completes one of several server flows; while true startSync logs in
     * first through state 40 and sendGetCafe leaves out the default parameters.
     */
    private static boolean firstRun = true;
    /**
     * Boards keyed by upper-cased name, each a map with nm, tl, gid and, once fetched, td: a
     * String matrix whose row 0 holds column names. leaderboardKeys maps the list position as a
     * string, such as "0", to that name.
     */
    private static Hashtable leaderboards;
    private static Hashtable leaderboardKeys;
    /**
     * Set after the results alert when no entry is active and all stars are held; the alert then
     * asks for confirmation in state 57 before leaving.
     */
    private static boolean returnToGame;
    /**
     * hotCode, hotLink, hotLabel and hotChanged come from endpoint 11's reply on the first
     * successful sync; hotChanged is true when the code differs from the one held before.
     */
    public static String hotLink;
    public static String hotLabel;
    public static String hotCode;
    public static boolean hotChanged;
    public static boolean hotEnabled;
    private static boolean pendingUpdate;
    private static boolean pendingSync;
    /**
     * Set by a successful sync so the next completed reload calls session.markWelcome(true) once.
     */
    private static boolean needsWelcome;
    public static boolean offlineMode;
    public static boolean hasLink;
    public static boolean hasTableLink;
    private static IntroScreen introScreen;
    /**
     * Maps an achievement tag Integer to a Vector [title String, icon Integer]; showTrophy uses
     * the icon to index rankSprites.
     */
    public static Hashtable trophyTable;
    public static String pendingUser;
    private static boolean pendingSave;
    /**
     * Time gathered across update calls for the states that run at a reduced rate; they do their
     * work only once it reaches 30.
     */
    private static int frameAccum;
    public static int frameDelta;
    /**
     * Time left before another type-3 key event is accepted; each accepted one sets 300 and update
     * counts it down by the frame time.
     */
    public static int cooldownTicks;
    /**
     * scoreBase, scoreCap, scoreNow and maxScore are the gauge values updateStats snapshots for
     * drawTableBoard; state 16 lowers scoreNow and scoreBase while the score counts down.
     */
    private static int scoreBase;
    private static int scoreCap;
    private static int scoreNow;
    private static int maxScore;
    private static boolean hasTrophyBar;
    private static int pendingMessageId;
    /**
     * Tag of an achievement whose trophy dialog is still to be shown; -1 for none.
     */
    private static int pendingAchievement = -1;
    private static int tableBaseHeight;
    private static String[] infoLines;
    private static String[] infoLinesB;
    private static int tableDeltaY;
    /**
     * State the menu came from when it was entered through a pause or tutorial; leaveState(3) uses
     * it to choose key hints and leaveState(9) to choose how the stage is re-entered.
     */
    public static int previousState = -1;
    private static boolean pendClose;
    public static boolean promptShown;
    public static int daysPlayed;
    private static boolean profileChanged;
    /**
     * True until the first successful sync; while true the sync also asks endpoint 11, whose reply
     * fills the hot fields.
     */
    private static boolean firstLaunch = true;
    private static boolean sectionsLoaded;
    /**
     * nextState, nextIndex and nextAction say where state 56 goes once the intro animation ends:
     * nextIndex becomes the active view for state 5, nextAction the menu's pendingScreen for state
     * 3.
     */
    private static int nextState = -1;
    private static int nextIndex = -1;
    private static int nextAction = 106;
    private static boolean returnToMenu;
    /**
     * Image resource ids; loadImages reads entry 6 for the splash image.
     */
    public static int[] imageIds = {-1, 65582, -1, -1, 65583, 65584, 65585, -1, -1, -1, -1};
    /**
     * Full width of the fill sprite, the 100 percent length of both gauges on the result board.
     */
    public static int gaugeWidth;
    public static boolean repaintNeeded;
    public static int networkState;
    public static boolean networkFailed;
    public static boolean resetScores;

    public final Menu createView() {
        return new Menu();
    }

    /**
     * Routes a key event to whatever owns the current state; states 0, 4, 6, 7, 8, 10 and 58
     * ignore keys. leftSoft is true for a type-0 event with key code 53 or a type-3 event on soft
     * key 0; rightSoft only for a type-3 event on soft key 2. State changes go through setState,
     * so they take effect on the next update.
     */
    public final void keyEvent(int key, int type) {
        if (requestedState != -1) {
            return;
        }
        if (currentState != 0 && currentState != 10 && currentState != 4 && currentState != 58 && currentState != 6
                && currentState != 7 && currentState != 8) {
            int keyChar = Device.getKeyCode(key);
            boolean leftSoft = type == 0 && keyChar == 53;
            // The throttle runs before the soft-key lookup, so a type-3 event that arrives inside
            // the 300 cooldown is dropped entirely, even for the menus below.
            if (type == 3) {
                if (cooldownTicks > 0) {
                    return;
                }
                cooldownTicks = 300;
            }
            boolean rightSoft = false;
            if (type == 3) {
                // A key without a soft-key mapping throws here, and that event is ignored.
                try {
                    int softKey = Device.getSoftKey(key);
                    leftSoft |= softKey == 0;
                    rightSoft = softKey == 2;
                } catch (Exception e1) {
                    return;
                }
            }
            switch (currentState) {
                case 1:
                case 2:
                    // A type-0 key during the splash sets the idle time to its 5000 limit, so
                    // updateTimeout below ends the splash at once.
                    if (type == 0) {
                        idleTicks = 5000;
                    }
                    updateTimeout();
                    return;
                case 3:
                    if (menu != null) {
                        menu.handleKey(type, key);
                        return;
                    }
                    break;
                case 5:
                case 19:
                    views[activeIndex].handleKey(key, type);
                    return;
                case 9:
                    if (screen != null) {
                        screen.handleKey(type, key);
                        return;
                    }
                    break;
                case 11:
                case 44:
                    // In the connection message states the left soft key closes the message and
                    // picks the next state from the endpoint that ran and the server's return
                    // code; any other key goes to the Connection. Return code 3 on any endpoint
                    // wipes all data through a reset reload.
                    if (leftSoft) {
                        if (connectionTask.serverReturnCode == 3) {
                            resetRequested = true;
                            setState(4);
                            loginRequired = false;
                            session = null;
                            pendingUpdate = false;
                            pendingSync = false;
                        } else {
                            // Example: a login on endpoint 1 answering 101 opens the menu with
                            // pendingScreen 83; any other code reloads through state 4, with alert
                            // 1001 queued in account mode 1.
                            switch (connectionTask.currentEndpoint) {
                                case 0:
                                    if (connectionTask.serverReturnCode == 200) {
                                        loginRequired = false;
                                        applyTrophyNames();
                                        setState(26);
                                        break;
                                    }
                                    if (accountMode == 1) {
                                        pendingAlert = 100;
                                    }
                                    setState(4);
                                    break;
                                case 1:
                                    if (connectionTask.serverReturnCode != 100 && connectionTask.serverReturnCode != 101
                                            && connectionTask.serverReturnCode != 102) {
                                        if (accountMode == 1) {
                                            pendingAlert = 1001;
                                        }
                                        setState(4);
                                        break;
                                    }
                                    setState(3);
                                    loginRequired = false;
                                    menu.pendingScreen = 83;
                                    break;
                                case 9:
                                    if (connectionTask.serverReturnCode != 1200 && connectionTask.serverReturnCode != 1201
                                            && connectionTask.serverReturnCode != 1202
                                            && connectionTask.serverReturnCode != 1213
                                            && connectionTask.serverReturnCode != 1214) {
                                        setState(4);
                                        break;
                                    }
                                    loginRequired = false;
                                    setState(3);
                                    menu.pendingScreen = 66;
                                    break;
                                case 10:
                                    if (connectionTask.serverReturnCode != 1204 && connectionTask.serverReturnCode != 1205) {
                                        setState(4);
                                        break;
                                    }
                                    loginRequired = false;
                                    setState(3);
                                    menu.pendingScreen = 89;
                                    break;
                                case 13:
                                    // After the board list request every cached table and the list
                                    // itself are dropped, so the next ranking view fetches them
                                    // again.
                                    clearTableCache(true);
                                    setState(3);
                                    menu.pendingScreen = 1001;
                                    if (connectionTask.serverReturnCode > 0) {
                                        loginRequired = false;
                                    }
                                    break;
                                case 14:
                                    clearTableCache(false);
                                    setState(3);
                                    menu.pendingScreen = 91;
                                    if (connectionTask.serverReturnCode > 0
                                            && connectionTask.getResult().containsKey("errors")) {
                                        loginRequired = false;
                                    }
                                    break;
                                case 15:
                                    loginRequired = false;
                                    setState(3);
                                    menu.pendingScreen = 96;
                                    break;
                                // Endpoints 18 and 19 only drop the connection below and keep the
                                // current state.
                                case 18:
                                case 19:
                                    break;
                                default:
                                    session = null;
                                    pendingUpdate = false;
                                    pendingSync = false;
                                    if (accountMode == 1) {
                                        pendingAlert = 100;
                                    }
                                    setState(4);
                                    break;
                            }
                        }
                        // Dropping the connection means the next network state starts with a fresh
                        // one from dispatchRequest.
                        connectionTask = null;
                        return;
                    }
                    connectionTask.handleKey(key, type);
                    return;
                case 12:
                    Tutorial.keyEvent(key, type);
                    return;
                case 13:
                    // promptShown is cleared on every key here, so when the player lacks full
                    // stars and no entry is active, the right soft key below goes to state 15.
                    promptShown = false;
                    if (leftSoft) {
                        // Left soft saves and leaves: the alert shown after reload is 16 while
                        // progress is disabled, otherwise 11 plus the slot of the previous entry
                        // (slot 2 gives 13). With returnToGame set, state 57 asks for confirmation
                        // first.
                        screen.onTick();
                        if (!progress.isEnabled()) {
                            pendingAlert = 16;
                        } else {
                            pendingAlert = 11 + progress.getEntrySlot(progress.getPreviousIndex());
                        }
                        pendingSave = true;
                        if (!returnToGame) {
                            setState(4);
                            return;
                        }
                        setState(57);
                        return;
                    }
                    if (rightSoft) {
                        if (!session.hasAllStars() && progress.getActiveIndex() == -1) {
                            if (!promptShown) {
                                setState(15);
                                return;
                            }
                            break;
                        }
                        if (!returnToGame) {
                            setState(10);
                            return;
                        }
                        pendingSave = false;
                        setState(57);
                        return;
                    }
                    alertMenu.handleKey(key, type);
                    return;
                case 14:
                    if (leftSoft) {
                        screen.onTick();
                        startSync();
                        return;
                    }
                    if (rightSoft) {
                        setState(10);
                        return;
                    }
                    selectMenu.handleKey(key, type);
                    return;
                case 15:
                    promptShown = true;
                    if (leftSoft) {
                        setState(10);
                        return;
                    }
                    promptMenu.handleKey(key, type);
                    return;
                case 16:
                    if (leftSoft) {
                        // The first left soft press skips the count-up by taking the remaining
                        // score off both gauges at once, e.g. pendingScore 40 and scoreNow 100
                        // give scoreNow 60.
                        if (pendingScore != 0) {
                            scoreNow -= pendingScore;
                            scoreBase -= pendingScore;
                            pendingScore = 0;
                            Device.clearKeyHints();
                            Device.setKeyHint(1, 0);
                            return;
                        }
                        // A second press shows a waiting trophy; only when neither is pending does
                        // the game flow continue.
                        if (pendingAchievement != -1) {
                            int icon = (Integer) ((Vector) trophyTable.get(new Integer(pendingAchievement))).elementAt(1);
                            showTrophy(pendingMessageId, icon);
                            pendingAchievement = -1;
                            return;
                        }
                        continueAfterGame();
                        return;
                    }
                    break;
                case 17:
                    if (leftSoft) {
                        // Closing a reward trophy returns to the menu; returnToMenu suppresses the
                        // menu sound in leaveState.
                        if (pendingReward) {
                            pendingReward = false;
                            returnToMenu = true;
                            setState(3);
                            return;
                        }
                        continueAfterGame();
                        return;
                    }
                    trophyMenu.handleKey(key, type);
                    return;
                case 18:
                    if (leftSoft) {
                        // The retry dialog's left soft reloads with alert 16 and a save; setState
                        // only records the target, so screen.onTick still runs in this state.
                        pendingAlert = 16;
                        pendingSave = true;
                        setState(4);
                        screen.onTick();
                        return;
                    }
                    if (rightSoft) {
                        setState(10);
                        return;
                    }
                    retryMenu.handleKey(key, type);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 42:
                case 43:
                    // In every network state the right soft key only raises cancelRequested; the
                    // running request is not stopped.
                    if (rightSoft) {
                        cancelRequested = true;
                        return;
                    }
                    break;
                case 56:
                    introScreen.keyEvent(key, type);
                    return;
                case 57:
                    if (leftSoft) {
                        // Confirming clears returnToGame, then reloads when a save is pending or
                        // reloads the game screen otherwise.
                        returnToGame = false;
                        if (pendingSave) {
                            setState(4);
                            return;
                        }
                        setState(10);
                        return;
                    }
                    confirmMenu.handleKey(key, type);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Rebuilds the trophy dialog on each call: header text 387 and template 388 filled with the
     * text of messageId. icon indexes rankSprites, which holds five sprites, so it must lie from 0
     * to 4.
     */
    private static void showTrophy(int messageId, int icon) {
        trophyMenu = new Menu();
        trophyMenu.setLayout(1, 2, 3);
        trophyMenu.addHeader(Device.getText(387), null, 1);
        String template = Device.getText(388);
        String message = Device.formatText(template, new String[]{Device.getText(messageId)});
        trophyMenu.addRow(0, 1, null, rankSprites[icon], 0);
        trophyMenu.addRow(1, 1, message, (Image[]) null, 0);
        trophyMenu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        trophyMenu.setOption(1, 0);
        setState(17);
    }

    /**
     * Handles platform events. Event 0 sets intro phase 6, moves the tutorial back to the menu and
     * overlays a running game, leaving it for the menu when the game screen is in SCREEN_V. Event
     * 1 sets intro phase 7 and invalidates all menus; event 5 replays the intro state; event 3
     * persists the game and account unless no session exists or the app is reloading in state 4.
     */
    public final void handleEvent(int event) {
        if (event == 0) {
            if (introScreen != null) {
                introScreen.setPhase(6);
            }
            rendered = false;
            if (currentState == 12) {
                menu.pendingScreen = -1;
                previousState = currentState;
                returnToMenu = true;
                setState(3);
            } else if (currentState == 9) {
                screen.setOverlay(true);
                if (screen.state == GameScreen.SCREEN_V) {
                    setState(3);
                    menu.suspend();
                    returnToMenu = true;
                    previousState = 5;
                }
            }
            // With no request running, event 0 also suspends the menu while the current state is 3
            // or 12.
            if (connectionTask == null && (currentState == 3 || currentState == 12)) {
                menu.suspend();
                return;
            }
        } else {
            if (event == 1) {
                if (introScreen != null) {
                    introScreen.setPhase(7);
                }
                Menu.invalidateAll();
                return;
            }
            if (event == 5) {
                setState(56);
            }
            if (event == 3 && session != null && currentState != 4) {
                if (currentState == 9) {
                    screen.setOverlay(true);
                    screen.persist();
                }
                saveState();
            }
        }
    }

    /**
     * Returns the value for key in the last reply, or null when absent; responseData must not be
     * null when this is called.
     */
    private static Object getStored(String key) {
        if (responseData.containsKey(key)) {
            return responseData.get(key);
        }
        return null;
    }

    /**
     * Common end of the successful server flows: unless the player cancelled, saves, clears the
     * login flag, drops the reply and every cached leaderboard. It then always reloads through
     * state 4, which rebuilds the menu and shows any pendingAlert.
     */
    private static void saveAndReturn() {
        if (!cancelRequested) {
            saveState();
            loginRequired = false;
            responseData = null;
            clearTableCache(true);
        }
        setState(4);
    }

    /**
     * Builds the session from a profile reply: cafeid, passcode, name and the "pr" map with sc, le
     * and nt. A name different from the stored owner is added to the account list and flags
     * pendingUpdate. The reply must contain these keys, because the casts unbox and dereference
     * them directly.
     */
    private static void applyLoginResponse(Hashtable hashtable) {
        if (hashtable != null) {
            cafeId = (Integer) hashtable.get("cafeid");
            String code = (String) hashtable.get("passcode");
            String name = (String) hashtable.get("name");
            if (!name.equals(progress.getOwnerName())) {
                addAccount(name, code);
                session = new Account(name, 0);
                pendingUpdate = true;
            } else {
                session = new Account(name, 0);
            }
            progress.owner = session;
            session.init();
            session.passcode = code;
            Hashtable profile = (Hashtable) hashtable.get("pr");
            session.score = (Integer) profile.get("sc");
            session.level = (Integer) profile.get("le");
            session.total = (Integer) profile.get("nt");
            progress.owner = session;
            Vector ava;
            // Only after the first run are the "ava" avatars applied: the one whose name matches
            // progress.name ignoring case replaces local progress when profileChanged was set by
            // state 27 or 40, and each other avatar is stored in the session.
            if (!firstRun && (ava = (Vector) hashtable.get("ava")) != null) {
                // Non-matching avatars fill session slots from 1 upward in reply order; replies A,
                // own, B put A in slot 1 and B in slot 2.
                int slot = 1;
                for (int index = 0; index < ava.size(); index++) {
                    Hashtable avatar = (Hashtable) ava.elementAt(index);
                    String avatarName = (String) avatar.get("name");
                    Hashtable props = (Hashtable) avatar.get("props");
                    if (avatarName.toUpperCase().equals(progress.name.toUpperCase())) {
                        Vector inv = (Vector) avatar.get("inv");
                        if (profileChanged) {
                            // The replacement is built as a new Progress with the same name and
                            // generation, restored from the reply, then copied into the existing
                            // progress object so other references to it stay valid.
                            Progress restored = new Progress(progress.name, progress.generation, false);
                            restored.restore(props, inv, false);
                            restored.owner = session;
                            progress.copyFrom(restored);
                            profileChanged = false;
                        } else if (profileFlag) {
                        }
                    } else {
                        Vector inv = (Vector) avatar.get("inv");
                        session.addAvatar(slot, avatarName, props, inv);
                        slot++;
                    }
                }
            }
        }
    }

    /**
     * Runs the main menu for one frame in state 3 and turns the action code returned by
     * menu.stepFrame into the next state. Returns false for any other state. After the action, a
     * spare count of 30 or more awards achievement 20203 and starts the reward flow through state
     * 8.
     */
    public static boolean handleMenuState(int frameTime) {
        boolean handled = true;
        switch (currentState) {
            case 3: {
                int action = menu.stepFrame(frameTime);
                switch (action) {
                    case 1:
                        screen = GameScreen.getInstance();
                        pendingScore = 0;
                        // When introScreen.setPhase(3) returns true, the game start plays state 56
                        // first and continues at nextState; otherwise it switches directly. A game
                        // screen already loaded (tableReady) goes to play in state 9, else to
                        // loading state 10.
                        if (introScreen.setPhase(3)) {
                            setState(56);
                            if (tableReady) {
                                Device.stopSound();
                                nextState = 9;
                                nextAction = 106;
                                break;
                            }
                            nextState = 10;
                            nextAction = 106;
                            break;
                        }
                        if (tableReady) {
                            Device.stopSound();
                            setState(9);
                            break;
                        }
                        setState(10);
                        break;
                    case 2:
                    case 3:
                        setState(12);
                        break;
                    case 4:
                        resetRequested = true;
                        menu.reset();
                        totalPoints = 0;
                        setState(4);
                        break;
                    case 5:
                        // setState(20) moves progress.earned into carry immediately, so the
                        // saveState right after stores the moved values even though the state
                        // switch happens later.
                        if (!firstRun && !loginRequired) {
                            setState(20);
                        } else {
                            setState(40);
                        }
                        saveState();
                        break;
                    case 6:
                        saveState();
                        // An empty token means no account exists yet, so the flow creates one in
                        // state 24 instead of fetching the profile in state 30.
                        if (token.length() == 0) {
                            firstRun = false;
                            MenuScreen.firstRun = false;
                            setState(24);
                            break;
                        }
                        firstRun = false;
                        setState(30);
                        break;
                    case 7:
                        firstRun = false;
                        setState(28);
                        break;
                    case 8:
                        saveState();
                        if (loginRequired) {
                            setState(40);
                            break;
                        }
                        firstRun = false;
                        setState(34);
                        break;
                    case 9:
                        saveState();
                        if (loginRequired) {
                            setState(40);
                            break;
                        }
                        firstRun = false;
                        setState(35);
                        break;
                    case 10:
                        saveState();
                        if (loginRequired) {
                            setState(40);
                            break;
                        }
                        firstRun = false;
                        setState(32);
                        break;
                    case 11:
                        setState(29);
                        break;
                    case 12:
                        if (loginRequired) {
                            setState(40);
                            break;
                        }
                        if (leaderboards == null) {
                            setState(36);
                            break;
                        }
                        menu.buildRankingMenu(leaderboards, leaderboardKeys);
                        setState(3);
                        menu.pendingScreen = 91;
                        break;
                    case 13: {
                        if (loginRequired) {
                            setState(40);
                            break;
                        }
                        // dialogValues[0] is the chosen list position as a string, which
                        // leaderboardKeys maps to a board name. A board with more than three keys
                        // (nm, tl, gid plus td) already has its table and is shown from cache;
                        // otherwise state 37 fetches it.
                        String boardKey = (String) leaderboardKeys.get(menu.dialogValues[0]);
                        Hashtable board = (Hashtable) leaderboards.get(boardKey);
                        if (board.size() > 3) {
                            menu.buildScoreMenu(leaderboards, boardKey);
                            setState(3);
                            menu.pendingScreen = 92;
                            break;
                        }
                        setState(37);
                        break;
                    }
                    case 14:
                        setState(38);
                        break;
                    case 15:
                    // These actions drop fetched tables but keep the board list.
                    case 19:
                        clearTableCache(false);
                        break;
                    case 16:
                        setState(39);
                        break;
                    case 17:
                        // pendClose makes leaveState(9) re-enter the stage instead of rebuilding
                        // the layout.
                        setState(9);
                        pendClose = true;
                        break;
                    case 18:
                        setState(26);
                        break;
                    case 20:
                        setState(6);
                        break;
                    case 21:
                        setState(7);
                        break;
                    case 22:
                        setState(40);
                        break;
                    case 23:
                        clearTableCache(false);
                        // State 58 ticks the game screen like state 9 but paints a loading bar
                        // from stepIndex.
                        stepIndex = 0;
                        rendered = false;
                        setState(58);
                        break;
                    case 26:
                    case 27:
                    case 30:
                    case 31:
                        // These actions stop sound, set intro phase 4 and reach menu screen 74
                        // through the intro state 56.
                        Device.stopSound();
                        introScreen.setPhase(4);
                        nextState = 3;
                        nextAction = 74;
                        setState(56);
                        break;
                    default:
                        break;
                }
                // A spare count of 30 or more is consumed whole, e.g. 34 becomes 0 and gives one
                // award.
                if (progress.spare >= 30) {
                    progress.spare = 0;
                    progress.incrementCount(20203);
                    menu.buildTrophyMenu();
                    pendingReward = true;
                    pendingAchievement = 20203;
                    pendingMessageId = 488;
                    setState(8);
                    break;
                }
                // Without an award, a ready resume still passes through state 8, which then
                // returns to the menu.
                if (progress.spare < 30 && resumeReady) {
                    pendingReward = true;
                    setState(8);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Per-frame driver: applies a pending state switch, makes the pending view active, then runs
     * the current state's work. Network states 20 to 43 and the menu state 3 are handled after the
     * main switch; frameDelta keeps the unclamped frame time for the states that read it.
     */
    public final void update(int frameTime) {
        // While offline and not playing, GameMidlet is told to skip the next frame's timing.
        if (offlineMode && currentState != 9 && (screen == null || ((GameScreen) screen).state != 4)) {
            GameMidlet.skipNextFrameTiming();
        }
        boolean handled = true;
        // The switch is applied at the start of a frame, before any state work, so every setState
        // made during the previous frame takes effect at once, the last one winning.
        if (requestedState != -1) {
            leaveState();
        }
        applyPendingView();
        frameDelta = frameTime;
        // Outside play, loading and menu screens below id 1000, work runs only once 30 time units
        // have accumulated; frames in between return before cooldownTicks is counted down.
        // Example: two frames of 16 return once, then run once with frameTime 16. The time passed
        // on is capped at 125.
        if (currentState != 9 && currentState != 4 && currentState != 10
                && (currentState != 3 || menu.screenId >= 1000)) {
            frameAccum += frameTime;
            if (frameAccum < 30) {
                return;
            }
            frameAccum = 0;
            if (frameTime > 125) {
                frameTime = 125;
            }
        }
        if (cooldownTicks > 0) {
            cooldownTicks -= frameTime;
        }
        switch (currentState) {
            case 0:
                // Boot runs one step per frame after the first loading frame is painted: 0 reads
                // app properties, 1 loading sprites, 2 images, 3 fonts, 4 menu items, 6 the game
                // screen, 7 views and game sprites, 8 the sound view and intro, 9 enters the sound
                // choice view.
                if (rendered) {
                    if (stepIndex == 0) {
                        token = "";
                        passcode = "";
                        userCount = 1;
                        // App property 13, when present and not "nolink", enables the table link
                        // and initialises HttpRequestTask; otherwise the base url is emptied and
                        // account mode 1 is forced.
                        if (Device.getAppProperty(13) != null && !Device.getAppProperty(13).equals("nolink")) {
                            hasTableLink = true;
                            HttpRequestTask.initialize();
                        } else {
                            Connection.baseUrl = "";
                            accountMode = 1;
                            hasTableLink = false;
                        }
                        if (Device.getAppProperty(10) != null) {
                            offlineMode = true;
                        }
                        hasLink = Device.getAppProperty(5) != null;
                    } else if (stepIndex == 1) {
                        try {
                            Sprite.releaseAll();
                        } catch (IOException e1) {
                        }
                        if (loadingBar == null) {
                            loadingBar = new Sprite(Sprite.getResource(131077), false);
                        }
                        loadingBar.setFrame(0);
                        if (loadingFrame == null) {
                            loadingFrame = new Sprite(Sprite.getResource(131073), true);
                            Connection.setLoadingSprite(loadingFrame);
                        } else {
                            loadingFrame.setFrame(0);
                        }
                    } else if (stepIndex == 2) {
                        loadImages();
                    } else if (stepIndex == 3) {
                        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        try {
                            MenuScreen.fontSmall = new BitmapFont(font);
                            MenuScreen.fontLarge = MenuScreen.fontSmall;
                        } catch (IOException e1) {
                        }
                    } else if (stepIndex == 4) {
                        loadMenuItems();
                    } else if (stepIndex != 5) {
                        if (stepIndex == 6) {
                            screen = GameScreen.getInstance();
                        } else if (stepIndex == 7) {
                            if (views == null) {
                                views = new Menu[2];
                            }
                            GameScreen.loadSprites();
                        } else if (stepIndex == 8) {
                            buildSoundView();
                            introScreen = Device.newIntroScreen();
                        } else if (stepIndex == 9) {
                            // Step 9 opens view 1 in state 5, through the intro state 56 when
                            // setPhase(2) returns true.
                            if (introScreen.setPhase(2)) {
                                nextIndex = 1;
                                nextState = 5;
                                setState(56);
                            } else {
                                setState(5);
                                setPendingIndex(1);
                            }
                        } else {
                            setState(1);
                        }
                    }
                    stepIndex++;
                }
                break;
            case 1:
            case 2:
                updateTimeout();
                break;
            case 4:
                // Until the first loading frame is painted, stepIndex is pinned to 10, so every
                // reload starts from its first step.
                if (!rendered) {
                    stepIndex = 10;
                    return;
                }
                // Reload steps: 10 releases the sound view, flushes a pending save and creates the
                // menu and a throwaway session; 11 applies a requested reset and loads saved
                // state; 12 loads sprites and dialogs; 13 to 19 load tutorial sections; from 20
                // the menu loads itself one step at a time.
                if (stepIndex == 10) {
                    if (views[1] != null) {
                        views[1].release();
                        views[1] = null;
                    }
                    if (pendingSave) {
                        saveState();
                        if (screen != null) {
                            screen.persist();
                        }
                        pendingSave = false;
                    }
                    if (menu == null) {
                        menu = new MenuScreen();
                    }
                    // The session size comes from GameScreen.nextRandom() % 5 + 2; a random value
                    // of 13 gives 5.
                    session = new Account(GameScreen.nextRandom() % 5 + 2);
                    Menu.setTitleFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    Menu.setBodyFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (trophyTable == null) {
                        initAchievements();
                    }
                    stepIndex++;
                } else if (stepIndex == 11) {
                    // Progress starts empty here so a missing record leaves a fresh one; loadState
                    // replaces it when a record exists.
                    progress = new Progress("", 0, true);
                    // A reset clears the records "data", "GAME_SAVE" and "GAME_SETS", the game
                    // screen's saved data and every account field before loadState, which then
                    // finds no record.
                    if (resetRequested) {
                        resetRequested = false;
                        loginRequired = false;
                        statsCounted = false;
                        session = new Account(5);
                        Device.storeRecord("data", null);
                        screen = GameScreen.getInstance();
                        screen.saveData = null;
                        screen.settingsData = null;
                        screen.resetGame();
                        Device.storeRecord("GAME_SAVE", null);
                        Device.storeRecord("GAME_SETS", null);
                        token = "";
                        userCount = 1;
                        cafeId = 0;
                        passcode = "";
                        firstRun = false;
                        gameMode = 0;
                        daysPlayed = 0;
                        Progress.clearFlags();
                        accountNames = null;
                        pendingUser = null;
                    }
                    loadState();
                    progress.owner = session;
                    stepIndex++;
                } else if (stepIndex == 12) {
                    if (titleSprite == null) {
                        titleSprite = new Sprite(Sprite.getResource(65987), false);
                        trackSprite = new Sprite(Sprite.getResource(65983), false);
                        fillSprite = new Sprite(Sprite.getResource(65981), false);
                        markerSprite = new Sprite(Sprite.getResource(65979), false);
                        starFull = new Sprite(Sprite.getResource(65975), false);
                        starEmpty = new Sprite(Sprite.getResource(65973), false);
                    }
                    initDialogs();
                    if (rankSprites == null) {
                        rankSprites = new Sprite[5];
                        rankSprites[0] = new Sprite(Sprite.getResource(65966), true);
                        rankSprites[1] = new Sprite(Sprite.getResource(65964), true);
                        rankSprites[2] = new Sprite(Sprite.getResource(65971), true);
                        rankSprites[3] = new Sprite(Sprite.getResource(65962), true);
                        rankSprites[4] = new Sprite(Sprite.getResource(65960), true);
                    }
                    // Without a link, step 12 jumps to 20 and the tutorial sections are never
                    // loaded.
                    if (!hasLink) {
                        stepIndex = 20;
                    } else {
                        stepIndex++;
                    }
                } else if (stepIndex >= 13 && stepIndex < 20) {
                    if (hasLink && !sectionsLoaded) {
                        Tutorial.loadSection(stepIndex - 13);
                    }
                    stepIndex++;
                } else {
                    sectionsLoaded = true;
                    // On the menu's last load step one pending item is handed over: a pending sync
                    // or update flag is only cleared, otherwise a pending alert becomes
                    // menu.pendingScreen, after a progress snapshot when MenuScreen.isDressUpPage
                    // accepts it.
                    if (stepIndex - 20 == MenuScreen.getStateCount() - 1) {
                        if (pendingSync) {
                            pendingSync = false;
                        } else if (pendingUpdate) {
                            pendingUpdate = false;
                        } else if (pendingAlert != 0) {
                            if (MenuScreen.isDressUpPage(pendingAlert)) {
                                progress.snapshot();
                            }
                            menu.pendingScreen = pendingAlert;
                            pendingAlert = 0;
                        }
                    }
                    // advanceLoad returns the next menu load step, so stepIndex stays 20 plus that
                    // step.
                    stepIndex = 20 + menu.advanceLoad(stepIndex - 20);
                }
                // Loading ends once the step passes the menu's state count; the popup starts fully
                // shown when progress is enabled and no overlay is active, otherwise one fill
                // sprite height above the top.
                if (stepIndex - 20 >= MenuScreen.getStateCount()) {
                    if (needsWelcome) {
                        needsWelcome = false;
                        session.markWelcome(true);
                    }
                    popupY = -fillSprite.getHeight();
                    if (progress.isEnabled() && !menu.isOverlayActive()) {
                        popupY = 0;
                    }
                    resetTiming();
                    setState(3);
                }
                break;
            case 5:
            case 11:
                processViewResult();
                break;
            case 6:
                // States 6 to 8 are entered with stepIndex 40: the first pass after painting saves
                // (6 and 8) or persists the game screen (7) and sets 100, and the next pass
                // continues; paint uses the same value as the bar percentage.
                if (!rendered) {
                    break;
                }
                if (stepIndex < 50) {
                    saveState();
                    stepIndex = 100;
                    break;
                }
                setState(3);
                break;
            case 7:
                if (!rendered) {
                    break;
                }
                if (stepIndex < 50) {
                    if (screen != null) {
                        screen.persist();
                    }
                    stepIndex = 100;
                    break;
                }
                setState(3);
                break;
            case 8:
                if (!rendered) {
                    break;
                }
                if (stepIndex < 50) {
                    saveState();
                    stepIndex = 100;
                    break;
                }
                // After a game, state 8 shows in turn: the score count-up (16) unless a reward is
                // pending, a waiting trophy, a resume back to the menu, and finally
                // continueAfterGame.
                if (!pendingReward && pendingScore > 0) {
                    setState(16);
                    break;
                }
                if (pendingAchievement != -1) {
                    int icon = (Integer) ((Vector) trophyTable.get(new Integer(pendingAchievement))).elementAt(1);
                    showTrophy(pendingMessageId, icon);
                    pendingAchievement = -1;
                    break;
                }
                if (resumeReady) {
                    pendingReward = false;
                    resumeReady = false;
                    returnToMenu = true;
                    setState(3);
                    break;
                }
                continueAfterGame();
                break;
            case 9:
            // Ticks the game and collects its score and coins every frame. Result 1 ends the game
            // to the menu or a reload, 2 drops the menu and queued progress and reloads the game
            // screen, 4 credits the game and picks the result path, 3 reloads, 5 returns to the
            // menu.
            case 58: {
                int gameResult = screen.tick(frameDelta);
                pendingScore += screen.takeAccumulated(true);
                pendingCoins += screen.takeAccumulated(false);
                if (gameResult == 1) {
                    Device.clearKeyHints();
                    screen.endGame();
                    screen.onTick();
                    if (menu != null) {
                        setState(3);
                        break;
                    }
                    pendingSave = true;
                    setState(4);
                    break;
                }
                if (gameResult == 2) {
                    if (menu != null) {
                        menu.releaseSprites();
                        menu = null;
                    }
                    if (progress != null) {
                        progress.clearQueue();
                        pendingCoins = 0;
                        pendingScore = 0;
                    }
                    stepIndex = 0;
                    setState(10);
                    break;
                }
                if (gameResult == 4) {
                    stepIndex = 0;
                    updateStats(false);
                    statsCounted = false;
                    // With progress enabled and online, a finished game with any score or
                    // achievement shows the summary through state 8, otherwise continues directly;
                    // disabled progress offers the retry dialog 18; offline just reloads.
                    if (progress.isEnabled() && !offlineMode) {
                        if (pendingScore <= 0 && pendingAchievement <= -1) {
                            continueAfterGame();
                            break;
                        }
                        setState(8);
                        break;
                    }
                    if (!progress.isEnabled()) {
                        setState(18);
                        break;
                    }
                    setState(10);
                    break;
                }
                if (gameResult == 3) {
                    setState(10);
                    break;
                }
                if (gameResult == 5) {
                    returnToMenu = true;
                    setState(3);
                }
                break;
            }
            case 10:
                if (!rendered) {
                    break;
                }
                // Loads the game screen one step per frame once a loading frame is painted; step 0
                // first persists the screen and saves. After getLoadSteps steps, e.g. steps 0 to 3
                // when it returns 4, play starts in state 9.
                if (stepIndex == 0) {
                    screen.persist();
                    saveState();
                }
                screen.loadStep(stepIndex);
                stepIndex++;
                if (stepIndex >= screen.getLoadSteps()) {
                    tableReady = true;
                    resetTiming();
                    setState(9);
                }
                break;
            case 12: {
                int tutorialResult;
                // Tutorial result 1 or 2 returns to the menu, 3 sets the inherited finished flag,
                // and 0 keeps the tutorial running.
                if ((tutorialResult = Tutorial.tick(frameDelta)) != 0) {
                    if (tutorialResult != 1 && tutorialResult != 2) {
                        if (tutorialResult == 3) {
                            super.finished = true;
                        }
                        break;
                    }
                    setState(3);
                }
                break;
            }
            case 13:
                alertMenu.update(frameDelta);
                break;
            case 14:
                selectMenu.update(frameDelta);
                break;
            case 15:
                promptMenu.update(frameDelta);
                break;
            case 16:
                summaryMenu.update(frameDelta);
                // Counts the score down one point per frame, lowering both gauge values with it so
                // the bars animate; at zero the key hints are reset to hint 1 alone.
                if (pendingScore > 0) {
                    if (scoreNow > 0) {
                        scoreNow--;
                    }
                    if (scoreBase > 0) {
                        scoreBase--;
                    }
                    pendingScore--;
                    if (pendingScore == 0) {
                        Device.clearKeyHints();
                        Device.setKeyHint(1, 0);
                    }
                }
                break;
            case 17:
                trophyMenu.update(frameDelta);
                break;
            case 18:
                retryMenu.update(frameDelta);
                break;
            case 19:
            case 59:
                break;
            case 44:
                connectionTask.tick(frameTime);
                break;
            case 56:
                // When the intro animation reports non-zero, switches to nextState, selecting
                // nextIndex for view state 5 or nextAction as the menu screen for state 3.
                if (introScreen.updateFrame(frameDelta) != 0) {
                    setState(nextState);
                    if (nextState == 5) {
                        setPendingIndex(nextIndex);
                        break;
                    }
                    if (nextState == 3) {
                        menu.pendingScreen = nextAction;
                        MenuScreen.playRandomSound();
                    }
                }
                break;
            case 57:
                confirmMenu.update(frameDelta);
                break;
            default:
                handled = false;
                break;
        }
        // Network states run their request until the connection reports back.
        if (!handled && currentState >= 20 && currentState <= 43) {
            // A null connection means the network state was just entered, so dispatchRequest
            // builds and starts one. Once finished, handleResponse receives the Connection's
            // state, 0 meaning success; until then it is ticked each frame.
            if (connectionTask == null) {
                dispatchRequest();
            } else if (connectionTask.finished) {
                handleResponse(connectionTask.state);
            } else {
                connectionTask.tick(frameTime);
            }
            handled = true;
        }
        // State 3 is not in the switch above, so it reaches handleMenuState here.
        if (!handled) {
            handleMenuState(frameTime);
        }
    }

    /**
     * Credits a game's coins and score once, or again when force is true, and only with progress
     * enabled and online. Coins are added before the gauge snapshot and score after it, so the
     * board shows the score filling its gauges. At most one achievement is picked: a game trophy
     * (0 gives 20403, any other 20404) or, when total points pass 50000, 20405.
     */
    public static final void updateStats(boolean force) {
        if (force || !statsCounted) {
            if (progress.isEnabled() && !offlineMode) {
                progress.accrue(pendingCoins);
                session.accrue(pendingCoins);
                totalPoints += pendingCoins;
                pendingCoins = 0;
                hasTrophyBar = progress.getActiveIndex() != -1;
                maxScore = progress.getTotalSteps();
                // Gauge snapshot: scoreNow from pending steps of the active entry, scoreCap and
                // scoreBase from the session's cap and points left.
                scoreNow = progress.pendingSteps;
                scoreCap = session.getCap();
                scoreBase = session.getPointsLeft();
                session.accrue(pendingScore);
                progress.accrue(pendingScore);
                totalPoints += pendingScore;
                int trophy;
                if ((trophy = screen.getTrophy()) != -1) {
                    pendingAchievement = 20404;
                    pendingMessageId = 6;
                    if (trophy == 0) {
                        pendingAchievement = 20403;
                        pendingMessageId = 5;
                    }
                    progress.incrementCount(pendingAchievement);
                } else if (totalPoints > 50000) {
                    totalPoints -= 50000;
                    progress.incrementCount(20405);
                    pendingAchievement = 20405;
                    pendingMessageId = 7;
                }
            }
            // Marked counted even when nothing was credited, so a later updateStats(false) does
            // nothing until the flag is cleared.
            statsCounted = true;
        }
    }

    /**
     * Default table of five achievements, each tag mapped to [text, icon] with icons 0 to 4
     * matching the five rank sprites. loadState replaces it with the saved table and
     * applyTrophyNames with the server's list.
     */
    private static void initAchievements() {
        trophyTable = new Hashtable();
        Vector achievement = new Vector();
        achievement.addElement(Device.getText(5));
        achievement.addElement(new Integer(2));
        trophyTable.put(new Integer(20403), achievement);
        achievement = new Vector();
        achievement.addElement(Device.getText(6));
        achievement.addElement(new Integer(1));
        trophyTable.put(new Integer(20404), achievement);
        achievement = new Vector();
        achievement.addElement(Device.getText(7));
        achievement.addElement(new Integer(0));
        trophyTable.put(new Integer(20405), achievement);
        achievement = new Vector();
        achievement.addElement(Device.getText(488));
        achievement.addElement(new Integer(3));
        trophyTable.put(new Integer(20203), achievement);
        achievement = new Vector();
        achievement.addElement(Device.getText(487));
        achievement.addElement(new Integer(4));
        trophyTable.put(new Integer(20204), achievement);
    }

    /**
     * Builds every dialog once, guarded by confirmMenu being null, and computes the result board
     * layout. Any exception is swallowed, leaving the dialogs after the failing line unbuilt.
     */
    private static void initDialogs() {
        try {
            if (confirmMenu == null) {
                confirmMenu = MenuScreen.makeMenu(311, 486, null, 1, 0);
                alertMenu = new Menu();
                alertMenu.setLayout(2, 2, 3);
                alertMenu.addHeader(Device.getText(311), null, 1);
                Sprite blank = new Sprite(Sprite.getResource(-1), true);
                alertMenu.addRow(0, 1, null, blank, 0);
                alertMenu.setOption(2, 0);
                alertMenu.setOption(7, 1);
                selectMenu = MenuScreen.makeMenu(320, 319, null, 2, 7);
                String link;
                if ((link = Device.getAppProperty(13)) != null && !link.equals("nolink")) {
                    promptMenu = MenuScreen.makeMenu(320, 317, null, 1, 0);
                } else {
                    promptMenu = MenuScreen.makeMenu(320, 318, null, 1, 0);
                }
                summaryMenu = MenuScreen.makeMenu(386, -1, null, 14, 0);
                tableBaseHeight = MenuScreen.screenHeight;
                // The board must hold the header, the score line measured with the sample value
                // 1000, both info texts, two gauge tracks and 32 more pixels; when that exceeds
                // the screen height the board grows to fit.
                int contentHeight = summaryMenu.headerHeight
                        + measureLines(Device.formatText(Device.getText(413), new String[]{"1000"}))
                        + measureLines(Device.getText(414))
                        + measureLines(Device.getText(415));
                infoLines = Menu.wrapText(Device.getText(414), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), MenuScreen.screenWidth - 16);
                infoLinesB = Menu.wrapText(Device.getText(415), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), MenuScreen.screenWidth - 16);
                int boardHeight = contentHeight + (trackSprite.getHeight() << 1);
                boardHeight += 32;
                if (boardHeight > tableBaseHeight) {
                    tableBaseHeight = boardHeight;
                }
                int usedHeight = boardHeight - summaryMenu.headerHeight;
                int availableHeight = tableBaseHeight - summaryMenu.headerHeight;
                // Example: device height 320, screen height 280, header 40, board 240 gives
                // tableBaseHeight 280, tableY (320-280)>>1 = 20 and trackY 20+40+((240-200)>>1) =
                // 80.
                tableY = Device.getHeight() - tableBaseHeight >> 1;
                tableDeltaY = Device.getHeight() - MenuScreen.screenHeight >> 1;
                trackY = tableY + summaryMenu.headerHeight + (availableHeight - usedHeight >> 1);
                gaugeWidth = fillSprite.getWidth();
                retryMenu = new Menu();
                retryMenu.setLayout(1, 2, 3);
                retryMenu.addHeader(Device.getText(389), null, 1);
                retryMenu.addRow(0, 1, null, new Sprite(Sprite.getResource(65971), true), 0);
                retryMenu.addRow(1, 1, Device.getText(390), (Image[]) null, 0);
                retryMenu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                retryMenu.setOption(7, 1);
                retryMenu.setOption(2, 0);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Returns the pixel height of text wrapped to the screen width minus 32: wrapped line count
     * times the small font height.
     */
    private static int measureLines(String text) {
        String[] lines = Menu.wrapText(text, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), MenuScreen.screenWidth - 32);
        return lines.length * MenuScreen.fontSmall.getHeight();
    }

    /**
     * Saves before syncing; on the first run it logs in through state 40 instead of syncing in
     * state 20.
     */
    private static void startSync() {
        saveState();
        if (firstRun) {
            setState(40);
            return;
        }
        setState(20);
    }

    /**
     * Appends a name/code pair by copying both arrays into ones one element longer. A name already
     * present returns false and keeps its old code; a null list starts with one entry.
     */
    private static boolean addAccount(String name, String code) {
        if (accountNames != null) {
            for (int index = 0; index < accountNames.length; index++) {
                if (accountNames[index].equals(name)) {
                    return false;
                }
            }
        }
        int count = 1;
        if (accountNames != null) {
            count = 1 + accountNames.length;
        }
        String[] names = new String[count];
        String[] pins = new String[count];
        if (accountNames != null) {
            for (int index = 0; index < accountNames.length; index++) {
                names[index] = accountNames[index];
                pins[index] = accountPins[index];
            }
        }
        names[count - 1] = name;
        pins[count - 1] = code;
        accountNames = names;
        accountPins = pins;
        return true;
    }

    /**
     * A non-zero connect() result goes straight to message state 44 without a thread; otherwise
     * the Connection runs on a new thread while update polls its finished flag.
     */
    private static boolean startRequest() {
        responseData = null;
        if (connectionTask.connect() != 0) {
            setState(44);
            return false;
        }
        workerThread = new Thread(connectionTask);
        workerThread.start();
        return true;
    }

    /**
     * Queues endpoint 0, account creation, with the progress name and the language and country
     * from HttpRequestTask.
     */
    private static void sendNewAccount() {
        Hashtable table = new Hashtable();
        table.put("accountName", progress.name);
        table.put("l", HttpRequestTask.language);
        table.put("c", HttpRequestTask.countryCode);
        table.put("var", new Boolean(true));
        connectionTask.addEndpoint(0, table);
    }

    /**
     * Queues endpoint 9 with the new name, token and default parameters.
     */
    private static void sendCreateCafe(String name) {
        Hashtable table = new Hashtable();
        table.put("name", name);
        table.put("tok", token);
        table.put("ia", new Boolean(true));
        fillRequestDefaults(table);
        connectionTask.addEndpoint(9, table);
    }

    /**
     * Queues endpoint 10; the passcode is sent only when a code is given.
     */
    private static void sendJoinCafe(String code) {
        Hashtable table = new Hashtable();
        table.put("tok", token);
        if (code != null) {
            table.put("passcode", code);
        }
        table.put("ia", new Boolean(true));
        fillRequestDefaults(table);
        connectionTask.addEndpoint(10, table);
    }

    private static void sendLogin(String accountName, String pin) {
        Hashtable table = new Hashtable();
        table.put("un", accountName);
        table.put("pin", pin);
        connectionTask.addEndpoint(1, table);
    }

    /**
     * Queues endpoint 13, the board list, which state 36 turns into leaderboards.
     */
    private static void sendLeaderboardList() {
        Hashtable table = new Hashtable();
        table.put("max", new Integer(0));
        table.put("tok", token);
        connectionTask.addEndpoint(13, table);
    }

    /**
     * Asks endpoint 14 for rankings of every board whose gid equals tableId, sent as a
     * comma-separated name list, and gives each such board a placeholder td matrix. Boards A and B
     * with gid 7 send "A,B" in enumeration order. At least one board must match, because the
     * trailing comma is cut off with substring.
     */
    private static void sendTableRanking(int tableId) {
        Hashtable table = new Hashtable();
        table.put("tok", token);
        table.put("md", new Boolean(false));
        table.put("maxtop", new Integer(5));
        table.put("maxadj", new Integer(3));
        String[][] placeholder = {{"empty"}, {Device.getText(478)}};
        String tables = "";
        Enumeration enumeration = leaderboards.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Hashtable board = (Hashtable) leaderboards.get(key);
            Integer gid = (Integer) board.get("gid");
            if (gid.intValue() == tableId) {
                board.put("td", placeholder);
                tables = tables + board.get("nm") + ",";
            }
        }
        table.put("table", tables.substring(0, tables.length() - 1));
        connectionTask.addEndpoint(14, table);
    }

    private static void sendPhoneValidation(String phone) {
        Hashtable table = new Hashtable();
        table.put("tok", token);
        table.put("fph", phone);
        connectionTask.addEndpoint(2, table);
    }

    private static void sendRegister(String accountName, String pin) {
        Hashtable table = new Hashtable();
        table.put("un", accountName);
        table.put("pin", pin);
        connectionTask.addEndpoint(15, table);
    }

    /**
     * Queues endpoint 8 with the earned amount as "chips", sent again as single-value PT-SC and
     * LT-SC columns inside the "data" tables.
     */
    private static void sendSync() {
        Hashtable table = new Hashtable();
        Integer chips = new Integer(progress.getEarned());
        table.put("tok", token);
        table.put("ucnt", new Integer(userCount));
        table.put("ngame", new Integer(0));
        table.put("chips", chips);
        table.put("cafeid", new Integer(cafeId));
        Hashtable ptItem = new Hashtable();
        Hashtable ptTable = new Hashtable();
        ptItem.put("PT-SC", new Integer[]{chips});
        Vector ptList = new Vector();
        ptList.addElement(ptItem);
        ptTable.put("table", ptList);
        Hashtable ltItem = new Hashtable();
        Hashtable ltTable = new Hashtable();
        ltItem.put("LT-SC", new Integer[]{chips});
        Vector ltList = new Vector();
        ltList.addElement(ltItem);
        ltTable.put("table", ltList);
        Hashtable tables = new Hashtable();
        tables.put("PT", ptTable);
        tables.put("LT", ltTable);
        table.put("data", tables);
        connectionTask.addEndpoint(8, table);
    }

    /**
     * Queues endpoint 7 with the progress properties, serialised with profileFlag, and its tags as
     * the inventory.
     */
    private static void sendProfileChange() {
        Hashtable table = new Hashtable();
        Hashtable props = new Hashtable();
        Vector inv = new Vector();
        Hashtable change = new Hashtable();
        Hashtable profile = new Hashtable();
        progress.toMap(props, profileFlag);
        progress.collectTags(inv);
        change.put("props", props);
        change.put("inv", inv);
        profile.put("change", change);
        table.put("tok", token);
        table.put("prof", profile);
        connectionTask.addEndpoint(7, table);
    }

    /**
     * Queues endpoint 5 with the full property set and inventory; "del" true and "rp" false.
     */
    private static void sendCreateAvatar() {
        Hashtable table = new Hashtable();
        Hashtable props = new Hashtable();
        Hashtable profile = new Hashtable();
        Vector inv = new Vector();
        progress.toMap(props, true);
        progress.collectTags(inv);
        profile.put("props", props);
        profile.put("inv", inv);
        table.put("tok", token);
        table.put("prof", profile);
        table.put("del", new Boolean(true));
        table.put("rp", new Boolean(false));
        connectionTask.addEndpoint(5, table);
    }

    /**
     * Queues endpoint 6; after the first run it also sends the default parameters.
     */
    private static void sendGetCafe() {
        Hashtable table = new Hashtable();
        table.put("tok", token);
        table.put("ia", new Boolean(!firstRun));
        if (!firstRun) {
            fillRequestDefaults(table);
        }
        connectionTask.addEndpoint(6, table);
    }

    private static void fillRequestDefaults(Hashtable table) {
        table.put("max", new Integer(0));
        table.put("sf", new Boolean(true));
        table.put("inv", new Boolean(true));
        table.put("inad", new Boolean(false));
    }

    /**
     * Queues an endpoint whose only parameter, when wanted, is the token.
     */
    private static void sendRequest(int endpoint, boolean includeToken) {
        Hashtable table = new Hashtable();
        if (includeToken) {
            table.put("tok", token);
        }
        connectionTask.addEndpoint(endpoint, table);
    }

    /**
     * Only records the target; leaveState performs the switch on the next update. Requesting 20
     * has an immediate side effect: earned moves into carry while keepScore is false and is then
     * zeroed, so a second setState(20) before the switch leaves carry at 0.
     */
    public static final void setState(int state) {
        if (state == 20) {
            if (!keepScore) {
                progress.carry = progress.earned;
            }
            progress.earned = 0;
        }
        requestedState = state;
    }

    private static final void setPendingIndex(int index) {
        pendingIndex = index;
    }

    /**
     * Applies a pending view only in state 5 or when previousState is set, resetting the view so
     * it starts fresh.
     */
    private static final void applyPendingView() {
        if (pendingIndex != -1 && (currentState == 5 || previousState != -1)) {
            activeIndex = pendingIndex;
            views[activeIndex].reset();
            pendingIndex = -1;
        }
    }

    // Switches to the requested state after doing its entry work.
    private static final void leaveState() {
        // Entering any network state stops sound first.
        if (requestedState >= 20 && requestedState <= 43) {
            Device.stopSound();
        }
        switch (requestedState) {
            // States 2 and 19 play a sound and then share state 1's entry: idle time, frame timing
            // and key hints are reset.
            case 2:
            case 19:
                Device.playSound(65591, 1);
                // falls through
            case 1:
                idleTicks = 0;
                GameMidlet.getInstance().resetTiming();
                Device.clearKeyHints();
                break;
            case 3:
                // Key hints on entering the menu depend on where it came from: the game on screen
                // 85, the connection message, or the tutorial, game or view 19.
                if (currentState == 9 && menu.screenId == 85) {
                    Device.setKeyHint(0, 0);
                    Device.setKeyHint(5, 0);
                } else if (currentState == 11) {
                    Device.clearKeyHints();
                    if (menu.pendingScreen != 68) {
                        menu.pendingScreen = 1001;
                    }
                } else if (currentState == 12 || currentState == 9 || currentState == 19) {
                    Device.clearKeyHints();
                    if (previousState == 12) {
                        Device.setKeyHint(15, 0);
                    } else {
                        Device.setKeyHint(0, 0);
                        Device.setKeyHint(6, 0);
                    }
                }
                // A random menu sound plays unless coming from the trophy dialog or returnToMenu
                // is set; returnToMenu is consumed here either way.
                if (currentState != 17 && !returnToMenu) {
                    MenuScreen.playRandomSound();
                }
                if (returnToMenu) {
                    returnToMenu = false;
                }
                break;
            case 4:
                // Starting a reload releases device resources and the background image; the splash
                // image is dropped only if the background was still loaded. rendered and stepIndex
                // are reset so the reload waits for its first painted frame.
                Device.stopSound();
                Device.releaseResources();
                if (backgroundImage != null) {
                    splashImage = null;
                }
                backgroundImage = null;
                rendered = false;
                stepIndex = 0;
                Device.clearKeyHints();
                break;
            case 6:
            case 7:
            case 8:
                Device.clearKeyHints();
                rendered = false;
                // 40 is below 50, so these states do their one save or persist pass first.
                stepIndex = 40;
                break;
            case 9:
                // After menu action 17, play re-enters a stage: the current one when the menu came
                // from the view state 5, otherwise stage 0.
                if (pendClose) {
                    if (previousState == 5) {
                        screen.enterStage(GameScreen.currentIndex, false);
                        previousState = -1;
                    } else {
                        screen.enterStage(0, true);
                    }
                    pendClose = false;
                    break;
                }
                if (screen.state == GameScreen.SCREEN_II) {
                    screen.buildLayout();
                    break;
                }
                if (screen.state == GameScreen.SCREEN_IV) {
                    screen.showScreen();
                }
                break;
            case 10:
                rendered = false;
                Device.stopSound();
                Device.releaseResources();
                stepIndex = 0;
                Device.clearKeyHints();
                // When the game screen is waiting and already loaded, loading is skipped: the
                // layout is built here and the target becomes 9, which is then entered without
                // state 9's own entry work.
                if (screen.isWaiting() && tableReady) {
                    screen.buildLayout();
                    requestedState = 9;
                }
                break;
            case 11:
            case 16:
                summaryMenu.reset();
                break;
            case 12:
                Device.clearKeyHints();
                Device.stopSound();
                Tutorial.reset();
                break;
            case 13:
                alertMenu.reset();
                break;
            case 14:
                selectMenu.reset();
                break;
            case 15:
                promptMenu.reset();
                break;
            case 17:
                trophyMenu.reset();
                break;
            case 18:
                retryMenu.reset();
                break;
            case 57:
                confirmMenu.reset();
                break;
            default:
                break;
        }
        currentState = requestedState;
        requestedState = -1;
    }

    /**
     * Only the sound choice view acts: option 2 turns sound and vibration on at level 3 if they
     * are off, any other option turns them off, then the splash follows. result[0] must be 0; a
     * null result means no choice yet.
     */
    private static final void processViewResult() {
        int[] result;
        if ((result = views[activeIndex].update(GameMidlet.getInstance().lastFrameTime())) != null) {
            if (result[0] == 0) {
                int option = result[1];
                if (activeIndex == 1) {
                    if (option == 2) {
                        if (Device.getSoundState() == 0) {
                            Device.setSoundMode(3);
                            Device.setVibration(3);
                        }
                    } else if (Device.getSoundState() != 0) {
                        Device.setSoundMode(0);
                        Device.setVibration(0);
                    }
                    setState(1);
                }
            }
        }
    }

    /**
     * Adds the last frame time to the idle counter; state 1 moves to splash 2 with loading text
     * 197 after 5000, and state 2 starts the reload after another 5000.
     */
    private static final void updateTimeout() {
        idleTicks += GameMidlet.getInstance().lastFrameTime();
        if (currentState == 1) {
            if (idleTicks >= 5000) {
                loadingText = Device.getText(197);
                setState(2);
                idleTicks = 0;
                return;
            }
        } else if (idleTicks >= 5000) {
            stepIndex = 0;
            setState(4);
        }
    }

    /**
     * Draws the current state; nothing is drawn while a switch is pending. Network states paint
     * the connection panel while its state is below 3, and state 44 always does.
     */
    public final void paint(Graphics graphics) {
        if (requestedState != -1) {
            return;
        }
        if (currentState >= 20 && currentState <= 43 || currentState == 44) {
            if (connectionTask != null && (currentState == 44 || connectionTask.state < 3)) {
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                connectionTask.paint(graphics);
                return;
            }
        } else {
            switch (currentState) {
                case 0:
                    drawLoading(graphics, stepIndex * 10, true);
                    return;
                case 1:
                case 2:
                    drawSplash(graphics);
                    break;
                case 3:
                    menu.render(graphics);
                    // The progress marker is drawn while the menu wants it outside menus and
                    // overlays, while the popup is still partly visible, or on screen 43.
                    if (menu.showMarker && !menu.isInMenu() && !menu.isOverlayActive()
                            || popupY > -trackSprite.getHeight() || menu.screenId == 43) {
                        drawProgressMarker(graphics);
                        return;
                    }
                    break;
                case 4:
                    // Example: 30 menu load states and stepIndex 25 give 25*100/50 = 50 percent.
                    // rendered is set even when nothing was drawn, so the reload never stalls.
                    if (MenuScreen.getStateCount() > 0) {
                        drawLoading(graphics, stepIndex * 100 / (MenuScreen.getStateCount() + 20), false);
                    }
                    rendered = true;
                    return;
                case 5:
                case 11:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                    if (views[activeIndex] != null) {
                        views[activeIndex].paint(graphics, 0, 0);
                        return;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                    // stepIndex is used directly as the percentage: 40 on entry, 100 after the
                    // work pass.
                    drawLoading(graphics, stepIndex, false);
                    return;
                case 9:
                    if (screen != null) {
                        if (menu != null && screen.state == GameScreen.SCREEN_V) {
                            menu.renderBackground(graphics);
                        }
                        screen.paint(graphics);
                        return;
                    }
                    break;
                case 10:
                    // Example: 4 load steps at step 2 give 50 percent.
                    if (screen.getLoadSteps() > 0) {
                        drawLoading(graphics, stepIndex * 100 / screen.getLoadSteps(), false);
                    }
                    rendered = true;
                    return;
                case 12:
                case 19:
                    menu.renderBackground(graphics);
                    Tutorial.paint(graphics);
                    return;
                case 13: {
                    // Centres the dialog area; shift binds looser than subtraction, so this is
                    // (width minus dialog width) / 2.
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = Device.getHeight() - MenuScreen.screenHeight >> 1;
                    GameScreen.drawBackground(graphics);
                    Menu.drawPanel(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    alertMenu.paint(graphics, x, y);
                    return;
                }
                case 14: {
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = Device.getHeight() - MenuScreen.screenHeight >> 1;
                    GameScreen.drawBackground(graphics);
                    Menu.drawPanel(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    selectMenu.paint(graphics, x, y);
                    return;
                }
                case 15: {
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = Device.getHeight() - MenuScreen.screenHeight >> 1;
                    GameScreen.drawBackground(graphics);
                    Menu.drawPanel(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    promptMenu.paint(graphics, x, y);
                    return;
                }
                case 16:
                    drawTableBoard(graphics);
                    return;
                case 17: {
                    Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4);
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = tableDeltaY;
                    graphics.setColor(11712334);
                    graphics.fillRect(x, y, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    trophyMenu.paint(graphics, x, y);
                    return;
                }
                case 18: {
                    GameScreen.drawBackground(graphics);
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = tableDeltaY;
                    graphics.setColor(11712334);
                    graphics.fillRect(x, y, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    retryMenu.paint(graphics, x, y);
                    return;
                }
                case 56:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                    introScreen.paint(graphics);
                    return;
                case 57: {
                    int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
                    int y = Device.getHeight() - MenuScreen.screenHeight >> 1;
                    GameScreen.drawBackground(graphics);
                    Menu.drawPanel(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4);
                    GameScreen.drawFrame(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
                    confirmMenu.paint(graphics, x, y);
                    return;
                }
                case 58:
                    drawLoading(graphics, stepIndex, false);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the result board: the remaining score, a two-pixel divider, then up to two gauges with
     * their texts, the entry gauge when hasTrophyBar and the star gauge while the session lacks
     * full stars. Fills are clipped sprites whose width follows the snapshot values.
     */
    private static void drawTableBoard(Graphics graphics) {
        int x = Device.getWidth() - MenuScreen.screenWidth >> 1;
        int top = tableY;
        GameScreen.drawBackground(graphics);
        graphics.setColor(11712334);
        graphics.fillRect(x, top, MenuScreen.screenWidth, tableBaseHeight);
        GameScreen.drawFrame(graphics, x, top, MenuScreen.screenWidth, tableBaseHeight, 0);
        summaryMenu.paint(graphics, x, top);
        int y = trackY;
        x += 8;
        graphics.setColor(0);
        String text = Device.formatText(Device.getText(413), new String[]{"" + pendingScore});
        MenuScreen.fontSmall.drawString(graphics, text, x, y, 20);
        graphics.setColor(9997644);
        int lineY = y + (MenuScreen.fontSmall.getHeight() + 2);
        graphics.drawLine(x, lineY, x + summaryMenu.contentWidth - 30, lineY);
        graphics.drawLine(x, lineY + 1, x + summaryMenu.contentWidth - 30, lineY + 1);
        lineY += 6;
        int iconX = x + trackSprite.getWidth() - trackSprite.getRefX() + 15;
        if (hasTrophyBar) {
            graphics.setColor(0);
            for (int line = 0; line < infoLines.length; line++) {
                MenuScreen.fontSmall.drawString(graphics, infoLines[line], x, lineY, 20);
                lineY += MenuScreen.fontSmall.getHeight() + 2;
            }
            // Example: gaugeWidth 100, maxScore 50, scoreNow 20 fills 100*30/50 = 60 pixels.
            // maxScore must not be 0.
            int fill = gaugeWidth * (maxScore - scoreNow) / maxScore;
            trackSprite.paint(graphics, x + trackSprite.getRefX(), lineY);
            graphics.setClip(x, lineY, fill, trackSprite.getHeight());
            fillSprite.paint(graphics, x + trackSprite.getRefX(), lineY);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            markerSprite.paint(graphics, iconX, lineY);
            lineY += trackSprite.getHeight() + 8;
        }
        if (!session.hasAllStars()) {
            graphics.setColor(0);
            for (int line = 0; line < infoLinesB.length; line++) {
                MenuScreen.fontSmall.drawString(graphics, infoLinesB[line], x, lineY, 20);
                lineY += MenuScreen.fontSmall.getHeight() + 2;
            }
            int slots = session.getSlotCount();
            // Example: cap 10, base 4, two slots fill 100*(10-4-2)/(10-2) = 50 pixels; cap must
            // differ from the slot count.
            int fill = gaugeWidth * (scoreCap - scoreBase - slots) / (scoreCap - slots);
            trackSprite.paint(graphics, x + trackSprite.getRefX(), lineY);
            graphics.setClip(x, lineY, fill, trackSprite.getHeight());
            fillSprite.paint(graphics, x + trackSprite.getRefX(), lineY);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            starFull.paint(graphics, iconX, lineY);
        }
    }

    // Slides the progress popup in or out, then draws it.
    private static void drawProgressMarker(Graphics graphics) {
        // The popup moves one pixel per paint: toward 0 while no menu or overlay covers it (or on
        // screen 43, or when far off the top), away otherwise; repaintNeeded keeps frames coming
        // while it moves.
        if (!menu.isInMenu() && !menu.isOverlayActive() || menu.screenId == 43
                || popupY < -trackSprite.getHeight()) {
            if (popupY < 0) {
                repaintNeeded = true;
                popupY++;
            }
        } else {
            repaintNeeded = true;
            popupY--;
        }
        if (progress.getActiveIndex() != -1 && !menu.isOverlayActive()) {
            int x = Device.getWidth() >> 1;
            titleSprite.paint(graphics, x, popupY);
            trackSprite.paint(graphics, x, popupY);
            int left = progress.pendingSteps;
            int total = progress.getTotalSteps();
            // Example: a 60-pixel fill with 3 of 4 steps pending shows 60*1/4 = 15 pixels; the
            // clip keeps the rest of the fill sprite hidden.
            int width = fillSprite.getWidth() * (total - left) / total;
            graphics.setClip(x - fillSprite.getRefX(), 0, width, titleSprite.getHeight());
            fillSprite.paint(graphics, x, popupY);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            markerSprite.paint(graphics, x, popupY);
        }
    }

    /**
     * State 1 centres the background image on white with anchor 3, HCENTER|VCENTER; state 2 draws
     * the splash image horizontally centred at its top edge (17, HCENTER|TOP) with its height
     * centred on the panel.
     */
    private static final void drawSplash(Graphics graphics) {
        int height = Device.getHeight();
        int width = Device.getWidth();
        int centerX = width >> 1;
        if (currentState == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(backgroundImage, centerX, height >> 1, 3);
            return;
        }
        Menu.drawPanel(graphics, 0, 0, width, height, 12285730, 10699793, 4);
        int top = height - splashImage.getHeight() >> 1;
        graphics.drawImage(splashImage, centerX, top, 17);
    }

    /**
     * Registers the command items with Device; item 20 is added only with a link property or in
     * offline mode.
     */
    private static final void loadMenuItems() {
        Device.addMenuItem(0, 145, null, 0);
        Device.addMenuItem(1, 146, null, 0);
        Device.addMenuItem(2, 147, null, 0);
        Device.addMenuItem(3, 148, null, 1);
        Device.addMenuItem(4, 149, null, 1);
        Device.addMenuItem(5, 150, null, 2);
        Device.addMenuItem(6, 151, null, 3);
        Device.addMenuItem(7, 152, null, 2);
        Device.addMenuItem(8, 153, null, 4);
        Device.addMenuItem(9, 154, Device.loadImage(65586), 2);
        Device.addMenuItem(10, 155, null, 2);
        Device.addMenuItem(11, 156, null, 2);
        Device.addMenuItem(12, 157, null, 0);
        Device.addMenuItem(13, 158, null, 2);
        Device.addMenuItem(15, 160, null, 0);
        Device.addMenuItem(14, 161, null, 0);
        Device.addMenuItem(102, 146, null, 0);
        Device.addMenuItem(29, 163, null, 0);
        Device.addMenuItem(30, 164, null, 0);
        if (hasLink || offlineMode) {
            Device.addMenuItem(20, 166, null, 0);
        }
        Device.addMenuItem(19, 159, null, 0);
    }

    private static final void loadImages() {
        backgroundImage = Device.loadImage(65581);
        splashImage = Device.loadImage(imageIds[6]);
    }

    /**
     * Builds the sound choice view for slot 1: an image row, text 195, cursor on the first row,
     * full device size.
     */
    private static final void buildSoundView() {
        Menu view = new Menu();
        view.setLayout(1, 2, 3);
        view.setOption(2, 0);
        view.setOption(7, 1);
        view.addRow(0, 1, null, new Image[]{Device.loadImage(65588)}, -1);
        view.addRow(1, 1, Device.getText(195), (Image[]) null, -1);
        view.cursor = 0;
        view.setSize(Device.getWidth(), Device.getHeight());
        views[1] = view;
    }

    /**
     * Decides what follows a game's results. Names queued in progress show alert 13. Otherwise, if
     * stars are incomplete and no entry is active, the player either earns a star (sync prompt 14
     * when online and logged in, or a local level-up and sync flag through reload) or sees prompt
     * 15 with the points left once; everything else reloads the game screen.
     */
    public static void continueAfterGame() {
        boolean shown = false;
        String[] names;
        if (progress.hasQueued() && (names = progress.getQueuedNames()) != null) {
            String list = "";
            boolean hasNames = false;
            for (int index = 0; index < names.length; index++) {
                if (names[index] != null && names[index].length() > 0) {
                    // The literal holds a backslash followed by n, not a newline character; names
                    // A, "", B build "\n- A\n- B", skipping empty and null names.
                    list = list + "\\n- " + names[index];
                    hasNames = true;
                }
            }
            if (hasNames) {
                String message = list + "\\n";
                if (!progress.isEnabled()) {
                    String text = Device.getText(366);
                    alertMenu.addRow(1, 1, Device.formatText(text, new String[]{message}), (Image[]) null, 0);
                } else {
                    String text = Device.getText(367);
                    alertMenu.addRow(1, 1, Device.formatText(text, new String[]{message}), (Image[]) null, 0);
                }
                alertMenu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                setState(13);
                shown = true;
            }
            // With no active entry and all stars held, the alert asks for confirmation in state 57
            // before leaving.
            if (progress.getActiveIndex() == -1 && session.hasAllStars()) {
                returnToGame = true;
            }
        }
        if (progress.isEnabled()) {
            progress.markQueued();
        }
        if (!shown) {
            if (!session.hasAllStars() && progress.getActiveIndex() == -1) {
                if (session.canEarnStar()) {
                    // Without a table link or in account mode 1 the star is granted locally: the
                    // level rises and the next reload clears pendingSync.
                    if (hasTableLink && accountMode != 1) {
                        if (session.isLoggedIn()) {
                            setState(14);
                            return;
                        }
                        setState(10);
                        return;
                    }
                    session.level = session.level + 1;
                    pendingSync = true;
                    pendingSave = true;
                    setState(4);
                    return;
                }
                if (hasTableLink) {
                    promptMenu.addRow(0, 1,
                            Device.formatText(Device.getText(317), new String[]{"" + session.getPointsLeft()}),
                            (Image[]) null, 0);
                } else {
                    promptMenu.addRow(0, 1,
                            Device.formatText(Device.getText(318), new String[]{"" + session.getPointsLeft()}),
                            (Image[]) null, 0);
                }
                promptMenu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                // The prompt shows once; after that the game screen reloads directly.
                if (!promptShown) {
                    setState(15);
                    return;
                }
                setState(10);
                return;
            }
            setState(10);
        }
    }

    /**
     * Reads the record "data" in exactly the order saveState writes it, so a change to one must be
     * mirrored in the other. No record sets MenuScreen.firstRun and returns false; a read error
     * returns false with the fields read so far already applied.
     */
    private static boolean loadState() {
        byte[] bytes;
        if ((bytes = Device.loadRecord("data")) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(stream);
            try {
                String ownerName = in.readUTF();
                // An empty name is what saveState writes for a session not logged in, read back as
                // no owner.
                if (ownerName.length() == 0) {
                    ownerName = null;
                }
                progress = new Progress();
                progress.load(in);
                token = in.readUTF();
                cafeId = in.readInt();
                passcode = in.readUTF();
                gameMode = in.readInt();
                userCount = in.readInt();
                int savedMode = in.readInt();
                daysPlayed = in.readInt();
                profileFlag = in.readBoolean();
                // The saved mode applies unless the current mode is 2, or the save holds 0 while
                // boot chose 1; saved 3 with current 1 gives 3.
                if (savedMode == 0 && accountMode == 1) {
                    accountMode = 1;
                } else if (accountMode != 2) {
                    accountMode = savedMode;
                }
                hotEnabled = in.readBoolean();
                hotChanged = in.readBoolean();
                if (hotEnabled) {
                    hotCode = in.readUTF();
                    if (in.readBoolean()) {
                        hotLink = in.readUTF();
                        hotLabel = in.readUTF();
                    }
                }
                progress.lastDay = in.readInt();
                extraCount = in.readInt();
                totalPoints = in.readInt();
                int trophyCount = in.readInt();
                trophyTable = new Hashtable();
                for (int index = 0; index < trophyCount; index++) {
                    Integer tag = new Integer(in.readInt());
                    String title = in.readUTF();
                    Integer icon = new Integer(in.readInt());
                    Vector entry = new Vector();
                    entry.addElement(title);
                    entry.addElement(icon);
                    trophyTable.put(tag, entry);
                }
                progress.owner = new Account(ownerName, 0);
                int accountCount = in.readInt();
                accountNames = new String[accountCount];
                accountPins = new String[accountCount];
                for (int index = 0; index < accountCount; index++) {
                    accountNames[index] = in.readUTF();
                    accountPins[index] = in.readUTF();
                }
                // menu must exist here; state 4 creates it at step 10 before loading at step 11.
                menu.roster = accountNames;
                menu.rosterTitles = accountPins;
                // Without an owner name the session created earlier in the reload reads the
                // remaining account data.
                if (progress.getOwnerName() != null) {
                    session = new Account(progress.getOwnerName(), 0);
                }
                session.read(in);
                return true;
            } catch (IOException e1) {
                return false;
            }
        }
        MenuScreen.firstRun = true;
        return false;
    }

    /**
     * Writes the session and progress to the record "data". Without a session an empty record is
     * stored, whose first readUTF in loadState throws EOFException, an IOException, so loading
     * returns false. A write error is swallowed and nothing is stored.
     */
    public static final void saveState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            if (session != null) {
                if (session.isLoggedIn()) {
                    out.writeUTF(session.accountName);
                } else {
                    out.writeUTF("");
                }
                progress.save(out);
                out.writeUTF(token);
                out.writeInt(cafeId);
                out.writeUTF(passcode);
                out.writeInt(gameMode);
                out.writeInt(userCount);
                out.writeInt(accountMode);
                out.writeInt(daysPlayed);
                out.writeBoolean(profileFlag);
                out.writeBoolean(hotEnabled);
                out.writeBoolean(hotChanged);
                if (hotEnabled) {
                    out.writeUTF(hotCode);
                    out.writeBoolean(hotLink != null);
                    if (hotLink != null) {
                        out.writeUTF(hotLink);
                        out.writeUTF(hotLabel);
                    }
                }
                out.writeInt(progress.lastDay);
                out.writeInt(extraCount);
                out.writeInt(totalPoints);
                if (trophyTable != null) {
                    out.writeInt(trophyTable.size());
                    Enumeration enumeration = trophyTable.keys();
                    while (enumeration.hasMoreElements()) {
                        Integer tag = (Integer) enumeration.nextElement();
                        Vector entry = (Vector) trophyTable.get(tag);
                        String title = (String) entry.elementAt(0);
                        Integer icon = (Integer) entry.elementAt(1);
                        out.writeInt(tag);
                        out.writeUTF(title);
                        out.writeInt(icon);
                    }
                } else {
                    out.writeInt(0);
                }
                // The count written first matches the pairs written after it, since both loops
                // skip entries with a null code.
                if (accountNames != null && accountNames.length > 0 && accountPins != null) {
                    int count = 0;
                    for (int index = 0; index < accountNames.length; index++) {
                        if (accountPins[index] != null) {
                            count++;
                        }
                    }
                    out.writeInt(count);
                    for (int index = 0; index < accountNames.length; index++) {
                        if (accountPins[index] != null) {
                            out.writeUTF(accountNames[index]);
                            out.writeUTF(accountPins[index]);
                        }
                    }
                } else {
                    out.writeInt(0);
                }
                session.write(out);
            }
            Device.storeRecord("data", stream.toByteArray());
        } catch (IOException e1) {
        }
    }

    /**
     * Draws a loading bar at percent, capped at 100. plain gives a white screen with a rectangle
     * outline on the first frame and a filled bar after; otherwise a sprite bar whose frame is
     * frames*percent/100, with frames read from entry 4 of its frame data, redrawn only when the
     * frame changes.
     */
    public static void drawLoading(Graphics graphics, int percent, boolean plain) {
        Device.clearKeyHints();
        if (percent > 100) {
            percent = 100;
        }
        if (!plain) {
            if (!rendered) {
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
            }
            if (loadingBar != null) {
                short frames = loadingBar.getFrameData()[4];
                // Example: 10 frames at 55 percent shows frame 5; 100 percent would give 10 and is
                // held at frame 9.
                int frame = frames * percent / 100;
                if (frame >= frames) {
                    frame = frames - 1;
                }
                if (!rendered || frame != loadingBar.frame) {
                    loadingBar.setFrame(frame);
                    loadingBar.paint(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
                    if (!rendered) {
                        graphics.setColor(16777215);
                        // The loading text is drawn once, one font height below the bar, centred
                        // with anchor 17, HCENTER|TOP.
                        int textY = (Device.getHeight() + loadingBar.getHeight() >> 1) + MenuScreen.fontLarge.getHeight();
                        MenuScreen.fontLarge.drawString(graphics, loadingText, Device.getWidth() >> 1, textY, 17);
                    }
                }
            }
        } else {
            int barWidth = Device.getWidth() * 3 / 5;
            int barX = Device.getWidth() - barWidth >> 1;
            if (!rendered) {
                if (plain) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                    graphics.setColor(0);
                } else {
                    Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                    graphics.setColor(5578241);
                }
                graphics.drawRect(barX, Device.getHeight() - 8 >> 1, barWidth, 8);
            }
            // The fill sits 2 pixels inside the outline: 60 percent of a 150-pixel bar fills 86
            // pixels.
            graphics.fillRect(barX + 2, (Device.getHeight() - 8 >> 1) + 2, barWidth * percent / 100 - 4, 5);
        }
        rendered = true;
    }

    public static final String getPin() {
        return passcode;
    }

    public static final int getGameMode() {
        return gameMode;
    }

    /**
     * Removes fetched td matrices from every board; all also drops the board list, so the next
     * ranking view requests it again through state 36.
     */
    private static void clearTableCache(boolean all) {
        if (leaderboards != null) {
            Enumeration enumeration = leaderboards.elements();
            while (enumeration.hasMoreElements()) {
                Hashtable board = (Hashtable) enumeration.nextElement();
                if (board.containsKey("td")) {
                    board.remove("td");
                }
            }
            if (all) {
                leaderboards = null;
            }
        }
    }

    public static void requestRedraw() {
        repaintNeeded = true;
    }

    /**
     * Builds a fresh Connection, queues every endpoint call the current network state needs, then
     * starts it. Dialog input comes from menu.dialogValues, where [0] is a name, code, phone or
     * list position and [1] a code. State 20 queues profile change 7, sync 8, endpoint 11 on first
     * launch, then 6.
     */
    private void dispatchRequest() {
        connectionTask = new Connection();
        switch (currentState) {
            case 20:
                sendProfileChange();
                sendSync();
                if (firstLaunch) {
                    sendRequest(11, true);
                }
                sendGetCafe();
                break;
            case 21:
            case 22:
            case 23:
            case 28:
                sendLogin(menu.dialogValues[0], menu.dialogValues[1]);
                break;
            case 24:
                sendNewAccount();
                sendRequest(12, false);
                break;
            case 25:
            case 26:
                sendCreateAvatar();
                if (MenuScreen.pendingJoinCode != null) {
                    sendJoinCafe(MenuScreen.pendingJoinCode);
                    break;
                }
                sendJoinCafe(null);
                break;
            case 27:
            case 40:
                sendRequest(17, true);
                sendRequest(12, false);
                break;
            case 29:
                sendPhoneValidation(menu.dialogValues[0]);
                break;
            case 30:
                sendRequest(12, false);
                sendRequest(3, true);
                sendGetCafe();
                break;
            case 31:
            case 34:
                sendCreateCafe(menu.dialogValues[0]);
                break;
            case 32:
                if (MenuScreen.pendingJoinCode != null) {
                    sendJoinCafe(MenuScreen.pendingJoinCode);
                    break;
                }
                sendJoinCafe(null);
                break;
            case 33:
            case 41:
                sendGetCafe();
                break;
            case 35:
                sendJoinCafe(menu.dialogValues[0]);
                break;
            case 36:
                sendLeaderboardList();
                break;
            case 37: {
                Hashtable board = (Hashtable) leaderboards.get(leaderboardKeys.get(menu.dialogValues[0]));
                Integer gid = (Integer) board.get("gid");
                sendTableRanking(gid.intValue());
                break;
            }
            case 38:
                sendRegister(menu.dialogValues[0], menu.dialogValues[1]);
                break;
            case 39:
                sendRequest(16, true);
                break;
            default:
                break;
        }
        // A failed connect sets state 44 inside startRequest, so its result is not needed here.
        startRequest();
    }

    /**
     * Result 0 means success: the reply is kept, the connection dropped except in states 24, 42
     * and 43, which still use it, and the reply applied for the state. Any other result requests
     * message state 44 first; some states then override it, counting sync attempts, demanding
     * login, resetting, redirecting or parsing partial tables.
     */
    private void handleResponse(int result) {
        if (result == 0) {
            // Only the first reply is taken; startRequest clears responseData for each new
            // request.
            if (responseData == null && connectionTask != null) {
                responseData = connectionTask.getResult();
            }
            if (currentState != 24 && currentState != 42 && currentState != 43) {
                connectionTask = null;
            }
            switch (currentState) {
                case 20:
                    needsWelcome = true;
                    userCount++;
                    progress.score = progress.score + progress.getEarned();
                    progress.carry = 0;
                    saveState();
                    if (firstLaunch) {
                        // Multi-endpoint replies are keyed by "/" plus the endpoint name from
                        // Connection.endpoints.
                        Hashtable hot = (Hashtable) responseData.get("/" + Connection.endpoints[11]);
                        firstLaunch = false;
                        hotEnabled = false;
                        String previous = hotCode;
                        hotCode = (String) hot.get("hotc");
                        if (hotCode != null) {
                            hotLabel = (String) hot.get("hclabel");
                            hotLink = (String) hot.get("hclink");
                            hotEnabled = true;
                            // hotChanged is true also when there was no previous code, since
                            // equals(null) is false.
                            hotChanged = !hotCode.equals(previous);
                        }
                    }
                    applyLoginResponse((Hashtable) responseData.get("/" + Connection.endpoints[6]));
                    saveAndReturn();
                    return;
                case 21:
                case 22:
                case 23:
                case 28:
                    if (responseData != null) {
                        // A login stores the token, the pending user name and the code, then
                        // fetches the profile in state 30 with userCount reset to 1.
                        token = (String) responseData.get("tok");
                        pendingUser = menu.dialogValues[0];
                        passcode = menu.dialogValues[1];
                        gameMode = 3;
                    }
                    userCount = 1;
                    setState(30);
                    return;
                case 24: {
                    Hashtable account = (Hashtable) responseData.get("/" + Connection.endpoints[0]);
                    token = (String) account.get("tok");
                    // When the reply carries a user name, it is adopted as the progress name and
                    // shown with text 406 in state 44, which keeps the connection; without one,
                    // trophy names are applied and state 26 follows.
                    if (account.containsKey("un")) {
                        String name = (String) account.get("un");
                        String message = Device.formatText(Device.getText(406), new String[]{"" + name});
                        connectionTask.setState(8, 200);
                        connectionTask.showError(398, message);
                        progress.name = name;
                        setState(44);
                    } else {
                        connectionTask = null;
                        applyTrophyNames();
                        setState(26);
                    }
                    saveState();
                    return;
                }
                case 25:
                case 26:
                    applyResponseTable((Hashtable) responseData.get("/" + Connection.endpoints[10]));
                    return;
                case 27:
                case 40:
                    if (responseData != null) {
                        applyTrophyNames();
                        // The fetched profile's score and state are merged into local progress,
                        // and profileChanged makes the next applyLoginResponse adopt the matching
                        // avatar; state 33 then fetches the table data.
                        Hashtable record = (Hashtable) responseData.get("/" + Connection.endpoints[17]);
                        Progress restored = new Progress(progress.name, progress.generation, false);
                        Hashtable profile = (Hashtable) record.get("prof");
                        restored.restore((Hashtable) profile.get("props"), (Vector) profile.get("inv"), true);
                        restored.owner = session;
                        progress.mergeScore(restored);
                        progress.mergeState(restored);
                        profileChanged = true;
                    }
                    setState(33);
                    return;
                case 29:
                    if (responseData != null) {
                        // "ingame" selects game mode 2 and screen 95, "outofband" mode 1 and
                        // screen 94; any other value keeps the mode.
                        String mode = getStored("vm").toString();
                        if (mode.equals("ingame")) {
                            gameMode = 2;
                            menu.pendingScreen = 95;
                        } else if (mode.equals("outofband")) {
                            gameMode = 1;
                            menu.pendingScreen = 94;
                        }
                        saveState();
                    }
                    setState(3);
                    return;
                case 30:
                    if (responseData != null) {
                        applyTrophyNames();
                        Hashtable record = (Hashtable) responseData.get("/" + Connection.endpoints[3]);
                        Hashtable profile = (Hashtable) record.get("prof");
                        Hashtable props = (Hashtable) profile.get("props");
                        Vector inv = (Vector) profile.get("inv");
                        progress.restore(props, inv, true);
                        progress.setEnabled(true);
                        if (pendingUser != null) {
                            progress.name = pendingUser;
                            pendingUser = null;
                        }
                    }
                    applyLoginResponse((Hashtable) responseData.get("/" + Connection.endpoints[6]));
                    saveAndReturn();
                    return;
                case 31:
                    return;
                case 32:
                case 35:
                    applyResponseTable(responseData);
                    return;
                case 33:
                case 41:
                    applyLoginResponse(responseData);
                    // On a first run without a login demand the flow chains straight into a sync;
                    // otherwise it saves and reloads.
                    if (firstRun && !loginRequired) {
                        setState(20);
                        firstRun = false;
                        return;
                    }
                    saveAndReturn();
                    return;
                case 34:
                    if (responseData != null) {
                        cafeId = (Integer) getStored("cafeid");
                        session.passcode = getStored("passcode").toString();
                    }
                    applyLoginResponse(responseData);
                    saveAndReturn();
                    return;
                case 36:
                    if (responseData != null) {
                        // Example: boards "Weekly" and "All" become keys "WEEKLY" and "ALL", with
                        // "0" and "1" mapped to them; a reply without "lb" leaves both maps empty.
                        Vector boards = (Vector) getStored("lb");
                        leaderboards = new Hashtable();
                        leaderboardKeys = new Hashtable();
                        if (boards != null) {
                            for (int index = 0; index < boards.size(); index++) {
                                Hashtable board = (Hashtable) boards.elementAt(index);
                                Hashtable entry = new Hashtable();
                                entry.put("nm", board.get("nm"));
                                entry.put("tl", board.get("tl"));
                                entry.put("gid", board.get("gid"));
                                String boardName = ((String) board.get("nm")).toUpperCase();
                                leaderboards.put(boardName, entry);
                                leaderboardKeys.put("" + index, boardName);
                            }
                        }
                    }
                    menu.buildRankingMenu(leaderboards, leaderboardKeys);
                    setState(3);
                    menu.pendingScreen = 91;
                    return;
                case 37:
                    if (responseData != null) {
                        parseTables();
                        return;
                    }
                    break;
                case 38:
                    gameMode = 3;
                    passcode = menu.dialogValues[1];
                    saveState();
                    setState(3);
                    menu.buildInfoMenu();
                    menu.pendingScreen = 82;
                    return;
                case 39:
                    if (responseData != null) {
                        Boolean value = (Boolean) getStored("val");
                        // A true "val" stores the returned pin and sets game mode 3.
                        if (value) {
                            gameMode = 3;
                            menu.pendingScreen = 1001;
                            passcode = getStored("pin").toString();
                            saveState();
                        } else {
                            menu.pendingScreen = 98;
                        }
                    }
                    setState(3);
                    menu.buildInfoMenu();
                    menu.pendingScreen = 82;
                    return;
                case 42:
                case 43:
                    // Return code 0 opens menu screen 1003, 1 adopts the returned name and pin and
                    // logs in through state 28, 2 saves and reloads, any other shows the message.
                    if (connectionTask.serverReturnCode == 0) {
                        setState(3);
                        menu.pendingScreen = 1003;
                    } else if (connectionTask.serverReturnCode == 1) {
                        menu.dialogValues[0] = getStored("un").toString();
                        menu.dialogValues[1] = getStored("pin").toString();
                        firstRun = false;
                        progress.name = menu.dialogValues[0];
                        passcode = menu.dialogValues[1];
                        saveState();
                        MenuScreen.firstRun = false;
                        setState(28);
                    } else if (connectionTask.serverReturnCode == 2) {
                        saveAndReturn();
                    } else {
                        setState(44);
                    }
                    Connection.baseUrl = null;
                    // The connection is kept only when the message state 44 needs it.
                    if (requestedState != 44) {
                        connectionTask = null;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        setState(44);
        // A failed sync counts an attempt; code 11 instead restarts the count at 1 and demands a
        // login.
        if (currentState == 20) {
            if (connectionTask.serverReturnCode == 11) {
                userCount = 1;
                loginRequired = true;
                saveState();
                return;
            }
            userCount++;
            saveState();
            return;
        }
        // Result 8 on a table request still parses whatever tables the connection holds.
        if (currentState == 37 && result == 8) {
            connectionTask.setState(0, 0);
            responseData = connectionTask.getResult();
            parseTables();
            connectionTask = null;
            return;
        }
        if (currentState == 38 && (connectionTask.serverReturnCode == 100 || connectionTask.serverReturnCode == 102)) {
            connectionTask.setState(8, 102);
            connectionTask.showError(452, Device.getText(466));
            return;
        }
        if (currentState == 30 && result == 8) {
            // Code 1950 on a profile fetch resets everything when logged in, opens menu screen 16
            // when progress is disabled, and otherwise creates an avatar in state 26. Code 1208
            // switches to the join flow in state 32.
            if (connectionTask.serverReturnCode == 1950) {
                if (session.isLoggedIn()) {
                    resetRequested = true;
                    setState(4);
                    session = null;
                } else if (!progress.isEnabled()) {
                    setState(3);
                    menu.pendingScreen = 16;
                } else {
                    pendingUser = null;
                    setState(26);
                }
                connectionTask = null;
                return;
            }
            if (connectionTask.serverReturnCode == 1208) {
                connectionTask.setState(0, 0);
                setState(32);
                MenuScreen.pendingJoinCode = null;
                loginRequired = false;
                firstRun = false;
                connectionTask = null;
                return;
            }
        } else if (currentState == 40 && result == 8) {
            if (connectionTask.serverReturnCode == 1950) {
                resetRequested = true;
                setState(4);
                session = null;
                connectionTask = null;
                return;
            }
        } else if (currentState == 32 && result == 8) {
            // A stored join code answered with 1204 or 1205 is dropped and the first-run screen is
            // marked, while state 44 still shows the message.
            if (MenuScreen.pendingJoinCode != null
                    && (connectionTask.serverReturnCode == 1205 || connectionTask.serverReturnCode == 1204)) {
                MenuScreen.pendingJoinCode = null;
                MenuScreen.firstRun = true;
                loginRequired = false;
                return;
            }
        } else if (currentState == 33 && connectionTask.serverReturnCode == 1208) {
            setState(32);
            loginRequired = false;
            firstRun = false;
            connectionTask = null;
        }
    }

    /**
     * Turns the "tables" reply into per-board String matrices: row 0 holds the column field names,
     * rows 1 to rows the values, with integers converted by string concatenation. Tables with bad
     * sizes keep their placeholder. Then score screen 92 opens for the selected board.
     */
    private void parseTables() {
        Hashtable tables;
        if ((tables = (Hashtable) getStored("tables")) != null) {
            Enumeration names = tables.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                Hashtable board = (Hashtable) leaderboards.get(name.toUpperCase());
                Hashtable table = (Hashtable) tables.get(name);
                int columns = (Integer) table.get("cols");
                int rows = (Integer) table.get("rows");
                Vector vector = (Vector) table.get("table");
                // Skipped: no column vector, negative sizes, more columns than entries, or arrays
                // shorter than rows. Example: cols 2, rows 3 builds a 4 by 2 matrix.
                if (vector == null || columns < 0 || rows < 0 || columns > vector.size()
                        || !columnsHold(vector, columns, rows)) {
                    continue;
                }
                String[][] matrix = new String[rows + 1][columns];
                for (int column = 0; column < columns; column++) {
                    Hashtable columnData = (Hashtable) vector.elementAt(column);
                    Enumeration fields = columnData.keys();
                    while (fields.hasMoreElements()) {
                        String field = (String) fields.nextElement();
                        // Each column map is expected to hold one field; with more, the last one
                        // enumerated fills the column.
                        matrix[0][column] = field;
                        Object values = columnData.get(field);
                        byte type;
                        // 12 marks a string column, 8 an integer column.
                        if ((type = HttpRequestTask.typeCodeOf(values)) == 12) {
                            String[] strings = (String[]) values;
                            for (int row = 0; row < rows; row++) {
                                matrix[row + 1][column] = strings[row];
                            }
                            continue;
                        }
                        // Any other type code leaves that column's value rows null.
                        if (type == 8) {
                            Integer[] numbers = (Integer[]) values;
                            for (int row = 0; row < rows; row++) {
                                matrix[row + 1][column] = "" + numbers[row];
                            }
                        }
                    }
                }
                board.put("td", matrix);
            }
        }
        menu.buildScoreMenu(leaderboards, (String) leaderboardKeys.get(menu.dialogValues[0]));
        setState(3);
        menu.pendingScreen = 92;
    }

    // Checks that the column data really contains the announced number of rows.
    private static boolean columnsHold(Vector vector, int columns, int rows) {
        // rows 0 passes with no arrays; otherwise at least one array value must exist and every
        // array must hold at least rows entries. String[] and Integer[] both count as Object[].
        // Example: rows 3 with lengths 3 and 5 is true, a length 2 is false.
        boolean found = rows == 0;
        for (int column = 0; column < columns; column++) {
            Hashtable columnData = (Hashtable) vector.elementAt(column);
            Enumeration fields = columnData.keys();
            while (fields.hasMoreElements()) {
                Object values = columnData.get(fields.nextElement());
                if (values instanceof Object[]) {
                    if (((Object[]) values).length < rows) {
                        return false;
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Finishes a join or create flow: drops the stored join code, takes cafeid when a reply
     * exists, applies the profile and saves and reloads.
     */
    private void applyResponseTable(Hashtable table) {
        MenuScreen.pendingJoinCode = null;
        if (responseData != null) {
            cafeId = (Integer) table.get("cafeid");
        }
        applyLoginResponse(table);
        saveAndReturn();
    }

    /**
     * Replaces the trophy table from endpoint 12's "tro" list, parsing each "desc" as the icon
     * index; without a list the current table stays. responseData must hold the endpoint 12 reply.
     */
    private static void applyTrophyNames() {
        Hashtable profile = (Hashtable) responseData.get("/" + Connection.endpoints[12]);
        Vector tro = (Vector) profile.get("tro");
        if (tro != null) {
            trophyTable = new Hashtable();
            for (int index = 0; index < tro.size(); index++) {
                Hashtable content = (Hashtable) tro.elementAt(index);
                Integer tag = (Integer) content.get("tag");
                String name = (String) content.get("name");
                Integer icon = new Integer(Integer.parseInt((String) content.get("desc")));
                Vector entry = new Vector();
                entry.addElement(name);
                entry.addElement(icon);
                trophyTable.put(tag, entry);
            }
        }
    }
}
