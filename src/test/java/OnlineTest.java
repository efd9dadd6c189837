/*
 * Runs the MIDlet's online flows end to end against StubServer on a free local port. Setup answers
 * the sound question and presses fire through states 1 and 2 until the main menu, screen 1001,
 * shows. It then points Connection.baseUrl at that server. Each test puts a result into
 * MenuScreen.pendingResult through choose, lets the MIDlet's own thread leave state 3 to run the
 * request, and waits with done for state 3 again; errors are read from the dialog in state 44.
 * Tests run in order and share the server's accounts and the game's static state, so annCode from
 * the first is used by later ones.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The online flows: the menu's results run DCAmnesia's network states, whose Connection and
// HttpRequestTask talk to the stand-in server started here on a free port.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineTest {
	/**
	 * url is put back after tests that aim Connection elsewhere; annCode carries Ann's four-digit
	 * cafe code to later tests.
	 */
	private static String url, annCode;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		StubServer.main(new String[] {"" + port});
		url = "http://localhost:" + port + "/services/adapter/1050/";
		Emulator.idle();
		// Command 2 answers the sound question, as DeviceTest shows.
		GameMidlet.getInstance().keyEvent(2, 3);
		assertTrue(Emulator.waitFor(() -> {
			// Fire is sent on each poll while the game sits in state 1 or 2 on its way to the
			// menu.
			if(Emulator.state() == 1 || Emulator.state() == 2) {
				GameMidlet.getInstance().keyEvent(53, 0);
			}
			return DCAmnesia.menu != null && DCAmnesia.menu.screenId == 1001;
		}, 30000), "main menu");
		Connection.baseUrl = url;
		HttpRequestTask.cookieKey = "LOCALHOST";
	}

	@Test
	@Order(1)
	void newAccountOpensACafeInTheAvatarsName() throws Exception {
		// The avatar is enabled and named so the new account takes its name.
		DCAmnesia.progress.setEnabled(true);
		DCAmnesia.progress.name = "Ann";
		choose(6);
		done(() -> "Ann".equals(DCAmnesia.session.accountName));
		// token is a private static of DCAmnesia, read through reflection.
		assertTrue(((String) Emulator.field(DCAmnesia.class, "token")).length() > 0, "token");
		annCode = DCAmnesia.session.passcode;
		assertTrue(annCode.matches("[0-9]{4}"), annCode);
		// the country code it sends: the app property, else the platform's locale
		System.setProperty("microedition.locale", "en-GB");
		// With no MIDlet-CountryCode attribute, initialize falls back to the locale property,
		// giving en-GB.
		HttpRequestTask.initialize();
		assertEquals("en-GB", HttpRequestTask.countryCode);
		// MicroEmulator keeps the jad attributes in Common's private jad field, so the attribute
		// is added there to show it wins over the locale.
		Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((Manifest) jad.get(Emulator.field(org.microemu.app.Common.class, "instance"))).getMainAttributes()
				.putValue("MIDlet-CountryCode", "IE");
		HttpRequestTask.initialize();
		assertEquals("IE", HttpRequestTask.countryCode);
	}

	@Test
	@Order(2)
	void syncAfterAGameReportsThePointsToTheCafe() throws Exception {
		// Sync reports the earned points, then adds them to the avatar's score and clears them:
		// 150 earned raises score by 150 and leaves getEarned at 0.
		int score = DCAmnesia.progress.score;
		DCAmnesia.progress.earned = 150;
		choose(5);
		done(() -> DCAmnesia.session.score == 150);
		assertEquals(score + 150, DCAmnesia.progress.score);
		assertEquals(0, DCAmnesia.progress.getEarned());
	}

	@Test
	@Order(3)
	void createAndJoinACafe() throws Exception {
		// dialogValues[0] is the form's typed value that the result reads.
		DCAmnesia.menu.dialogValues[0] = "Moon";
		choose(8);
		done(() -> "Moon".equals(DCAmnesia.session.accountName));
		assertEquals(0, DCAmnesia.session.score);
		// Joining with Ann's code switches back to her cafe, which kept the 150 points from the
		// sync.
		DCAmnesia.menu.dialogValues[0] = annCode;
		choose(9);
		done(() -> "Ann".equals(DCAmnesia.session.accountName));
		assertEquals(150, DCAmnesia.session.score, "the same cafe, with its points");
	}

	@Test
	@Order(4)
	void leaderboardListAndOneBoard() throws Exception {
		// Result 12 fetches the board list into screen 91, keyed PT and LT; result 13 with index 0
		// fetches one board into screen 92.
		choose(12);
		done(() -> DCAmnesia.menu.screenId == 91);
		Hashtable boards = (Hashtable) Emulator.field(DCAmnesia.class, "leaderboards");
		assertTrue(boards.containsKey("PT") && boards.containsKey("LT"), boards.toString());
		DCAmnesia.menu.dialogValues[0] = "0";
		choose(13);
		done(() -> DCAmnesia.menu.screenId == 92);
		String key = (String) ((Hashtable) Emulator.field(DCAmnesia.class, "leaderboardKeys")).get("0");
		String[][] table = (String[][]) ((Hashtable) boards.get(key)).get("td");
		// Row 1 of td holds rank, name and score: Ann, first with 150.
		assertEquals("1. Ann 150", table[1][0] + ". " + table[1][1] + " " + table[1][2]);
	}

	@Test
	@Order(5)
	void anErrorCodeShowsTheServersMessageAndReturnsToTheForm() throws Exception {
		DCAmnesia.menu.dialogValues[0] = "00000";
		choose(9);
		// Connection is in state 8 when it shows the server's own message.
		assertEquals("No cafe has the code 00000", dialog(8));
		ok();
		// OK returns to the join form, screen 89, with Ann's cafe still current.
		done(() -> DCAmnesia.menu.screenId == 89);
		assertEquals("Ann", DCAmnesia.session.accountName);
	}

	@Test
	@Order(6)
	void aSessionTheServerDoesNotKnowAsksToLogInAgain() throws Exception {
		// The real token is kept and restored so later tests still have a session the server
		// knows.
		Object token = Emulator.field(DCAmnesia.class, "token");
		set("token", "unknown");
		choose(5);
		assertEquals("Please log in again", dialog(8));
		ok();
		done(() -> DCAmnesia.session != null);
		assertTrue(DCAmnesia.loginRequired);
		set("token", token);
		// Cleared so later menus don't ask to log in.
		DCAmnesia.loginRequired = false;
	}

	@Test
	@Order(7)
	void aServerThatIsDownShowsTheErrorAndTheGameGoesOn() throws Exception {
		// A port just freed has no listener, so the connect fails and Connection shows text 402 in
		// state 5.
		Connection.baseUrl = "http://localhost:" + freePort() + "/services/adapter/1050/";
		choose(5);
		assertEquals(Device.getText(402), dialog(5));
		ok();
		done(() -> DCAmnesia.session != null && DCAmnesia.menu.screenId != -1);
		// a reply cut off inside its table is an error too, not a success with part of the data
		try(ServerSocket cut = new ServerSocket(0)) {
			// The thread reads the request until a second of quiet, then answers 200 with a
			// Content-Length matching the table bytes, so only the table's contents are at fault.
			new Thread(() -> {
				try(Socket socket = cut.accept()) {
					socket.setSoTimeout(1000);
					try {
						while(socket.getInputStream().read() >= 0) {
						}
					} catch(SocketTimeoutException e) {
					}
					byte[] table = {1, 0, 0, 0, 2, 0, 4, 'r', 'e', 't', 'c', 2, 0, 0, 0, 0};
					socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + table.length + "\r\n\r\n").getBytes());
					socket.getOutputStream().write(table);
				} catch(IOException e) {
				}
			}).start();
			Connection.baseUrl = "http://localhost:" + cut.getLocalPort() + "/services/adapter/1050/";
			choose(5);
			// The same text 402 in state 5 as for a server that is down.
			assertEquals(Device.getText(402), dialog(5));
			ok();
			done(() -> DCAmnesia.session != null && DCAmnesia.menu.screenId != -1);
		}
		Connection.baseUrl = url;
	}

	@Test
	@Order(8)
	void theRequestInProgressCanBeCancelled() throws Exception {
		// Nothing accepts on this socket, so the request waits for a reply that never comes.
		try(ServerSocket silent = new ServerSocket(0)) {
			Connection.baseUrl = "http://localhost:" + silent.getLocalPort() + "/services/adapter/1050/";
			choose(5);
			// connectionTask being set shows the request is under way before the cancel.
			assertTrue(Emulator.waitFor(() -> Emulator.field(DCAmnesia.class, "connectionTask") != null, 5000), "sending");
			// Command 11 cancels; Connection then shows text 198 in state 9.
			GameMidlet.getInstance().keyEvent(11, 3);
			assertEquals(Device.getText(198), dialog(9));
			ok();
			done(() -> DCAmnesia.session != null);
		} finally {
			Connection.baseUrl = url;
		}
	}

	@Test
	@Order(9)
	void phoneValidationThePinAndTheValidationCheck() throws Exception {
		// Result 11 sends the number and sets game mode 2 while the PIN is pending; result 16
		// checks validation and, before a PIN, shows screen 82 with the mode unchanged.
		DCAmnesia.menu.dialogValues[0] = "5550100";
		choose(11);
		done(() -> DCAmnesia.getGameMode() == 2);
		choose(16);
		done(() -> DCAmnesia.menu.screenId == 82);
		assertEquals(2, DCAmnesia.getGameMode(), "not validated before the PIN");
		DCAmnesia.menu.dialogValues[0] = "Ann";
		// The PIN here is the number's last four digits: 5550100 gives 0100, 5550123 gives 0123.
		DCAmnesia.menu.dialogValues[1] = "0100";
		choose(14);
		done(() -> DCAmnesia.getGameMode() == 3);
		set("gameMode", new Integer(2));
		choose(16);
		done(() -> DCAmnesia.getGameMode() == 3);
		assertEquals("0100", Emulator.field(DCAmnesia.class, "passcode"));
		// answered out of band: the check then reports the account validated, with its PIN
		System.setProperty("server.validation", "outofband");
		try {
			DCAmnesia.menu.dialogValues[0] = "5550123";
			choose(11);
			// With the property set, the request ends in mode 1 rather than 2, and the check alone
			// reaches mode 3.
			done(() -> DCAmnesia.getGameMode() == 1);
			choose(16);
			done(() -> DCAmnesia.getGameMode() == 3);
			assertEquals("0123", Emulator.field(DCAmnesia.class, "passcode"));
		} finally {
			// Cleared in finally so it does not carry into later tests in this JVM.
			System.clearProperty("server.validation");
		}
	}

	@Test
	@Order(10)
	void menuFlowsEndWhereThePlayerWas() throws Exception {
		GameMidlet midlet = GameMidlet.getInstance();
		// the popup on entering the tabs: Back closes it and its action with it; OK sends the points
		DCAmnesia.progress.earned = 10;
		welcomeBack();
		// Back closes the popup and returns to the tabs, screen 1001.
		key(5, () -> DCAmnesia.menu.screenId == 1001);
		// pendingScreen is taken up by the MIDlet's thread; screen 75 is where a still-live popup
		// action would show.
		DCAmnesia.menu.pendingScreen = 75;
		assertTrue(Emulator.waitFor(() -> DCAmnesia.menu.screenId == 75, 5000), "info");
		// The sleeps give the MIDlet's thread time; 102 sent on screen 75 must leave it there.
		Thread.sleep(500);
		midlet.keyEvent(102, 3);
		Thread.sleep(1000);
		assertEquals(75, DCAmnesia.menu.screenId, "the closed popup does not act");
		welcomeBack();
		// 102 is OK on the popup: it leaves state 3 to sync, which clears the 10 earned points.
		key(102, () -> Emulator.state() != 3);
		done(() -> DCAmnesia.progress.getEarned() == 0);

		// Continue after a pause in the tutorial goes back there once
		choose(3);
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 12, 5000), "tutorial");
		// pauseApp then startApp returns to the menu, state 3, on pause screen 99.
		midlet.pauseApp();
		midlet.startApp();
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 3 && DCAmnesia.menu.screenId == 99, 5000), "paused");
		// Command 15 continues into the tutorial and clears previousState to -1, so Continue leads
		// there only once.
		key(15, () -> Emulator.state() == 12);
		assertEquals(-1, DCAmnesia.previousState);
		key(5, () -> Emulator.state() == 3);

		// the day seen by the days-away message [65] is in the record when the MIDlet ends
		int today = (int) (System.currentTimeMillis() / 86400000);
		DCAmnesia.progress.lastDay = today - 3;
		DCAmnesia.saveState();
		DCAmnesia.menu.pendingScreen = 1000;
		assertTrue(Emulator.waitFor(() -> DCAmnesia.menu.screenId == 65, 5000), "away for days");
		// Command 1 dismisses the message and returns to the tabs.
		key(1, () -> DCAmnesia.menu.screenId == 1001);
		// with an account whose login carried no PIN, which the record leaves out
		Method add = DCAmnesia.class.getDeclaredMethod("addAccount", String.class, String.class);
		add.setAccessible(true);
		// Adds an account with a null PIN, which the record written next leaves out.
		add.invoke(null, "Zed", null);
		// Event 3 ends the MIDlet, writing the record that loadState reads.
		midlet.handleEvent(3);
		Method restart = DCAmnesia.class.getDeclaredMethod("loadState");
		restart.setAccessible(true);
		// loadState returns true after reading the record, and the session keeps Ann's passcode.
		assertEquals(Boolean.TRUE, restart.invoke(null));
		assertEquals(annCode, DCAmnesia.session.passcode);
		DCAmnesia.progress.owner = DCAmnesia.session;
		// lastDay now holds today, recorded when message 65 was seen.
		assertEquals(today, DCAmnesia.progress.lastDay);

		// "Create one now?" after a round without an avatar [18]: Yes leads to the look choice [16]
		DCAmnesia.progress.setEnabled(false);
		DCAmnesia.setState(18);
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 18, 5000), "create one now?");
		key(2, () -> Emulator.state() != 18);
		done(() -> DCAmnesia.menu.screenId == 16);
	}

	// Enters the tabs with the welcome flag of a new start: the popup asking to sync [introAction 5].
	private static void welcomeBack() throws InterruptedException {
		// firstFrame and prepared are reset so entering the tabs runs as on a new start and shows
		// popup 106.
		MenuScreen.firstFrame = true;
		DCAmnesia.session.prepared = false;
		DCAmnesia.session.markWelcome(true);
		DCAmnesia.menu.pendingScreen = 1000;
		assertTrue(Emulator.waitFor(() -> DCAmnesia.menu.screenId == 106, 5000), "popup");
	}

	// A soft key sent until the condition holds.
	private static void key(int command, Emulator.Condition condition) throws InterruptedException {
		// The command is resent on every 20 ms poll until the condition holds or five seconds
		// pass.
		assertTrue(Emulator.waitFor(() -> {
			if(!condition.holds()) {
				GameMidlet.getInstance().keyEvent(command, 3);
			}
			return condition.holds();
		}, 5000), "command " + command);
	}

	// A result of the main menu's screens, as the player's choice produces it.
	private static void choose(int result) throws Exception {
		// pendingResult is private in MenuScreen; the MIDlet's thread picks up what is set here as
		// if the player had chosen it.
		Field field = MenuScreen.class.getDeclaredField("pendingResult");
		field.setAccessible(true);
		field.setInt(DCAmnesia.menu, result);
		// Leaving state 3 shows the thread took the result.
		assertTrue(Emulator.waitFor(() -> Emulator.state() != 3, 5000), "request started");
	}

	private static void done(Emulator.Condition condition) throws InterruptedException {
		// Waits up to 20 seconds for state 3 with the condition; the message supplier reports the
		// state reached.
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 3 && condition.holds(), 20000), () -> "back at the menu, state " + Emulator.state());
	}

	// The error dialog's message, once it shows with Connection in the given state.
	private static String dialog(int state) throws InterruptedException {
		assertTrue(Emulator.waitFor(() -> Emulator.state() == 44, 20000), "error dialog");
		Connection connection = (Connection) Emulator.field(DCAmnesia.class, "connectionTask");
		// The state tells the error kind in these tests: 5 for no connection or a broken reply, 8
		// for a server message, 9 for a cancel.
		assertEquals(state, connection.state);
		return connection.dialog.getText(0);
	}

	private static void ok() throws InterruptedException {
		// Command 1 is OK on the dialog, resent until state 44 is left.
		key(1, () -> Emulator.state() != 44);
	}

	private static void set(String name, Object value) throws ReflectiveOperationException {
		Field field = DCAmnesia.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static int freePort() throws Exception {
		// Binds port 0 to get a free port, then closes it so the caller can use or leave that port
		// empty.
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
