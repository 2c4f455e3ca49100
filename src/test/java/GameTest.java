/*
 * Starts the MIDlet once in MicroEmulator inside this JVM, keeps its canvas in a static field, and
 * drives it by calling the canvas's key handlers with short sleeps between. waitFor polls game
 * fields for up to 300 × 50 ms and then asserts. Name order makes
 * titleMenuMovesChoosesCueAndExits, which ends the MIDlet, run last. rollShot builds a separate
 * GameWorld over its own Backdrop, so physics checks do not disturb the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Runs GameMidlet in MicroEmulator inside this JVM and plays it through the canvas's keys; Exit goes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static GameCanvas canvas;

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		// After a timeout the final check fails the test.
		assertTrue(condition.getAsBoolean());
	}

	static GameCanvas start() throws Exception {
		// Later calls reuse the running MIDlet and its canvas.
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
			waitFor(() -> GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() != null);
			canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
			waitFor(() -> canvas.started && canvas.world.titleImage != null && canvas.world.screenState == 10);
		}
		return canvas;
	}

	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// The pauses let the game loop see the key down and then up; hit needs a rising edge.
		Thread.sleep(100);
		canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static void pressAction(int gameAction) throws Exception {
		press(canvas.getKeyCode(gameAction));
	}

	static GameWorld play() throws Exception {
		GameWorld world = start().world;
		// menuIndex starts at 0, so FIRE chooses Play.
		pressAction(Canvas.FIRE);
		waitFor(() -> world.playState == 11 && canvas.menuState == 2);
		return world;
	}

	static void strike(GameWorld world) throws Exception {
		// The first FIRE starts the power swing; after 300 ms the meter has pulled the cue back;
		// the second FIRE strikes.
		pressAction(Canvas.FIRE);
		Thread.sleep(300);
		assertTrue(world.playState == 12 && world.lengthOffset > 0);
		pressAction(Canvas.FIRE);
	}

	@Test
	public void pauseHoldsTheBallsUntilAKeyAfterShowing() throws Exception {
		GameWorld world = play();
		strike(world);
		// stateTimer past 12 means the strike at 8 is done and the balls are rolling.
		waitFor(() -> world.playState == 14 && world.stateTimer > 12);
		canvas.hideNotify();
		assertTrue(GameCanvas.midlet.wasHidden);
		Thread.sleep(100);
		int y = world.by[0];
		canvas.showNotify();
		Thread.sleep(300);
		// Showing again without a key keeps the balls frozen.
		assertEquals(y, world.by[0]);
		// A key pressed after the hide releases the pause.
		pressAction(Canvas.DOWN);
		waitFor(() -> world.by[0] != y);
		press(-7);
		waitFor(() -> world.screenState == 10 && canvas.menuState == 0);
	}

	// a world of its own, rolled for some frames of a shot after the strike, with only the given balls: index, x, y, speed x, speed y
	static GameWorld rollShot(int frames, int... balls) throws Exception {
		GameWorld world = new GameWorld(start(), new Backdrop(canvas));
		world.titleImage = canvas.world.titleImage;
		// playState 14 with stateTimer 9 skips the cue animation and strike, so roll() runs from
		// the first update. Balls not listed stay off the table, and the loop stops once playState
		// leaves 14.
		world.playState = 14;
		world.stateTimer = 9;
		for (int n = 0; n < balls.length; n += 5) {
			int i = balls[n];
			world.onTable[i] = true;
			world.bx[i] = balls[n + 1] << 8;
			world.by[i] = balls[n + 2] << 8;
			world.vx[i] = balls[n + 3];
			world.vy[i] = balls[n + 4];
		}
		for (int i = 0; i < frames && world.playState == 14; i++)
			world.update();
		return world;
	}

	@Test
	public void rulesOfTheTable() throws Exception {
		// Ball 1 at (30,30) heads up and left into the corner pocket at (10,10); the cue ball sits
		// still.
		GameWorld world = rollShot(400, 0, 88, 150, 0, 0, 1, 30, 30, -300, -300);
		assertFalse("rolled into the corner pocket", world.onTable[1]);
		assertEquals("the last object ball ends the game", 15, world.playState);
		// After 60 frames of playState 15 the world goes back to the title.
		for (int i = 0; i < 62; i++)
			world.update();
		assertEquals(10, world.screenState);

		// At 600 units, about 9 px per frame, ball 1 reaches the left cushion within the 12
		// frames.
		world = rollShot(12, 1, 88, 60, -600, 0);
		assertTrue("the cushion sends it back", world.onTable[1] && world.vx[1] > 0);

		// Cue ball heading straight up at -500 onto a ball 30 px above it: the full speed passes
		// across.
		world = rollShot(6, 0, 88, 150, 0, -500, 1, 88, 120, 0, 0);
		assertEquals("a head-on hit stops the cue ball", 0, world.vy[0]);
		assertTrue("and sends the other on", world.vy[1] < -300);

		// Ball 1 remains, so potting the cue ball gives ball in hand instead of a cleared table.
		world = rollShot(400, 0, 30, 30, -300, -300, 1, 88, 60, 0, 0);
		assertEquals("a potted cue ball gives ball in hand", 13, world.playState);
		assertTrue(world.onTable[0]);
	}

	@Test
	public void shotTurnsAimsPowersAndStrikes() throws Exception {
		GameWorld world = play();
		pressAction(Canvas.RIGHT);
		assertTrue(world.angle > 270);
		int y = world.cueBallY;
		strike(world);
		// The cue ball, struck about straight up, moves toward smaller y.
		waitFor(() -> world.cueBallY < y);
		waitFor(() -> world.playState == 11 || world.playState == 13);
		assertEquals(0, world.lengthOffset);
		press(-7);
		waitFor(() -> world.screenState == 10);
	}

	@Test
	public void startGoesFromLoadingThroughSplashToTitle() throws Exception {
		start();
		assertTrue(canvas.started && canvas.world.titleImage != null);
		assertEquals(10, canvas.world.screenState);
		// A canvas built with no MIDlet must take a key press and hideNotify without throwing.
		GameCanvas loading = new GameCanvas();
		loading.keyPressed(-7);
		loading.hideNotify();
	}

	@Test
	public void titleMenuMovesChoosesCueAndExits() throws Exception {
		GameWorld world = start().world;
		pressAction(Canvas.DOWN);
		assertEquals(1, world.menuIndex);
		int cue = world.colorIndex;
		pressAction(Canvas.FIRE);
		// The cue choice acts only after the menu delay, and menuTarget returns to 99.
		waitFor(() -> world.colorIndex == (cue + 1) % 6 && world.menuTarget == 99);
		pressAction(Canvas.UP);
		// Up from 1 gives 0, then wraps to 2.
		pressAction(Canvas.UP);
		assertEquals("wraps to Exit", 2, world.menuIndex);
		press(-6);
		waitFor(() -> !GameCanvas.gameThread.isAlive());
		// Ending through Exit must stop the game thread and remove the MIDlet's context.
		assertTrue(org.microemu.MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
	}
}
