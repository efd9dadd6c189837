/*
 * Shows each tutorial hint at most once and records the shown ones in the bit mask shownHints, one
 * bit per hint number. tryShowHint checks hints in a fixed priority order and shows at most one
 * per call: it builds the hint menu into slot 17 of the screen given to setScreen and then saves
 * stats. addHintContent is public, so other menus can also receive a hint's picture and text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class HintManager {
    /**
     * Bit n set means hint n has been shown; the hints here use bits 0 to 12.
     */
    static public int shownHints;
    static private MainMenuScreen screen;

    static public final void setScreen(MainMenuScreen owner) {
        screen = owner;
    }

    static public final boolean tryShowHint(int mode, GameBoard board) {
        // Hints 0 and 1 come first whatever the mode, so the first two successful calls show them
        // before any other.
        if (showOnce(0))
            return true;
        if (showOnce(1))
            return true;
        if (mode == 1) {
            if (showOnce(2))
                return true;
        }
        if (mode == 4) {
            if (showOnce(3))
                return true;
        }
        if (mode == 2) {
            if (showOnce(4))
                return true;
        }
        if (mode == 3) {
            if (showOnce(5))
                return true;
        }
        if (board != null) {
            // Hints 8 to 12 belong to five tile kinds starting at GameBoard.BOMB and show when the
            // board holds that tile.
            for (int index = 0; index < 5; index++) {
                if (board.findTile(0, GameBoard.BOMB + index) >= 0) {
                    if (showOnce(8 + index))
                        return true;
                }
            }
            if (board.hurryShown) {
                if (showOnce(6))
                    return true;
            }
            if (board.marksShown) {
                if (showOnce(7))
                    return true;
            }
        }
        return false;
    }

    static private void showHint(int hint) {
        Menu menu = new Menu();
        screen.menus[17] = menu;
        menu.setLayout(1, 2, 0);
        menu.setOption(1, 0);
        // MainMenuScreen.hints stores pairs: the title at 2·hint and the body at 2·hint+1.
        menu.addHeader(MainMenuScreen.hints[hint * 2], null, 1);
        addHintContent(menu, 0, hint);
        MainMenuScreen.layoutMenu(menu);
    }

    static public final void addHintContent(Menu menu, int slot, int hintIndex) {
        // Hints 8 and up default to image index hint+12 (8 gives 20, 12 gives 24) with a 14 by 14
        // limit; the switch sets image and limit for hints 0 to 7.
        int imageIndex = hintIndex - 8 + 20;
        int maxWidth = 14;
        int maxHeight = 14;
        switch (hintIndex) {
            case 7:
                imageIndex = 19;
                maxWidth = 13;
                maxHeight = 14;
                break;
            case 6:
                imageIndex = 17;
                maxWidth = 14;
                maxHeight = 14;
                break;
            case 5:
                imageIndex = 8;
                maxWidth = 15;
                maxHeight = 15;
                break;
            case 4:
                imageIndex = 7;
                maxWidth = 15;
                maxHeight = 15;
                break;
            case 3:
                imageIndex = 26;
                maxWidth = 12;
                maxHeight = 16;
                break;
            case 0:
            case 1:
            case 2:
                imageIndex = 6;
                maxWidth = 15;
                maxHeight = 15;
                break;
        }
        Image[] images = null;
        if (imageIndex >= 0 && Painter.images[imageIndex] != null) {
            Image image;
            // oversized images are cropped into a bordered frame
            if ((maxWidth > 0 && Painter.images[imageIndex].getWidth() > maxWidth)
                    || (maxHeight > 0 && Painter.images[imageIndex].getHeight() > maxHeight)) {
                // The frame is 4 pixels larger than the limit: white fill, a 1-pixel black border,
                // and the image clipped to the inner area at offset 2, so only its top-left part
                // shows.
                image = Image.createImage(maxWidth + 4, maxHeight + 4);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, maxWidth + 4, maxHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(0, 0, maxWidth + 4 - 1, maxHeight + 4 - 1);
                graphics.setClip(2, 2, maxWidth, maxHeight);
                graphics.drawImage(Painter.images[imageIndex], 2, 2, 0);
            } else
                image = Painter.images[imageIndex];
            images = new Image[]{image};
        }
        String body;
        // Without body text no row is added, image included.
        if ((body = MainMenuScreen.hints[hintIndex * 2 + 1]) == null)
            return;
        menu.addRow(slot, 1, body, images, 0);
    }

    static private boolean showOnce(int hint) {
        // The bit is set before the hint shows and stats are saved, so the hint does not repeat
        // while the mask is kept.
        if ((shownHints & 1 << hint) == 0) {
            shownHints |= 1 << hint;
            showHint(hint);
            screen.saveStats();
            return true;
        }
        return false;
    }
}
