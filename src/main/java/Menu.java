/*
 * Keeps a menu as rows indexed by slot, lays them out into wrapped lines and pixel positions,
 * paints them with scrolling, and turns keys and soft-key commands into one pending event. The
 * builder methods only mark the menu dirty; ensure, called from update, handleKey, paint and
 * setSelected, lays it out again when needed. A shared generation counter bumped by invalidateAll
 * makes every menu lay out again and show its soft keys again. Text fields are edited in a
 * separate TextBox whose listener writes the input back and may forward the OK command for a
 * one-field form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// List/dialog widget: a title and rows kept by slot (text, image or sprite icon, choice, text field),
// soft-key commands, and events {0, command} / {1, row id} returned by update().
public final class Menu {
	private static final int PAD = 8;
	private static final int GAP = 4;
	/**
	 * STATIC rows never take focus; the other kinds can be focused and activated.
	 */
	private static final int ITEM = 0, STATIC = 1, CHOICE = 2, FIELD = 3;

	/**
	 * width and height come from setSize, while outerHeight, headerHeight and contentWidth are
	 * derived by arrange; cursor is the focused slot and may rest on an empty or static slot until
	 * arrange moves it to a selectable one, when there is one.
	 */
	public int width, height, outerHeight, headerHeight, contentWidth, cursor;

	private static Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Shared by all menus; each instance compares it with seenGeneration to know that a new layout
	 * is needed.
	 */
	private static int generation;

	private int mode, align;
	private String title;
	private int titleAlign;
	private String[] titleLines = new String[0];
	private Row[] rows = new Row[0];
	/**
	 * Command ids for the left and right soft key.
	 */
	private int[] softKeys = { -1, -1 };
	private int scroll, contentHeight;
	/**
	 * At most one event waits here, so a later key overwrites one that was never read.
	 */
	private int[] pending;
	/**
	 * dirty asks ensure for an arrange; sending is true only while the editor's OK is being
	 * forwarded as command 1.
	 */
	private boolean dirty, editing, sending;
	private int seenGeneration = generation;

	private static final class Row {
		/**
		 * y and h are pixel positions within the scrolled content and textX is the text's offset
		 * past the icon, all set by arrange.
		 */
		int kind, id, value, style, mode, maxLen, y, h, textX;
		String text, input;
		String[] lines, options;
		Image[] icons, optionIcons;
		Sprite sprite;
	}

	public static void setTitleFont(Font font) {
		titleFont = font;
	}

	public static void setBodyFont(Font font) {
		bodyFont = font;
	}

	public static void invalidateAll() {
		generation++;
	}

	// fills (x, y, w, h) with bands of step pixels shading from c1 at the top to c2 at the bottom
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int c1, int c2, int step) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// A step below 1 would never advance the loop.
		if (step < 1) {
			step = 1;
		}
		for (int i = 0; i < h; i += step) {
			// f is the share of the height already filled, in 256ths: with h 4 and i 2, f is 128,
			// so red channels 0 and 255 blend to (255 * 128) >> 8 = 127.
			int f = i * 256 / h;
			int r = ((c1 >> 16 & 255) * (256 - f) + (c2 >> 16 & 255) * f) >> 8;
			int gr = ((c1 >> 8 & 255) * (256 - f) + (c2 >> 8 & 255) * f) >> 8;
			int b = ((c1 & 255) * (256 - f) + (c2 & 255) * f) >> 8;
			g.setColor(r, gr, b);
			g.fillRect(x, y + i, w, Math.min(step, h - i));
		}
	}

	// splits text into lines no wider than maxWidth, breaking at spaces, '\n' and the two characters '\' 'n'
	public static String[] wrapText(String text, Font font, int maxWidth) {
		Vector out = new Vector();
		// Null text gives no lines, while an empty string gives one empty line from the final
		// split.
		if (text != null) {
			int start = 0;
			for (int i = 0; i <= text.length(); i++) {
				boolean end = i == text.length();
				// A backslash followed by n also breaks the line; i then steps past the n so that
				// start lands after it.
				boolean escaped = !end && text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n';
				if (end || escaped || text.charAt(i) == '\n') {
					wrapLine(text.substring(start, i), font, maxWidth, out);
					if (escaped) {
						i++;
					}
					start = i + 1;
				}
			}
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	private static void wrapLine(String s, Font font, int maxWidth, Vector out) {
		int len = s.length();
		// Empty segments are kept so that blank lines survive.
		if (len == 0) {
			out.addElement(s);
			return;
		}
		int pos = 0;
		while (pos < len) {
			int lineEnd = -1;
			// Greedily extends the line word by word, remembering the last space, or the end, that
			// still fits.
			for (int i = pos; i <= len;) {
				int sp = s.indexOf(' ', i);
				if (sp < 0) {
					sp = len;
				}
				if (font.stringWidth(s.substring(pos, sp)) > maxWidth) {
					break;
				}
				lineEnd = sp;
				i = sp + 1;
			}
			// When not even one whole word fits, the line breaks inside the word and takes at
			// least one character, so the loop always advances.
			if (lineEnd < 0) {
				lineEnd = pos + 1;
				while (lineEnd < len && font.stringWidth(s.substring(pos, lineEnd + 1)) <= maxWidth) {
					lineEnd++;
				}
				out.addElement(s.substring(pos, lineEnd));
				pos = lineEnd;
			} else {
				out.addElement(s.substring(pos, lineEnd));
				// Skips the space the line broke at.
				pos = lineEnd + 1;
			}
		}
	}

	// mode 0 list, 1 text page, 2 short centred message; slots = number of row slots; align bit 1 centres
	// text horizontally, bit 2 centres the rows vertically
	public void setLayout(int mode, int slots, int align) {
		this.mode = mode;
		this.align = align;
		// Slots beyond this count still work, because put grows the array.
		rows = new Row[Math.max(slots, 0)];
		title = null;
		softKeys[0] = softKeys[1] = -1;
		cursor = scroll = 0;
		pending = null;
		dirty = true;
	}

	public void addHeader(String text, Image icon, int align) {
		title = text;
		titleAlign = align;
		dirty = true;
	}

	public void addRow(int slot, int type, String text, Image[] icons, int id) {
		// Type 0 makes a selectable item that posts {1, id}; any other type makes a static row.
		Row r = put(slot, type == 0 ? ITEM : STATIC, text, id);
		r.icons = icons;
	}

	public void addRow(int slot, int type, String text, Sprite icon, int id) {
		Row r = put(slot, type == 0 ? ITEM : STATIC, text, id);
		r.sprite = icon;
	}

	public void addChoice(int slot, String label, Image[] icons, String[] options, Image[] optionIcons, int id) {
		Row r = put(slot, CHOICE, label, id);
		r.icons = icons;
		r.options = options == null ? new String[0] : options;
		r.optionIcons = optionIcons;
	}

	public void addChoice(int slot, String label, Sprite icon, String[] options, Image[] optionIcons, int id) {
		addChoice(slot, label, (Image[]) null, options, optionIcons, id);
		// The row exists here because put stored it in this slot.
		rows[slot].sprite = icon;
	}

	// mode 0 any text, 1 a name, 2 a phone number, 3 a numeric code
	public void addField(int slot, int mode, String initial, String label, Image[] icons, int maxLen, int id) {
		Row r = put(slot, FIELD, label, id);
		r.icons = icons;
		r.mode = mode;
		// maxLen is at least 1 and the initial text is cut to it, so maxLen 4 turns "12345" into
		// "1234".
		r.maxLen = Math.max(maxLen, 1);
		r.input = initial == null ? "" : initial.length() > r.maxLen ? initial.substring(0, r.maxLen) : initial;
	}

	private Row put(int slot, int kind, String text, int id) {
		// Writing past the end grows the array to slot + 1, and any slots in between stay empty.
		if (slot >= rows.length) {
			Row[] grown = new Row[slot + 1];
			System.arraycopy(rows, 0, grown, 0, rows.length);
			rows = grown;
		}
		Row r = new Row();
		r.kind = kind;
		r.text = text;
		r.id = id;
		rows[slot] = r;
		dirty = true;
		return r;
	}

	// softKey 0 = left, 1 = right; cmd -1 = none
	public void setOption(int cmd, int softKey) {
		if (softKey == 0 || softKey == 1) {
			softKeys[softKey] = cmd;
		}
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		// Lays out at once, since the content width and the wrapping depend on the size.
		arrange();
	}

	public void setIcon(int slot, Sprite icon) {
		Row r = row(slot);
		if (r != null) {
			r.sprite = icon;
			r.icons = null;
			dirty = true;
		}
	}

	// style 1 draws the row disabled
	public void setStyle(int slot, int style) {
		Row r = row(slot);
		if (r != null) {
			// Only the paint colour changes, so no new layout is needed.
			r.style = style;
		}
	}

	// drops the icon of the rows with this id
	public void clearIcons(int id) {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].id == id) {
				rows[i].sprite = null;
				rows[i].icons = null;
				dirty = true;
			}
		}
	}

	// removes the row in this slot
	public void removeRow(int slot) {
		if (row(slot) != null) {
			// If the cursor was on this slot, the next arrange moves it to the first selectable
			// row.
			rows[slot] = null;
			dirty = true;
		}
	}

	public void setValue(int slot, int value) {
		Row r = row(slot);
		if (r != null && r.kind == CHOICE && r.options.length > 0) {
			// Clamped to the options: with 3 options, 7 becomes 2 and -1 becomes 0.
			r.value = Math.max(0, Math.min(value, r.options.length - 1));
		}
	}

	public void setSelected(int slot) {
		cursor = slot;
		// The layout must be current so that reveal sees the row's y and h.
		ensure();
		reveal(slot);
	}

	public int getValue(int slot) {
		Row r = row(slot);
		return r == null ? 0 : r.value;
	}

	public String getText(int slot) {
		Row r = row(slot);
		if (r == null) {
			return "";
		}
		String s = r.kind == FIELD ? r.input : r.text;
		return s == null ? "" : s;
	}

	// true while a text field is being edited
	public boolean isEditing() {
		return editing;
	}

	// lays out at the current size and shows this menu's soft keys
	public void layout() {
		arrange();
		seenGeneration = generation;
		// Without soft keys, the hints already on screen are left as they are.
		if (softKeys[0] < 0 && softKeys[1] < 0) {
			return;
		}
		Device.clearKeyHints();
		for (int i = 0; i < 2; i++) {
			if (softKeys[i] >= 0) {
				Device.setKeyHint(softKeys[i], 0);
			}
		}
	}

	// focus on the first selectable row, scroll to the top, drop the pending event, show the soft keys
	public void reset() {
		// Slot 0 need not be selectable, because the arrange inside layout moves the cursor to the
		// first selectable row.
		cursor = 0;
		scroll = 0;
		pending = null;
		layout();
	}

	// true starts editing the focused text field when it is still empty; false ends editing
	public void setEditing(boolean active) {
		Row r = focused();
		if (!active) {
			// Returns to the game canvas only if an editor was open.
			if (editing) {
				editing = false;
				GameMidlet.showDisplayable(Device.canvas);
			}
		} else if (!editing && r != null && r.kind == FIELD && r.input.length() == 0) {
			edit(r);
		}
	}

	public void release() {
		// Closes any open editor before its rows are dropped.
		setEditing(false);
		rows = new Row[0];
		title = null;
		pending = null;
		dirty = true;
	}

	// returns the pending event once ({0, cmd} or {1, row id}) or null, and animates the sprite icons
	public int[] update(int dt) {
		ensure();
		for (int i = 0; i < rows.length; i++) {
			Sprite s = rows[i] == null ? null : rows[i].sprite;
			int j = 0;
			// Looks for an earlier row holding the same sprite, so a sprite shared by rows 0 and 2
			// advances once per frame, through row 0.
			while (j < i && (rows[j] == null || rows[j].sprite != s)) {
				j++;
			}
			if (s != null && j == i) {
				s.update(dt);
			}
		}
		// Returns null on later calls until a new event is posted.
		int[] ev = pending;
		pending = null;
		return ev;
	}

	// type 0 pressed, 1 released, 2 repeated, 3 command (key = command id); commands 0 and 1 (select, OK) act on
	// the focused row, except the OK that the editor sends for a form of one field
	public void handleKey(int key, int type) {
		ensure();
		Row r = focused();
		if (type == 3) {
			// Reads as key 0, or key 1 with a focused row outside the editor's own forward; while
			// sending is set, command 1 falls through and becomes the event {0, 1} instead of
			// opening the field again.
			if (key == 0 || key == 1 && r != null && !sending) {
				if (r != null) {
					activate(r);
				}
			} else if (key == 4 && r != null && r.kind == CHOICE) {
				step(r, 1);
			} else if (key == 3 && r != null && r.kind == FIELD) {
				edit(r);
			} else {
				pending = new int[] { 0, key };
			}
			return;
		}
		// Releases are ignored; repeats still move the cursor and step a choice, but activation
		// needs a fresh press.
		if (type == 1) {
			return;
		}
		// Code 50 moves the cursor back and 56 moves it forward, 52 and 54 step a focused choice
		// down and up, and 53 activates.
		int k = Device.getKeyCode(key);
		if (k == 50 || k == 56) {
			move(k == 50 ? -1 : 1);
		} else if ((k == 52 || k == 54) && r != null && r.kind == CHOICE) {
			step(r, k == 52 ? -1 : 1);
		} else if (k == 53 && type == 0) {
			if (r != null) {
				activate(r);
			} else if (softKeys[0] >= 0) {
				pending = new int[] { 0, softKeys[0] };
			}
		}
	}

	private void activate(Row r) {
		if (r.kind == CHOICE) {
			step(r, 1);
		} else if (r.kind == FIELD) {
			edit(r);
		} else {
			pending = new int[] { 1, r.id };
		}
	}

	private void step(Row r, int d) {
		int n = r.options.length;
		if (n > 0) {
			// Adding n keeps the sum non-negative: value 0, d -1 and n 3 give 2.
			r.value = (r.value + d + n) % n;
			pending = new int[] { 1, r.id };
		}
	}

	private void edit(final Row r) {
		// a phone number may pass the int range of NUMERIC; DECIMAL keeps digits from the phone keys and the keyboard
		int constraints = r.mode == 2 ? TextField.DECIMAL : r.mode == 3 ? TextField.NUMERIC : TextField.ANY;
		final TextBox box = new TextBox(r.text == null ? "" : r.text, "", r.maxLen, constraints);
		try {
			// setString refuses text that breaks the constraints or the size, so the box then
			// opens empty.
			box.setString(r.input);
		} catch (IllegalArgumentException e) {
		}
		box.addCommand(new Command(Device.getText(146), Command.OK, 1));
		box.addCommand(new Command(Device.getText(156), Command.BACK, 2));
		box.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				boolean ok = c.getCommandType() == Command.OK;
				if (ok) {
					// Only OK keeps the typed text, while BACK leaves the input as it was.
					r.input = box.getString();
				}
				setEditing(false);
				int selectable = 0;
				// Counts the rows that can take focus, to recognise a form of one field.
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] != null && rows[i].kind != STATIC) {
						selectable++;
					}
				}
				// a form of this one field is sent by the editor's OK, as the game's command 1 (OK)
				if (ok && selectable == 1) {
					sending = true;
					GameMidlet.getInstance().keyEvent(1, 3);
					sending = false;
				}
			}
		});
		// Set before the box is shown, so isEditing already reports true.
		editing = true;
		GameMidlet.showDisplayable(box);
	}

	private void move(int dir) {
		if (focused() != null) {
			// Skips empty and static slots and stops at either end without wrapping.
			for (int s = cursor + dir; s >= 0 && s < rows.length; s += dir) {
				if (rows[s] != null && rows[s].kind != STATIC) {
					cursor = s;
					reveal(s);
					return;
				}
			}
		}
		// With no selectable row that way, the menu scrolls one body line instead, clamped by
		// scrollTo.
		scrollTo(scroll + dir * bodyFont.getHeight());
		if (focused() == null) {
			for (int s = 0; s < rows.length; s++) {
				// With nothing focused, the cursor goes to the first row reaching into the view,
				// even a static one, which focused() still ignores.
				if (rows[s] != null && rows[s].y + rows[s].h > scroll) {
					cursor = s;
					break;
				}
			}
		}
	}

	private void reveal(int slot) {
		Row r = row(slot);
		if (r != null) {
			int view = viewHeight();
			// Scrolls only as far as needed: with view 100, a row at y 150 with h 30 and scroll 0
			// gives scroll 80. A row taller than the view ends with its top shown, because the
			// second test runs last.
			if (r.y + r.h > scroll + view) {
				scroll = r.y + r.h - view;
			}
			if (r.y < scroll) {
				scroll = r.y;
			}
		}
		scrollTo(scroll);
	}

	private void scrollTo(int y) {
		// Content shorter than the view makes the upper bound negative, so the result is 0:
		// content 80 and view 100 give max(0, min(y, -20)) = 0.
		scroll = Math.max(0, Math.min(y, contentHeight - viewHeight()));
	}

	private int viewHeight() {
		return Math.max(0, height - PAD - headerHeight);
	}

	private Row row(int slot) {
		return slot >= 0 && slot < rows.length ? rows[slot] : null;
	}

	private Row focused() {
		Row r = row(cursor);
		return r != null && r.kind != STATIC ? r : null;
	}

	private void ensure() {
		if (seenGeneration != generation) {
			// A new generation also shows the soft keys again, which arrange alone does not do.
			layout();
		} else if (dirty) {
			arrange();
		}
	}

	private void arrange() {
		int fh = bodyFont.getHeight();
		contentWidth = width - 2 * PAD;
		titleLines = wrapText(title, titleFont, contentWidth);
		// PAD sits above the title, and GAP sits below it only when there is a title.
		headerHeight = PAD + titleLines.length * titleFont.getHeight() + (titleLines.length > 0 ? GAP : 0);
		int y = 0;
		int first = -1;
		for (int i = 0; i < rows.length; i++) {
			Row r = rows[i];
			if (r == null) {
				continue;
			}
			if (first < 0 && r.kind != STATIC) {
				first = i;
			}
			// Choices and fields always get a text column, even without a label.
			boolean textual = r.kind == CHOICE || r.kind == FIELD || (r.text != null && r.text.length() > 0);
			int iw = iconWidth(r);
			// An icon without text gets textX 0, which paintRow uses to centre it.
			r.textX = iw > 0 && textual ? iw + GAP : 0;
			r.lines = textual ? wrapText(r.text, bodyFont, contentWidth - r.textX) : new String[0];
			// Example: with font height 12, a choice with a two-line label and a 20-pixel icon has
			// body 2 * 12 + 12 = 36, so h = 36 + 4 = 40.
			r.h = Math.max(bodyHeight(r, fh), iconHeight(r)) + GAP;
			r.y = y;
			y += r.h;
		}
		contentHeight = y;
		// Capped at the given height; the rest scrolls.
		outerHeight = Math.min(height, headerHeight + y + PAD);
		dirty = false;
		// Moves the cursor off an empty or static slot onto the first selectable row.
		if (focused() == null && first >= 0) {
			cursor = first;
		}
		if (focused() != null) {
			reveal(cursor);
		} else {
			scrollTo(scroll);
		}
	}

	// height of the text column: the wrapped lines plus the option line or the input box
	private static int bodyHeight(Row r, int fh) {
		// The field's fh + 4 holds the input box, which paintRow draws fh + 3 tall.
		return r.lines.length * fh + (r.kind == CHOICE ? fh : r.kind == FIELD ? fh + 4 : 0);
	}

	private static int iconWidth(Row r) {
		Image img = icon(r, false);
		return r.sprite != null ? r.sprite.getWidth() : img != null ? img.getWidth() : 0;
	}

	private static int iconHeight(Row r) {
		Image img = icon(r, false);
		return r.sprite != null ? r.sprite.getHeight() : img != null ? img.getHeight() : 0;
	}

	private static Image icon(Row r, boolean focus) {
		// A choice shows the icon of its chosen option, when that option has one, before its own
		// icons.
		if (r.kind == CHOICE && r.optionIcons != null && r.value < r.optionIcons.length && r.optionIcons[r.value] != null) {
			return r.optionIcons[r.value];
		}
		if (r.icons == null || r.icons.length == 0) {
			return null;
		}
		// The second image, when present, is the focused look.
		return r.icons[focus && r.icons.length > 1 ? 1 : 0];
	}

	// draws the title, the visible rows and the focus highlight with (x, y) the menu's top-left corner
	public void paint(Graphics g, int x, int y) {
		ensure();
		// The clip is saved so it can be restored after the body is clipped to the view.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		Font oldFont = g.getFont();
		g.setFont(titleFont);
		g.setColor(0x3C1E00);
		int ty = y + PAD;
		for (int i = 0; i < titleLines.length; i++) {
			if (titleAlign == 1) {
				g.drawString(titleLines[i], x + (width >> 1), ty, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(titleLines[i], x + PAD, ty, Graphics.TOP | Graphics.LEFT);
			}
			ty += titleFont.getHeight();
		}
		int top = y + headerHeight;
		int view = viewHeight();
		g.clipRect(x, top, width, view);
		int oy = top - scroll;
		// Content shorter than the view is centred vertically in mode 2 or when align bit 2 is
		// set.
		if (contentHeight < view && (mode == 2 || (align & 2) != 0)) {
			oy += (view - contentHeight) >> 1;
		}
		g.setFont(bodyFont);
		for (int i = 0; i < rows.length; i++) {
			Row r = rows[i];
			// Rows lying wholly outside the view are skipped.
			if (r != null && oy + r.y < top + view && oy + r.y + r.h > top) {
				paintRow(g, r, x + PAD, oy + r.y, i == cursor && r.kind != STATIC);
			}
		}
		g.setClip(cx, cy, cw, ch);
		g.setColor(0x974407);
		int ax = x + width - 5;
		// Arrows show when content lies above or below the view.
		if (scroll > 0) {
			g.fillTriangle(ax - 4, top + 4, ax + 4, top + 4, ax, top);
		}
		if (scroll < contentHeight - view) {
			g.fillTriangle(ax - 4, top + view - 4, ax + 4, top + view - 4, ax, top + view);
		}
		g.setFont(oldFont);
	}

	private void paintRow(Graphics g, Row r, int x, int y, boolean focus) {
		int fh = bodyFont.getHeight();
		int bh = r.h - GAP;
		if (focus) {
			g.setColor(0xF4ECD9);
			g.fillRoundRect(x - 4, y - 1, contentWidth + 8, bh + 2, 6, 6);
			g.setColor(0x974407);
			g.drawRoundRect(x - 4, y - 1, contentWidth + 7, bh + 1, 6, 6);
		}
		int iw = iconWidth(r), ih = iconHeight(r);
		// An icon with no text is centred across the content width.
		int ix = r.textX == 0 ? x + ((contentWidth - iw) >> 1) : x;
		int iy = y + ((bh - ih) >> 1);
		Image img = icon(r, focus);
		if (r.sprite != null) {
			// The sprite is drawn at its reference point, offset from the icon's top-left corner.
			r.sprite.paint(g, ix + r.sprite.getRefX(), iy + r.sprite.getRefY());
		} else if (img != null) {
			g.drawImage(img, ix, iy, Graphics.TOP | Graphics.LEFT);
		}
		int tx = x + r.textX;
		int tw = contentWidth - r.textX;
		boolean centre = mode == 2 || (align & 1) != 0 || r.kind == CHOICE;
		// The text is centred vertically in the row when the icon is taller.
		int ly = y + Math.max(0, (bh - bodyHeight(r, fh)) >> 1);
		g.setColor(r.style == 1 ? 0x808080 : 0);
		for (int i = 0; i < r.lines.length; i++) {
			drawText(g, r.lines[i], tx, ly, tw, centre);
			ly += fh;
		}
		if (r.kind == CHOICE && r.options.length > 0) {
			drawText(g, "< " + r.options[r.value] + " >", tx, ly, tw, true);
		} else if (r.kind == FIELD) {
			g.setColor(0xFFFFFF);
			g.fillRect(tx, ly, tw, fh + 3);
			g.setColor(0);
			g.drawRect(tx, ly, tw - 1, fh + 3);
			String s = r.input;
			// Drops leading characters until the input fits, so its end stays visible.
			while (s.length() > 0 && bodyFont.stringWidth(s) > tw - 4) {
				s = s.substring(1);
			}
			g.drawString(s, tx + 2, ly + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawText(Graphics g, String s, int x, int y, int w, boolean centre) {
		if (centre) {
			g.drawString(s, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
