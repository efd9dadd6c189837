/*
 * Relays lcdui canvas callbacks to the GameMidlet singleton. Paint creates a screen-sized
 * off-screen image, lets the game draw into it while GameSystem.active, then copies it to the
 * screen. Key presses, releases and repeats become keyEvent kinds 0, 1 and 2, and commands become
 * kind 3. Visibility changes become handleEvent 0 (hidden) and 1 (shown).
 */
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// The screen: the game paints into a persistent off-screen image (loading screens repaint only what changed)
public final class DeviceCanvas extends Canvas implements CommandListener {
	private Image buffer;

	public DeviceCanvas() {
		setCommandListener(this);
	}

	protected void paint(Graphics graphics) {
		if(buffer == null) {
			// Created once, on the first paint, so its pixels carry over between frames.
			buffer = Image.createImage(Device.getWidth(), Device.getHeight());
		}

		// While inactive, the last frame drawn is shown again unchanged.
		if(GameSystem.active) {
			GameMidlet.getInstance().paint(buffer.getGraphics());
		}

		graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		GameMidlet.getInstance().keyEvent(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		GameMidlet.getInstance().keyEvent(keyCode, 1);
	}

	protected void keyRepeated(int keyCode) {
		GameMidlet.getInstance().keyEvent(keyCode, 2);
	}

	protected void hideNotify() {
		// When the canvas is hidden by a TextBox, the game gets no hide event.
		if(!(Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof TextBox)) {
			GameMidlet.getInstance().handleEvent(0);
		}
	}

	protected void showNotify() {
		GameMidlet.getInstance().handleEvent(1);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Device.commands maps ids to commands, so the id is found by scanning the entries. A
		// command with no entry sends no event.
		for(Enumeration ids = Device.commands.keys(); ids.hasMoreElements(); ) {
			Integer id = (Integer)ids.nextElement();
			if(Device.commands.get(id) == command) {
				GameMidlet.getInstance().keyEvent(id.intValue(), 3);
				return;
			}
		}

	}
}
