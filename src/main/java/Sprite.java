import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// data (a resource stores it as big-endian shorts): {width, height, anchorX, anchorY, frame count, ms per frame, colour 0xRGB or -1 = none}
public class Sprite {
	/**
	 * Used for a resource that is too short or has a size or frame count below 1. Colour -1 means
	 * it draws nothing.
	 */
	private static final short[] PLACEHOLDER = { 16, 16, 0, 0, 1, 0, -1 };
	private static Hashtable cache = new Hashtable();

	public int frame;
	public int offsetX;
	public int offsetY;
	// one data per frame; a null frame draws nothing and has frame 0's size
	private short[][] frames;
	private short[] base;
	private boolean animated;
	private int time;

	public Sprite(short[] data, boolean animated) {
		// Every frame shares the one data, so all frames look the same.
		frames = new short[data[4]][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = data;
		}
		base = data;
		this.animated = animated;
	}

	public Sprite(short[][] frames, boolean animated) {
		this.frames = frames;
		base = frames[0];
		this.animated = animated;
	}

	public static short[] getResource(int id) {
		Integer key = new Integer(id);
		short[] data = (short[]) cache.get(key);
		if (data == null) {
			byte[] bytes = Device.readBytes(id);
			data = new short[bytes.length >> 1];
			for (int i = 0; i < data.length; i++) {
				// The low byte is masked to stop sign extension, and the high byte keeps the sign.
				data[i] = (short) ((bytes[i << 1] << 8) | (bytes[(i << 1) + 1] & 255));
			}
			if (data.length < 7 || data[0] < 1 || data[1] < 1 || data[4] < 1) {
				data = PLACEHOLDER;
			}
			// Bad data is cached as the placeholder, so its resource is read only once.
			cache.put(key, data);
		}
		return data;
	}

	public static void releaseAll() throws IOException {
		cache.clear();
	}

	public void paint(Graphics g, int x, int y) {
		short[] data = frames[frame];
		if (data == null || data[6] < 0) {
			return;
		}
		int colour = g.getColor();
		int rgb = data[6];
		// Each 4-bit channel times 0x11 widens 0xRGB to 0xRRGGBB. For example, 0xF80 becomes
		// 0xFF8800.
		g.setColor((rgb >> 8 & 15) * 0x110000 | (rgb >> 4 & 15) * 0x1100 | (rgb & 15) * 0x11);
		g.fillRect(x + offsetX - data[2], y + offsetY - data[3], data[0], data[1]);
		g.setColor(colour);
	}

	public int getWidth() {
		return getFrameData()[0];
	}

	public int getHeight() {
		return getFrameData()[1];
	}

	// the point paint puts at x,y, measured from the frame's top left
	public int getAnchorX() {
		return getFrameData()[2];
	}

	public int getAnchorY() {
		return getFrameData()[3];
	}

	// how far the frame as drawn (anchor less offset) reaches left of and above x,y
	public int getRefX() {
		return getFrameData()[2] - offsetX;
	}

	public int getRefY() {
		return getFrameData()[3] - offsetY;
	}

	public void setFrame(int frame) {
		this.frame = frame < 0 ? 0 : frame < frames.length ? frame : frames.length - 1;
		time = 0;
	}

	public short[] getFrameData() {
		return frames[frame] != null ? frames[frame] : base;
	}

	public void update(int dt) {
		// The time per frame comes from the base data only.
		int step = base[5];
		if (!animated || step <= 0) {
			return;
		}
		time += dt;
		// Example: step 100 and time 250 advance 2 frames and keep 50 ms.
		frame = (frame + time / step) % frames.length;
		time %= step;
	}

	// takes the x,y offset of record index from an offset table: a 2-byte position per record, a record being a 0 byte, then x, y (shorts)
	public void setData(byte[] data, int index) {
		int pos = index << 1;
		if (pos + 1 >= data.length) {
			return;
		}
		int at = (data[pos] << 8) | (data[pos + 1] & 255);
		// The record needs its 0 byte and 4 more bytes inside the array.
		if (at < 0 || at + 4 >= data.length || data[at] != 0) {
			return;
		}
		offsetX = (short) ((data[at + 1] << 8) | (data[at + 2] & 255));
		offsetY = (short) ((data[at + 3] << 8) | (data[at + 4] & 255));
	}
}
