// The frame driver GameMidlet calls: the canvas, frame pacing and the pause state
public final class GameSystem {
	private static final int FRAME_MS = 30;
	static boolean active;
	private static GameMidlet midlet;
	private static final Timer timer = new Timer();
	private static long lastFlush;

	public static void setMidlet(GameMidlet midlet) {
		GameSystem.midlet = midlet;
	}

	public static void setActive(boolean value) {
		active = value;
	}

	public static void init() {
		Device.canvas = new DeviceCanvas();
		GameMidlet.showDisplayable(Device.canvas);
		Device.width = Device.canvas.getWidth();
		Device.height = Device.canvas.getHeight();
	}

	public static Timer getTimer() {
		return timer;
	}

	// Presents the frame and sleeps out the rest of it. GameMidlet flushes after resuming, so this also ends a pause.
	public static void flush() {
		// active is set before the finished test, so any flush ends a pause.
		active = true;
		if(midlet.finished) {
			return;
		}

		Device.canvas.repaint();
		Device.canvas.serviceRepaints();
		// This is the rest of a 30 ms frame since the last flush: a frame drawn in 12 ms sleeps 18
		// ms, and one that took 30 ms or more does not sleep.
		long wait = FRAME_MS - (System.currentTimeMillis() - lastFlush);
		try {
			if(wait > 0) {
				Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
		}

		lastFlush = System.currentTimeMillis();
	}

	// Until the next flush: no sounds, and the canvas shows the last frame
	public static void pause() {
		active = false;
	}

	public static final class Timer {
		private int time;

		public void advance(int ms) {
			time += ms;
		}
	}
}
