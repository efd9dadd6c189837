/*
 * Draws text, images, sprite frames, panels and filled boxes onto a MIDP Graphics target, and
 * computes the layout offsets those drawings use. The fonts, image cache and font heights are
 * static and shared by every Painter, so initResources must run before any measuring or drawing.
 * Each instance wraps one Graphics with its area size and keeps its own stack of saved clip
 * rectangles. The static rect array is scratch space: layoutInRect fills it, and the draw call
 * that asked for it reads it straight away, so its contents are only valid until the next layout
 * call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    public static Font[] fonts;
    public static Image[] images;
    /**
     * Maps an image slot to the id passed to Device.loadImage; a negative entry means the slot is
     * never loaded.
     */
    public static int[] imageIds;
    // Shared layout result: x, y, width, height
    public static int[] rect;
    public static int plainFontHeight;
    public static int boldFontHeight;
    public Graphics graphics;
    public int width;
    public int height;
    /**
     * Number of saved clips on clipStack; every pushClip must be matched by a popClip, and
     * setTarget sets it back to zero.
     */
    private int clipDepth;
    /**
     * Holds up to ten nested saved clips as x, y, width, height.
     */
    private int[][] clipStack = new int[10][4];

    static {
        rect = new int[4];
    }

    /**
     * Creates the two fonts only once but recomputes both cached heights on every call; a positive
     * count also replaces the images array, which drops any images already loaded.
     */
    public static final void initResources(int imageCount) {
        if (fonts == null) {
            fonts = new Font[2];
            fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        boldFontHeight = fontHeight(1);
        plainFontHeight = fontHeight(0);
        if (imageCount > 0) {
            images = new Image[imageCount];
        }
    }

    /**
     * Loads lazily, so an image is fetched at most once while its slot stays filled.
     */
    public static void ensureImage(int id) {
        if (images[id] == null && imageIds[id] >= 0) {
            images[id] = Device.loadImage(imageIds[id]);
        }
    }

    public Painter(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
    }

    /**
     * Reuses this painter for a new target and discards any clips still saved for the old one.
     */
    public final void setTarget(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
        clipDepth = 0;
    }

    public final void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    public final void pushClip() {
        int[] slot = clipStack[clipDepth++];
        slot[0] = graphics.getClipX();
        slot[1] = graphics.getClipY();
        slot[2] = graphics.getClipWidth();
        slot[3] = graphics.getClipHeight();
    }

    public final void popClip() {
        int[] slot = clipStack[--clipDepth];
        graphics.setClip(slot[0], slot[1], slot[2], slot[3]);
    }

    /**
     * Clamps to the painter's own area rather than to the current clip, and replaces the clip
     * instead of narrowing it; the return value tells whether anything is left to draw into.
     */
    public final boolean intersectClip(int x, int y, int w, int h) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w > width) {
            w = width - x;
        }
        if (y + h > height) {
            h = height - y;
        }
        graphics.setClip(x, y, w, h);
        return w > 0 && h > 0;
    }

    /**
     * Intersects the request with the current clip. Example: the clip starts at x 10 with width
     * 100 and the request starts at 0 with width 50; the overflow of 10 moves x to 10 and cuts w
     * to 40. When the request starts inside the clip, the negative overflow shrinks cw to the room
     * left up to the clip's right edge.
     */
    private void setClampedClip(int x, int y, int w, int h) {
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        int overflow;
        if ((overflow = graphics.getClipX() - x) > 0) {
            x += overflow;
            w -= overflow;
        } else {
            cw += overflow;
        }
        if ((overflow = graphics.getClipY() - y) > 0) {
            y += overflow;
            h -= overflow;
        } else {
            ch += overflow;
        }
        if ((overflow = w - cw) > 0) {
            w -= overflow;
        }
        if ((overflow = h - ch) > 0) {
            h -= overflow;
        }

        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
        } else {
            // An empty intersection still sets a zero clip, so nothing drawn before popClip
            // reaches the screen.
            graphics.setClip(0, 0, 0, 0);
        }
    }

    // The bold font is drawn with a one-pixel outline, hence the extra 2 pixels
    public static final int fontHeight(int f) {
        return fonts[f].getHeight() + (f == 1 ? 2 : 0);
    }

    public static final int charWidth(char ch, int f) {
        // Includes the outline's 2 extra pixels for the bold font; rawCharWidth gives the font's
        // own advance.
        return fonts[f].charWidth(ch) + (f == 1 ? 2 : 0);
    }

    public static final int rawCharWidth(char ch, int f) {
        return fonts[f].charWidth(ch);
    }

    public static final int stringWidth(String s, int f) {
        return fonts[f].stringWidth(s) + (f == 1 ? 2 : 0);
    }

    public static final String[] wrapText(String s, int maxW, int f) {
        return Menu.wrapText(s, fonts[f], maxW);
    }

    public final void drawChar(char ch, int x, int y, int f) {
        graphics.setFont(fonts[f]);
        // Four copies offset by one pixel in each direction form the outline in colour 0, then the
        // glyph is drawn on top at +1,+1, which is where the 2 extra pixels of width and height
        // come from.
        if (f == 1) {
            graphics.setColor(0);
            graphics.drawChar(ch, x + 2, y + 1, 0);
            graphics.drawChar(ch, x + 0, y + 1, 0);
            graphics.drawChar(ch, x + 1, y + 2, 0);
            graphics.drawChar(ch, x + 1, y + 0, 0);

            graphics.setColor(16777215);
            graphics.drawChar(ch, x + 1, y + 1, 0);
        } else {
            graphics.setColor(0);
            graphics.drawChar(ch, x, y, 0);
        }
    }

    private void drawStringAligned(String s, int x, int y, int f, int anchor) {
        // MIDP drawString rejects VCENTER, so bit 2 is removed and the text is shifted up by half
        // its height instead.
        if ((anchor & 2) != 0) {
            anchor &= ~2;
            y -= fontHeight(f) / 2;
        }

        int adjAnchor = normalizeAnchor(anchor);

        // Text that ends up at a negative x or y is skipped completely, not clipped.
        if (x < 0 || y < 0) {
            return;
        }
        graphics.setFont(fonts[f]);

        if (f == 1) {
            graphics.setColor(0);
            graphics.drawString(s, x + 2, y + 1, adjAnchor);
            graphics.drawString(s, x + 0, y + 1, adjAnchor);
            graphics.drawString(s, x + 1, y + 2, adjAnchor);
            graphics.drawString(s, x + 1, y + 0, adjAnchor);

            graphics.setColor(16777215);
            graphics.drawString(s, x + 1, y + 1, adjAnchor);
        } else {
            graphics.setColor(0);
            graphics.drawString(s, x, y, adjAnchor);
        }
    }


    public final void drawString(String s, int x, int y, int f) {
        drawStringAligned(s, x, y, f, 20);
    }

    /**
     * Places the text's measured box inside this painter's area using the align flags, then draws
     * it from that box's top-left corner.
     */
    public final void drawStringInBox(String s, int x, int y, int f, int align) {
        int sw = stringWidth(s, f);
        int sh = fontHeight(f);

        layoutInRect(rect, x, y, sw, sh, 0, align);

        drawStringAligned(s, rect[0], rect[1], f, 20);
    }

    public final void drawStringInRect(String s, int x, int y, int f, int anchor, int align) {
        int sw = stringWidth(s, f);
        int sh = fontHeight(f);

        layoutInRect(rect, x, y, sw, sh, 0, align);

        drawStringAligned(s, rect[0], rect[1], f, anchor);
    }

    // Positions a w*h box inside the painter's area according to the alignment flags
    private void layoutInRect(int[] b, int ox, int oy, int w, int h, int inset, int align) {
        b[2] = w;
        b[3] = h;

        // The align bits match the Graphics anchor constants: 1 centres, 8 aligns right, 2 centres
        // vertically and 32 aligns to the bottom. Example: width 240, w 100, align 1 gives x = ox
        // + 70; with align 8 and inset 4 it gives x = ox + 136.
        int freeW = width - w;
        int x;
        if ((align & 1) != 0) {
            x = ox + freeW / 2;
        } else if ((align & 8) != 0) {
            x = ox + (freeW - inset);
        } else {
            x = ox + inset;
        }

        int freeH = height - h;
        int y;
        if ((align & 2) != 0) {
            y = oy + freeH / 2;
        } else if ((align & 32) != 0) {
            y = oy + (freeH - inset);
        } else {
            y = oy + inset;
        }
        b[0] = x;
        b[1] = y;
    }

    // Scales the box around its centre; 8192 stands for full size
    private static void scaleRect(int[] b, int scale) {
        // Example: width 100 at scale 4096 becomes 50, and x moves right by 25 so the centre stays
        // put.
        int w = b[2] * scale / 8192;
        int h = b[3] * scale / 8192;
        b[0] += (b[2] - w) / 2;
        b[1] += (b[3] - h) / 2;
        b[2] = w;
        b[3] = h;
    }

    public final void drawBackdrop(int imgId, int clearColor) {
        paintBackdrop(imgId, clearColor);
    }

    private void paintBackdrop(int id, int clearColor) {
        pushClip();
        // An image that exactly matches the area is drawn once; any other size is treated as a
        // strip and tiled.
        if (id != BaseScreen.NO_IMAGE_SLOT) {
            Image img = images[id];
            int iw = img.getWidth();
            int ih = img.getHeight();
            if (width == iw && height == ih) {
                graphics.drawImage(img, 0, 0, 0);
            } else {
                drawTiledStrip(id, 36, 43, 49);
            }
        } else {
            resetClip();
            fillClip(clearColor);
        }
        popClip();
    }

    public final void drawImage(int id, int x, int y) {
        Image img = images[id];
        graphics.drawImage(img, x, y, 0);
    }

    public final void drawImageAligned(int id, int x, int y, int anchor, int align) {
        drawImageAnchored(images[id], x, y, 0, anchor, align);
    }

    public final void drawImageFrame(int id, int fw, int fh, int frame, int x, int y) {
        // Frames that lie entirely outside the area are skipped without touching the clip.
        if (x + fw < 0 || y + fh < 0 || x >= width || y >= height) {
            return;
        }
        Image img = images[id];

        pushClip();
        // Frames are stacked in columns. Example: a sheet 64 high with fh 16 holds 4 frames per
        // column, so frame 6 is in column 1, row 2, giving fx = fw and fy = 32.
        int stride = img.getHeight() / fh;
        int fx = (frame / stride) * fw;
        int fy = (frame % stride) * fh;
        setClampedClip(x, y, fw, fh);
        graphics.drawImage(img, x - fx, y - fy, 0);
        popClip();
    }

    /**
     * Unlike drawImageFrame, this replaces the clip through intersectClip and leaves it set
     * afterwards.
     */
    public final void drawSpriteFrame(int id, int fw, int fh, int frame, int x, int y) {
        Image img = images[id];
        if (img == null) {
            fallbackFill(id, frame, x, y, fw, fh);
            return;
        }
        int stride = img.getHeight() / fh;
        int fx = (frame / stride) * fw;
        int fy = (frame % stride) * fh;
        if (intersectClip(x, y, fw, fh)) {
            graphics.drawImage(img, x - fx, y - fy, 0);
        }
    }

    // Fills the screen from a strip: the middle band is centred, the top band repeats upwards, the bottom band downwards
    private void drawTiledStrip(int imgId, int stripH, int midH, int bottomH) {
        // The strip is read as three bands stacked vertically: stripH rows on top, then midH rows,
        // then bottomH rows. Each draw offsets the whole image so that only the chosen band lands
        // inside the clip.
        Image strip = images[imgId];
        int tx;
        int y;
        int cy;
        int sw = strip.getWidth();
        // Example: height 320 with midH 43 puts the middle band at y 138.
        int midY = (height - midH) / 2;
        for (tx = 0; tx < width; tx += sw) {
            graphics.setClip(tx, midY, sw, midH);
            graphics.drawImage(strip, tx, midY - stripH, 0);
            for (y = midY; y > 0; y -= stripH) {
                graphics.setClip(tx, y - stripH, sw, stripH);
                graphics.drawImage(strip, tx, y - stripH, 0);
            }

            for (cy = midY + midH; cy < height; cy += bottomH) {
                graphics.setClip(tx, cy, sw, bottomH);
                graphics.drawImage(strip, tx, cy - (stripH + midH), 0);
            }
        }
    }

    private void drawImageAnchored(Image img, int x, int y, int inset, int anchor, int align) {
        int iw = img.getWidth();
        int ih = img.getHeight();

        layoutInRect(rect, x, y, iw, ih, inset, align);

        int adjAnchor = normalizeAnchor(anchor);

        graphics.drawImage(img, rect[0], rect[1], adjAnchor);
    }

    // Adds LEFT and TOP when no horizontal or vertical anchor is given
    private static int normalizeAnchor(int anchor) {
        // The masks come from the Graphics constants: 0xd covers HCENTER, LEFT and RIGHT, and 0x72
        // covers VCENTER, TOP, BOTTOM and BASELINE.
        if ((anchor & 0xd) == 0) {
            anchor |= 4;
        }
        if ((anchor & 0x72) == 0) {
            anchor |= 16;
        }
        return anchor;
    }

    public final void drawBorderedRect(int x, int y, int w, int h, int fillColor, int borderColor) {

        // The border edges are inset by one pixel, so the four corner pixels are left unpainted.
        fillRectAlpha(x + 1, y + 1, w - 2, h - 2, fillColor);
        graphics.setColor(borderColor);
        graphics.fillRect(x, y + 1, 1, h - 2);
        graphics.fillRect(x + 1, y, w - 2, 1);
        graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
        graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
    }

    // A colour with an alpha byte is approximated by spaced scanlines
    private void fillRectAlpha(int x, int y, int w, int h, int color) {
        // A colour whose top byte is zero is drawn as a solid fill.
        if ((color & ~0xffffff) == 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        } else {
            int alpha;
            int spacing;
            // Example: alpha 128 gives a spacing of 2, so every second row is drawn; alpha 255
            // gives spacing 1, a solid fill. Graphics.setColor ignores the top byte, so the lines
            // use the RGB part.
            if ((alpha = color >>> 24) > 0) {
                spacing = 256 / alpha;
                fillLines(x, y, w, h, spacing, color);
            }
        }
    }

    private void fillLines(int x, int y, int w, int h, int spacing, int color) {

        graphics.setColor(color);
        int end = y + h;
        while (y < end) {
            graphics.fillRect(x, y, w, 1);
            y += spacing;
        }
    }

    public final void fillRect(int[] b, int color) {
        graphics.setColor(color);
        graphics.fillRect(b[0], b[1], b[2], b[3]);
    }

    private void fillClip(int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public final void drawPanel(int x, int y, int w, int h) {
        Menu.drawPanel(graphics, x, y, w, h, 10397814, 12632627, 4);
        GameScreen.drawFrame(graphics, x, y, w, h, 0);
    }

    /**
     * The box is laid out with align 0 (top-left), shrunk around its centre when scale is below
     * 8192, and skipped once either side reaches zero.
     */
    public final void drawScaledFill(int x, int y, int w, int h, int color, int scale) {
        layoutInRect(rect, x, y, w, h, 0, 0);
        if (scale < 8192) {
            scaleRect(rect, scale);
        }
        if (rect[2] <= 0 || rect[3] <= 0) {
            return;
        }

        fillRect(rect, color);
        GameScreen.drawFrame(graphics, rect[0], rect[1], rect[2], rect[3], 0);
    }

    public final void drawSized(Menu menu, int x, int y, int align, int openSpan, int fullSpan) {
        layoutInRect(rect, x, y, menu.width, menu.height, 0, align);
        drawAnimated(menu, rect, openSpan, fullSpan);
    }

    // While opening, only the growing panel is drawn; the content appears once fully open
    private void drawAnimated(Menu menu, int[] b, int openSpan, int fullSpan) {
        // Example: openSpan 3 of fullSpan 6 gives scale 4096, so the panel is drawn at half size.
        // Once openSpan reaches fullSpan the box is not scaled and the menu content is painted.
        boolean expanding;
        if (expanding = openSpan < fullSpan) {
            scaleRect(b, openSpan * 8192 / fullSpan);
        }
        if (b[2] > 1 && b[3] > 1) {
            drawPanel(b[0], b[1], b[2], b[3]);
        }
        if (!expanding) {
            menu.paint(graphics, b[0], rect[1]);
        }
    }

    // Placeholder for a missing image: a colour derived from the image and frame
    private void fallbackFill(int id, int frame, int x, int y, int w, int h) {
        // The seed is id*256+frame, e.g. image 2 frame 3 gives 515.
        FixedMath.setSeed(id * 256 + frame, 4);
        graphics.setColor(FixedMath.nextInt(16777215));
        graphics.fillRect(x, y, w, h);
    }

    public static final int[] distribute(int[] sizes, int[] slack, int total) {
        return distributeCapped(sizes, slack, total, 0);
    }

    /**
     * Returns n+2 offsets: out[0] is the leading gap, out[i+1] is where item i starts, and
     * out[n+1] is the end. A positive slack entry is a weight for sharing the free space, and a
     * negative one is a fixed gap of that size. Example: sizes {10,20}, slack {1,1,1}, total 60
     * gives {0,10,30,60}.
     */
    public static final int[] distributeCapped(int[] sizes, int[] slack, int total, int maxSlack) {
        int i;
        int dist;
        int n = sizes.length;
        int[] out = new int[(n + 2)];
        int remaining = total;
        int allowed = 0;
        for (i = 0; i < n; i++) {
            remaining -= sizes[i];
        }
        for (i = 0; i < n + 1; i++) {
            if (slack[i] > 0) {
                allowed += slack[i];
            }
        }
        // When each weight unit would get more than maxSlack, the excess is taken out, and half of
        // it becomes the leading gap so the group stays centred.
        if (maxSlack > 0 && remaining / allowed > maxSlack) {
            int over = remaining - maxSlack * allowed;
            dist = over / 2;
            remaining -= over;
        } else {
            dist = 0;
        }
        out[0] = dist;
        for (i = 0; i < n; i++) {
        int column ;
            if (slack[i] > 0) {
                // Dividing by the weight still to be handed out, and then removing this entry's
                // weight, hands the rounding remainder to later gaps.
                column = remaining * slack[i] / allowed;
                allowed -= slack[i];
            } else {
                column = -slack[i];
            }
            dist += column;
            remaining -= column;
            out[i + 1] = dist;
            dist += sizes[i];
        }
        // Whatever has not been given to a gap before an item is added after the last item.
        out[(n + 1)] = dist + remaining;
        return out;
    }

    /**
     * Returns the start offset, the item size and the step from one item to the next. Example: 3
     * items of 20 in a span of 100 give {0,20,40}; with maxSpan 10 they give {10,20,30}.
     */
    public static int[] layoutSpacing(int itemCount, int itemSize, int groupSpan, int maxSpan) {
        int[] b = new int[3];
        b[1] = itemSize;
        int slack;
        int span = slack = groupSpan - (itemCount * itemSize);
        if (itemCount > 1) {
            span = slack / (itemCount - 1);
        }
        if (slack < 0 && span > 1) {
            span--;
        }
        if (maxSpan > 0 && span > maxSpan) {
            span = maxSpan;
        }
        b[0] = (groupSpan - ((span * (itemCount - 1)) + (itemSize * itemCount))) / 2;
        b[2] = span + itemSize;
        return b;
    }

    /**
     * When the items from first to last take less than avail, the items before first move left and
     * the items after last move right by half the shortfall. Returns false when that shift is
     * limited to pos[0] so that position 0 does not go negative.
     */
    public static boolean shiftToFit(int[] pos, int[] span, int first, int last, int avail) {
        boolean fit = true;
        int total = pos[last] + span[last - 1] - pos[first];
        if (total < avail) {
            int delta = (avail - total) / 2;
            if (pos[0] - delta < 0) {
                delta = pos[0];
                fit = false;
            }
            for (int i = 0; i < first; i++) {
                pos[i] -= delta;
            }
            for (int i = last + 1; i < pos.length; i++) {
                pos[i] += delta;
            }
        }
        return fit;
    }
}
