// Stand-in for the platform's advertising interstitial hook: it never shows anything and is done at once.
import javax.microedition.lcdui.Graphics;

public class IntroScreen {

    public IntroScreen() {
    }

    /** placement 2 start, 3 before a game, 4, 6 pause, 7 resume: true if it shows now */
    public boolean setPhase(int phase) {
        return false;
    }

    /** 0 while showing, non-zero when done */
    public int updateFrame(int frameTime) {
        return 1;
    }

    public void keyEvent(int key, int type) {
    }

    public void paint(Graphics graphics) {
    }
}
