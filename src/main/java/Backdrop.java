import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The off-screen picture under the cue: GameWorld draws each frame into it
public class Backdrop {
	/**
	 * Sized from GameCanvas's screen sizes when built; a zero size makes createImage throw.
	 */
	Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
	Graphics g = image.getGraphics();

	public Backdrop(GameCanvas canvas) {
	}

	public void draw(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
