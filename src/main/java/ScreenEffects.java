/**
 * Static drawing helpers with shared size settings: applyEffect moves a three-element vector in
 * place by the chosen effect mode, and drawCenteredText draws multi-line text that is revealed
 * left to right and then falls. While the reveal runs, drawCenteredText moves a reused banner
 * rectangle along and has drawParticles draw sprite frames at spawn points that come from a seeded
 * generator. drawParticles reads baseWidth, baseHeight and baseSize, so setSizes must run before
 * any text is drawn.
 */
public final class ScreenEffects {
	public static int baseWidth;
	public static int baseHeight;
	public static int baseSize;
	private static int[] bannerRect;

	/**
	 * The argument order is width, size, height, which differs from the order of the fields.
	 */
	public static final void setSizes(int width, int size, int height) {
		baseWidth = width;
		baseSize = size;
		baseHeight = height;
	}

	public static void applyEffect(int[] vector, int effect, int index, int amount) {
		// vector is a 3D vector array

		switch(effect) {
		case 0:
			return;
		case 1:
			// Only case 1 changes vector[2]; the other cases change only the first two components.
			vector[0] = FixedMath.mul(vector[0], 8192 - amount);
			vector[1] = FixedMath.mul(vector[1], 8192 - amount);
			vector[2] = FixedMath.mul(vector[2], 8192 - amount);
			break;
		case 2:
			// The push direction comes from the vector's own x and y angle, scaled by amount.
			int angle = FixedMath.atan2(vector[1], vector[0]);
			int cosValue = FixedMath.cos(angle);
			int sinValue = FixedMath.sin(angle);
			vector[0] += FixedMath.mul(cosValue, amount);
			vector[1] += FixedMath.mul(sinValue, amount);
			break;
		case 3:
			angle = FixedMath.atan2(vector[1], vector[0]);
			cosValue = FixedMath.cos(angle);
			sinValue = FixedMath.sin(angle);
			vector[0] += FixedMath.mul(cosValue, amount);
			vector[1] += FixedMath.mul(sinValue, amount);
			break;
		case 4:
			// The angle is offset by amount * 10, so the push direction turns as amount grows.
			angle = FixedMath.atan2(vector[1], vector[0]) + amount * 10;
			cosValue = FixedMath.cos(angle);
			sinValue = FixedMath.sin(angle);
			vector[0] += FixedMath.mul(cosValue, amount);
			vector[1] += FixedMath.mul(sinValue, amount);
			break;
		case 5:
			// This case ignores the vector's direction: the angle depends only on amount and
			// index, stepping 8192 per index, and the push is doubled.
			angle = amount * 5 + index * 8192;
			cosValue = FixedMath.cos(angle);
			sinValue = FixedMath.sin(angle);
			vector[0] += FixedMath.mul(cosValue, amount << 1);
			vector[1] += FixedMath.mul(sinValue, amount << 1);
			break;
		default:
			break;
		}

	}

	private static void drawParticles(Painter painter, int[] rect, int step, int time, int endTime, int speedX, int speedY) {
		// The sprite extent baseHeight is taken off the rect size, and what is left is the span
		// the modulo below spreads spawn points over.
		int rangeX = rect[2] - baseHeight;
		int rangeY = rect[3] - baseHeight;
		int seed = 0;

		painter.pushClip();

		// One particle spawns every step time units up to now, and each one lives 400 units.
		for(int offset = 0; offset < time; offset += step) {
			// linear congruential generator keeps particle positions stable between frames
			seed = 1103515245 * seed + 12345 & 134217727;
			// Example with time 1000, step 20 and endTime 1200: the age test keeps offsets 620 to
			// 980, and the end test trims these to 620 to 780, which is nine particles.
			if(offset + 400 > time && offset + 400 < endTime) {
				int age = time - offset;
				// The 27-bit mask keeps seed non-negative, and seed >> 8 and seed act as separate
				// x and y sources, each drifting by age * speed / 1000.
				int x = rect[0] + (seed >> 8) % rangeX + age * speedX / 1000;
				int y = rect[1] + seed % rangeY + age * speedY / 1000;
				// Over the 400-unit life, frame runs from 0 up to baseSize - 1.
				int frame = age * baseSize / 400;
				painter.drawSpriteFrame(baseWidth, baseHeight, baseHeight, frame, x, y);
			}
		}

		painter.popClip();
	}

	public static final void drawCenteredText(Painter painter, String[] lines, int font, int time) {
		int lineHeight = Painter.fontHeight(font);
		int totalHeight = lines.length * lineHeight;
		int maxWidth = 0;

		for(int i = 0; i < lines.length; ++i) {
			int width = Painter.stringWidth(lines[i], font);
			if(maxWidth < width) {
				maxWidth = width;
			}
		}

		int left = (painter.width - maxWidth) / 2;
		int y = (painter.height - totalHeight) / 2;
		// This is the distance from the block's top down to the bottom edge.
		int fallHeight = painter.height - y;

		for(int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			int lineWidth = Painter.stringWidth(line, font);
			int length = line.length();
			int x = (maxWidth - lineWidth) / 2;

			for(int j = 0; j < length; ++j) {
				char ch = line.charAt(j);
				int charTime;
				// characters appear from left to right, then fall down after 1800
				if((charTime = time - x * 800 / maxWidth) >= 0) {
					int drop = 0;
					if(charTime > 1800) {
						int fall = charTime - 1800;
						// The fall is quadratic and reaches fallHeight at fall 400. Example:
						// fallHeight 100 and fall 200 give 100 * 200 / 400 = 50, then 50 * 200 /
						// 400 = 25.
						drop = fallHeight * fall / 400 * fall / 400;
					}

					painter.drawChar(ch, left + x, y + drop, font);
				}

				x += Painter.rawCharWidth(ch, font);
			}

			y += lineHeight;
		}

		if(time < 1200) {
			// This adds 2 on each side, matching left - 2 below.
			totalHeight += 4;
			maxWidth += 4;
			// Created once and reused across calls, with a fixed width of 2.
			if(bannerRect == null) {
				bannerRect = new int[4];
				bannerRect[2] = 2;
			}

			bannerRect[0] = left - 2 + time * maxWidth / 800;
			bannerRect[1] = (painter.height - totalHeight) / 2;
			bannerRect[3] = totalHeight;
			// The banner tracks the reveal front moving right at maxWidth / 800 per unit, and the
			// particle speed is exactly the opposite, so each particle stays where it spawned on
			// screen.
			drawParticles(painter, bannerRect, 20, time, 1200, -maxWidth * 1000 / 800, 0);
		}

	}
}
