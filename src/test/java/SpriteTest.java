/*
 * Builds sprites from short arrays of frame data and checks how update() advances frames by
 * elapsed milliseconds, how setFrame() clamps its index, and how setData() reads offset records
 * from a byte table.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpriteTest {
	@Test
	void aMissingResourceIsAOneFramePlaceholder() {
		// A resource index with nothing behind it still yields a usable sprite: one 16 by 16
		// frame, and later update and setFrame calls leave it on frame 0.
		Sprite sprite = new Sprite(Sprite.getResource(999999), true);
		assertEquals(1, sprite.getFrameData()[4]);
		assertEquals(16, sprite.getWidth());
		assertEquals(16, sprite.getHeight());
		sprite.update(5000);
		sprite.setFrame(3);
		assertEquals(0, sprite.frame);
	}

	@Test
	void framesAnimateWrapAndClamp() {
		// 3 frames of 100 ms
		Sprite sprite = new Sprite(new short[] { 8, 4, 2, 1, 3, 100, -1 }, true);
		// 250 ms passes frames 0 and 1 (200 ms) and leaves 50 ms into frame 2; 60 more makes 110,
		// so it wraps to frame 0.
		sprite.update(250);
		assertEquals(2, sprite.frame);
		sprite.update(60);
		assertEquals(0, sprite.frame, "wraps, carrying the 50 ms left over");
		// Out-of-range indexes are clamped: 7 goes to the last frame, 2, and -1 goes to frame 0.
		sprite.setFrame(7);
		assertEquals(2, sprite.frame);
		sprite.update(99);
		assertEquals(2, sprite.frame, "setFrame restarts the frame's time");
		sprite.setFrame(-1);
		assertEquals(0, sprite.frame);

		// With false as the second argument the sprite does not animate, so 250 ms leaves it on
		// frame 0.
		Sprite still = new Sprite(new short[] { 8, 4, 2, 1, 3, 100, -1 }, false);
		still.update(250);
		assertEquals(0, still.frame);
	}

	@Test
	void frameListsKeepEachFramesSizeAndANullFrameTakesTheFirst() {
		short[] small = { 4, 4, 2, 2, 1, 0, -1 };
		Sprite sprite = new Sprite(new short[][] { small, { 10, 6, 5, 6, 1, 0, -1 }, null }, false);
		sprite.setFrame(1);
		assertEquals(10, sprite.getWidth());
		assertEquals(6, sprite.getAnchorY());
		sprite.setFrame(2);
		assertEquals(4, sprite.getWidth());
		// assertEquals compares the arrays by reference, so frame 2 reuses the first frame's own
		// data rather than a copy.
		assertEquals(small, sprite.getFrameData());
	}

	@Test
	void setDataTakesTheOffsetRecordOfItsIndex() {
		// positions of records 0..2, then record 0 = {0, x -3, y 7}, record 1 = {0, 0, 0}, record 2 = {1, ...} (no offset)
		byte[] table = { 0, 6, 0, 11, 0, 16, 0, -1, -3, 0, 7, 0, 0, 0, 0, 0, 1, 0, 9, 0, 9 };
		Sprite sprite = new Sprite(new short[] { 8, 8, 3, 2, 1, 0, -1 }, false);
		sprite.setData(table, 0);
		assertEquals(-3, sprite.offsetX);
		assertEquals(7, sprite.offsetY);
		// The results fit anchor minus offset, with the anchor at positions 2 and 3 of the frame
		// data: 3 - (-3) = 6 and 2 - 7 = -5.
		assertEquals(6, sprite.getRefX());
		assertEquals(-5, sprite.getRefY());
		sprite.setData(table, 2);
		// Index 9 lies past the three records, so, like record 2, it leaves the offset at -3.
		sprite.setData(table, 9);
		assertEquals(-3, sprite.offsetX, "a record that is not an offset, or none, leaves it");
		sprite.setData(table, 1);
		assertEquals(0, sprite.offsetX);
	}
}
