/*
 * Runs the game loop on one thread created by the first startApp, leaving the platform callbacks
 * to set flags or fire events that the loop acts on. Each pass initialises on the first run,
 * handles a pending resume, then feeds the GameSystem timer the raw last frame time and calls
 * update with an eight-frame average. Once finished is set, the loop exits, releasing device
 * resources and calling notifyDestroyed unless an unconditional destroyApp already did so.
 * Subclasses receive handleEvent(2) after init, 1 on resume, 0 on pause and 3 on shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
	private long lastTime;
	private int frameIndex;
	private int[] frameTimes;
	private int totalFrameTime;
	private boolean started;
	public boolean finished;
	private boolean destroyed;
	private boolean paused;
	private boolean resumePending;
	private static GameMidlet instance;
	private static Thread thread;
	private static boolean skipNextTiming;

	public GameMidlet() {
		instance = this;
		GameSystem.setMidlet(this);
		GameSystem.setActive(true);
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	public void run() {
		while(true) {
			try {
				if(!started) {
					// Allocated before resetTiming, which writes into this array.
					frameTimes = new int[8];
					resetTiming();
					GameSystem.init();
					handleEvent(2);
					started = true;
				} else if(resumePending) {
					handleEvent(1);
					paused = false;
					resumePending = false;
					GameSystem.flush();
				}

				if(!paused && !finished) {
					int frameTime = smoothedFrameTime();
					// Set through skipNextFrameTiming; the timer is not advanced for this one
					// frame, and the flag clears either way.
					if(!skipNextTiming) {
						// The timer gets the raw, unclamped duration, while update gets the
						// clamped average.
						GameSystem.getTimer().advance(lastFrameTime());
					}

					skipNextTiming = false;
					update(frameTime);
					GameSystem.flush();
				}

				Thread.yield();
			} catch (Exception e) {
			}

			if(!finished) {
				continue;
			}

			// After destroyApp(true), handleEvent(3) has already fired there, so it is not
			// repeated.
			if(!destroyed) {
				Device.stopSound();
				Device.releaseResources();
				handleEvent(3);
				notifyDestroyed();
			}
			break;
		}

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		Device.stopSound();
		Device.releaseResources();
		// With false, the loop thread does the shutdown and calls notifyDestroyed itself.
		destroyed = unconditional;
		finished = true;
		if(unconditional) {
			handleEvent(3);

			try {
				if(thread != null) {
					// Waits for the loop to see finished and exit.
					thread.join();
					thread = null;
				}
			} catch (Exception e) {
			}
		}

	}

	public void pauseApp() {
		if(!paused) {
			GameSystem.pause();
			Device.stopSound();
			handleEvent(0);
			paused = true;
		}

	}

	public void startApp() throws MIDletStateChangeException {
		if(started) {
			// Restarting the clock keeps the paused interval out of the next frame's elapsed time.
			lastTime = System.currentTimeMillis();
			resumePending = true;
		} else if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}

	}

	public abstract void paint(Graphics graphics);

	public abstract void update(int frameTime);

	public abstract void keyEvent(int key, int type);

	public abstract void handleEvent(int event);

	public Menu createView() {
		return new Menu();
	}

	/**
	 * Seeding every slot with 40 makes the first averages 40 (320 / 8) instead of climbing up from
	 * zero.
	 */
	public final void resetTiming() {
		lastTime = System.currentTimeMillis();
		frameIndex = 0;

		for(int i = 0; i < 8; ++i) {
			frameTimes[i] = 40;
		}

		totalFrameTime = 320;
	}

	// Average over the last 8 frame times, each clamped to 500 ms in the running sum
	public final int smoothedFrameTime() {
		long now = System.currentTimeMillis();
		int elapsed = (int)(now - lastTime);
		lastTime = now;
		// The total stays equal to the sum of the clamped values in the slots, while the slot
		// keeps the raw value for lastFrameTime. Example: all slots at 40 and elapsed 1000 gives
		// 320 - 40 + 500 = 780, so 97 is returned.
		totalFrameTime -= Math.min(frameTimes[frameIndex], 500);
		totalFrameTime += Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		// Addition binds tighter than &, so this wraps the index over 0 to 7.
		frameIndex = frameIndex + 1 & 7;
		return totalFrameTime >> 3;
	}

	public final int lastFrameTime() {
		int index;
		// The slot written most recently sits just before frameIndex, and wraps to 7.
		if((index = frameIndex - 1) < 0) {
			index = 7;
		}

		return frameTimes[index];
	}

	public static void showDisplayable(Displayable displayable) {
		Display.getDisplay(instance).setCurrent(displayable);
	}

	public static boolean openUrl(String url) {
		boolean success = true;

		try {
			instance.platformRequest(url);
			// On success the loop is told to finish; an exception from either call returns false.
			instance.destroyApp(false);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	public static void skipNextFrameTiming() {
		skipNextTiming = true;
	}
}
