import org.microemu.app.Headless;

// Test harness: MicroEmulator's own MIDP implementation, headless, with the game's classes on the system class path.
final class Emulator {
	private static boolean started;

	// Starts the MIDlet DCAmnesia with the app properties of DCAmnesia.jad and record stores in memory.
	static synchronized void startMidlet() {
		// One start per JVM, shared by every test class; synchronized so two classes can't both
		// start it.
		if(!started) {
			started = true;
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "DCAmnesia.jad", "DCAmnesia"});
		}
	}

	// The platform for tests that drive the game's classes themselves: the MIDlet is started and left waiting at
	// the sound question [state 5], where its own thread only repaints.
	static void idle() throws InterruptedException {
		startMidlet();
		if(!waitFor(() -> GameMidlet.getInstance() != null && state() == 5, 30000)) {
			throw new IllegalStateException("the MIDlet did not reach the sound question");
		}
	}

	// Waits up to ms for the condition, stepping nothing itself: the MIDlet's own thread runs the game.
	static boolean waitFor(Condition condition, int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < end) {
			if(condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		// A last check, so a condition met during the final sleep still counts.
		return condition.holds();
	}

	// A private static field of a game class, read as the tests can't otherwise see it.
	static Object field(Class type, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			// Needed to read a private field.
			field.setAccessible(true);
			// The null target works only for static fields.
			return field.get(null);
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int state() {
		// Reflection boxes the int field as an Integer.
		return ((Integer)field(DCAmnesia.class, "currentState")).intValue();
	}

	interface Condition {
		boolean holds();
	}
}
