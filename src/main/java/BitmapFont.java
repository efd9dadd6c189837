import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws text with an lcdui Font, as no glyph images are shipped
public class BitmapFont {
	private Font font;

	public BitmapFont(Font font) throws IOException {
		this.font = font;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	public int getHeight() {
		return font.getHeight();
	}
}
