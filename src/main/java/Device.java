/*
 * Wraps the MIDP platform for the game: canvas size, texts read once from /texts.txt, key mapping
 * to digit codes, soft-key commands, one sound player, single-record stores and resources under
 * /res/. GameSystem.init sets canvas, width and height, and the key, command and hint methods need
 * that canvas first. Commands live in a table by id and are only put on the canvas by setKeyHint,
 * which clearKeyHints undoes. Loaders swallow I/O failures and return empty or placeholder
 * results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Device {
	// Command kinds 0..4 given to addMenuItem, as MIDP command types, with a label for an empty text
	private static final int[] COMMAND_TYPES = {Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.HELP};
	private static final String[] COMMAND_LABELS = {"OK", "OK", "Back", "Exit", "Help"};
	/**
	 * Entry d holds the characters digit key d types, ending with the digit itself, so key 2 gives
	 * "abc2".
	 */
	private static final String[] KEY_CHARS = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	static DeviceCanvas canvas;
	static int width;
	static int height;
	/**
	 * commands maps an Integer id to its Command; shownCommands holds those now on the canvas, so
	 * each is added at most once and can be taken off when replaced.
	 */
	static final Hashtable commands = new Hashtable();
	private static final Vector shownCommands = new Vector();
	private static String[] texts;
	private static Player player;
	private static int soundLevel;

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	// The canvas is not fullscreen: the soft-key labels are drawn outside it
	public static int getStatusBarHeight() {
		return 0;
	}

	public static String getText(int id) {
		// The table is built on first use and kept; if the file cannot be read it stays empty and
		// every id then gives "".
		if(texts == null) {
			Vector lines = new Vector();
			try {
				String all = new String(read("/texts.txt"), "UTF-8");
				// A UTF-8 byte order mark decodes to U+FEFF and would otherwise start text 0.
				if(all.startsWith("\uFEFF")) {
					all = all.substring(1);
				}

				// The test is <= so a trailing newline yields a last empty line and ids follow
				// file lines: "a\nb\n" gives "a", "b", "".
				for(int from = 0, end; from <= all.length(); from = end + 1) {
					if((end = all.indexOf('\n', from)) < 0) {
						end = all.length();
					}

					String line = all.substring(from, end);
					lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
				}
			} catch (IOException e) {
			}

			String[] loaded = new String[lines.size()];
			lines.copyInto(loaded);
			texts = loaded;
		}

		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	// Fills the "%s" placeholders in order; a null argument is left empty
	public static String formatText(String template, String[] args) {
		StringBuffer out = new StringBuffer();
		int from = 0;
		// Stops when either the arguments or the placeholders run out: "%s of %s" with {"3"} gives
		// "3 of %s".
		for(int i = 0, at; i < args.length && (at = template.indexOf("%s", from)) >= 0; ++i) {
			out.append(template.substring(from, at));
			if(args[i] != null) {
				out.append(args[i]);
			}

			from = at + 2;
		}

		return out.append(template.substring(from)).toString();
	}

	public static String getAppProperty(int id) {
		// Only ids 5, 8, 10 and 13 have a JAD key; any other id gives null.
		String key = id == 5 ? "DC-Catalog-URL" : id == 8 ? "DC-Phone" : id == 10 ? "DC-Extras-URL" : id == 13 ? "DC-Server-URL" : null;
		return key == null ? null : GameMidlet.getInstance().getAppProperty(key);
	}

	// Digit keys and command ids pass through; game actions become the digits '2', '8', '4', '6', '5'
	public static int getKeyCode(int keyCode) {
		// Only negative codes, which are not the digit, star or pound codes, are looked up; if
		// getGameAction throws, the code passes through unchanged.
		if(keyCode < 0) {
			try {
				switch(canvas.getGameAction(keyCode)) {
					case Canvas.UP:
						return Canvas.KEY_NUM2;
					case Canvas.DOWN:
						return Canvas.KEY_NUM8;
					case Canvas.LEFT:
						return Canvas.KEY_NUM4;
					case Canvas.RIGHT:
						return Canvas.KEY_NUM6;
					case Canvas.FIRE:
						return Canvas.KEY_NUM5;
				}
			} catch (Exception e) {
			}
		}

		return keyCode;
	}

	// The characters a key types in text mode; null for keys that type nothing
	public static String getKeyLabel(int keyCode, int mode) {
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return KEY_CHARS[keyCode - Canvas.KEY_NUM0];
		}

		// The MIDP codes of star and pound are the characters '*' and '#', so the cast gives the
		// key's own character.
		return keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND ? String.valueOf((char)keyCode) : null;
	}

	public static int getSoftKey(int id) {
		Command command = (Command)commands.get(new Integer(id));
		if(command != null) {
			// The kind is the position of the command's type in COMMAND_TYPES; an unregistered id
			// gives -1.
			for(int kind = 0; kind < COMMAND_TYPES.length; ++kind) {
				if(COMMAND_TYPES[kind] == command.getCommandType()) {
					return kind;
				}
			}
		}

		return -1;
	}

	// The icon cannot be shown by a MIDP Command and is ignored
	public static void addMenuItem(int id, int textId, Image icon, int kind) {
		String label = getText(textId);
		Command command = new Command(label.length() > 0 ? label : COMMAND_LABELS[kind], COMMAND_TYPES[kind], 1);
		// A command already on the canvas is taken off when its id is re-registered; the new one
		// shows only after setKeyHint.
		Command old = (Command)commands.put(new Integer(id), command);
		if(old != null && shownCommands.removeElement(old)) {
			canvas.removeCommand(old);
		}

	}

	public static synchronized void clearKeyHints() {
		// Walks backwards so removing an element does not shift those still to visit.
		for(int i = shownCommands.size() - 1; i >= 0; --i) {
			canvas.removeCommand((Command)shownCommands.elementAt(i));
			shownCommands.removeElementAt(i);
		}

	}

	public static synchronized void setKeyHint(int id, int flags) {
		Command command = (Command)commands.get(new Integer(id));
		if(command != null && !shownCommands.contains(command)) {
			shownCommands.addElement(command);
			canvas.addCommand(command);
		}

	}

	// Single channel: a new sound stops the current one. loops -1 repeats forever.
	public static synchronized void playSound(int id, int loops) {
		// Runs before the mute and pause checks, so a new request always ends the current sound.
		stopSound();
		if(soundLevel == 0 || !GameSystem.active) {
			return;
		}

		byte[] data = readBytes(id);
		// A missing or shorter resource plays nothing.
		if(data.length < 4) {
			return;
		}

		try {
			// The first byte picks the type: 'R' for a RIFF WAV, 'M' for MIDI, '#' for AMR,
			// anything else MPEG.
			player = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'R' ? "audio/x-wav" : data[0] == 'M' ? "audio/midi" : data[0] == '#' ? "audio/amr" : "audio/mpeg");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// A player that fails to create or start is closed and dropped.
			stopSound();
		}

	}

	public static synchronized void stopSound() {
		if(player != null) {
			player.close();
			player = null;
		}

	}

	public static void setSoundMode(int level) {
		soundLevel = level;
		if(level == 0) {
			stopSound();
		}

	}

	// The game never vibrates; the level arrives with every setSoundMode call and is not needed
	public static void setVibration(int level) {
	}

	public static int getSoundState() {
		return soundLevel;
	}

	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if(store.getNumRecords() > 0) {
				// Each store holds its data in record 1 only.
				data = store.getRecord(1);
			}
		} catch (Exception e) {
		}

		close(store);
		// An empty record counts as no data, and the store is closed on failure too.
		return data != null && data.length > 0 ? data : null;
	}

	// null deletes the store
	public static void storeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			if(data == null) {
				RecordStore.deleteRecordStore(name);
			} else {
				store = RecordStore.openRecordStore(name, true);
				// A new store gets record 1 from addRecord; later saves overwrite it.
				if(store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			}
		} catch (Exception e) {
		}

		close(store);
	}

	private static void close(RecordStore store) {
		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	// A blank placeholder when the art is missing
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id + ".png");
		} catch (Exception e) {
			// A mutable blank 16x16 image, so callers never get null.
			return Image.createImage(16, 16);
		}
	}

	public static DataInputStream openStream(int id) {
		InputStream in = Device.class.getResourceAsStream("/res/" + id);
		// A missing resource reads as an empty stream, so the first read hits end of file.
		return new DataInputStream(in != null ? in : new ByteArrayInputStream(new byte[0]));
	}

	public static byte[] readBytes(int id) {
		return read("/res/" + id);
	}

	// The resource's bytes, empty when it is missing
	private static byte[] read(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = Device.class.getResourceAsStream(path);
		if(in != null) {
			try {
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks; on an I/O error the bytes read so far are returned.
				for(int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}

				in.close();
			} catch (IOException e) {
			}
		}

		return out.toByteArray();
	}

	public static void releaseResources() {
		stopSound();
		System.gc();
	}

	public static int getSeed() {
		// The low 32 bits of the millisecond clock.
		return (int)System.currentTimeMillis();
	}

	public static IntroScreen newIntroScreen() {
		return new IntroScreen();
	}
}
