// Stand-in for the link-driven catalog hook (app property 5): a plain page; Select or Open opens the link, other keys go back.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Tutorial {

    // bit i set when section i is loaded
    private static int sections;

    // tick() result waiting to be returned
    private static int result;

    public static void loadSection(int section) {
        sections |= 1 << section;
    }

    /** shown again: soft keys Open (command 20) and Back (5) */
    public static void reset() {
        result = 0;
        Device.setKeyHint(20, 0);
        Device.setKeyHint(5, 0);
    }

    public static void keyEvent(int key, int type) {
        if (type == 3) {
            result = key == 20 ? 3 : 1;
        } else if (type == 0) {
            result = Device.getKeyCode(key) == 53 ? 3 : 1;
        }
    }

    /** 0 while shown, 1 back to the menu, 3 the link is open and the MIDlet ends */
    public static int tick(int frameTime) {
        int done = result;
        result = 0;
        if (done == 3) {
            GameMidlet.openUrl(Device.getAppProperty(5));
        }
        return done;
    }

    public static void paint(Graphics graphics) {
        int width = Device.getWidth();
        int height = Device.getHeight() - Device.getStatusBarHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(4, 4, width - 8, height - 8);
        graphics.setColor(0);
        graphics.drawRect(4, 4, width - 9, height - 9);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.drawString(Device.getText(171), width >> 1, 8, Graphics.TOP | Graphics.HCENTER);
        int y = 12 + font.getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        for (int i = 0; i < 32; i++) {
            if ((sections & (1 << i)) != 0) {
                graphics.drawString((i + 1) + ".", 10, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;
            }
        }
    }
}
