import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public boolean wasHidden;
	private GameCanvas canvas;

	public void startApp() {
		// the phone calls startApp again on resume: show the same canvas
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	// the phone paused the MIDlet: the canvas is hidden
	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.quitFlag = 1;
	}

	public void quit() {
		// quitFlag is set before notifyDestroyed tells the phone the MIDlet has ended.
		destroyApp(true);
		notifyDestroyed();
	}
}
