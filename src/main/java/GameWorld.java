/*
 * Runs the pool game one frame per update(): key states become edge presses, then either the title
 * menu runs or the shot state machine advances, and the frame is drawn into the backdrop's
 * Graphics. playState steps 11 (aim) to 12 (power swing) to 14 (cue moves forward, strike, roll),
 * then back to 11, or to 13 (ball in hand) if the cue ball was potted, or to 15 once every object
 * ball is potted. screenState 10 means the title, and initTitle() is the way back to it. Ball
 * positions and speeds are fixed point in 1/256 px; roll() moves them, and the public fields
 * expose the cue's place, angle, pull-back and colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The pool game: the title menu, then the table, drawn each frame into the backdrop
public class GameWorld {
	public int exitState, screenState, playState, stateTimer;
	/**
	 * menuTarget 99 means nothing is chosen yet; any other value is the chosen row, drawn red,
	 * which acts after a short delay counted by menuTimer.
	 */
	public int menuIndex, menuTarget, menuTimer;
	// angle: where the cue sends the cue ball
	public int cueBallX, cueBallY, angle, lengthOffset, colorIndex;
	public Image titleImage;
	public Player player;

	/**
	 * Eleven balls: the cue ball plus ten object balls racked in rows of 1, 2, 3 and 4.
	 */
	static final int BALLS = 11, RADIUS = 4, POCKET = 7;
	static final String[] MENU = {"Play", "Cue", "Exit"};
	/**
	 * Ball i takes COLORS[i % 8], so balls 8 to 10 reuse the first three entries.
	 */
	static final int[] COLORS = {0x000000, 0xffcc00, 0x0033cc, 0xcc0000, 0x660099, 0xff6600, 0x006600, 0x800000};
	GameCanvas canvas;
	Graphics g;
	int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
	// the cloth; ball 0 is the cue ball; positions and speeds in 1/256 px
	int left = 10, top = 10, right = width - 10, bottom = height - 10;
	// where the cue ball starts, and comes back after it is potted
	int headY = bottom - (bottom - top) / 4;
	int[] pocketX = new int[6], pocketY = new int[6];
	int[] bx = new int[BALLS], by = new int[BALLS], vx = new int[BALLS], vy = new int[BALLS];
	boolean[] onTable = new boolean[BALLS];
	/**
	 * Indexed like canvas.keyStates: held keeps last frame's state, so hit is true only on the
	 * frame a key goes down.
	 */
	boolean[] held = new boolean[15], hit = new boolean[15];
	int power, powerStep;
	long pauseTime;

	public GameWorld(GameCanvas canvas, Backdrop backdrop) {
		this.canvas = canvas;
		g = backdrop.g;
		for (int p = 0; p < 6; p++) {
			pocketX[p] = p % 2 == 0 ? left : right;
			// Even p lies on the left edge and odd p on the right; p / 2 picks top, middle or
			// bottom, so p = 3 is the right middle pocket.
			pocketY[p] = top + (bottom - top) * (p / 2) / 2;
		}
		GameCanvas.frameDelay = 30;
	}

	public void initTitle() {
		screenState = 10;
		playState = 0;
		canvas.menuState = 0;
	}

	public void pause() {
		pauseTime = System.currentTimeMillis();
	}

	public void stopPlayer() {
		// With no sound started yet, player is null and the resulting exception is swallowed too.
		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}

	// Bhaskara's approximation, scaled by 10000
	public int sin(int d) {
		// Folds any angle, negatives included, into 0..359. sin(30) = 40000*30*150 / (40500-4500)
		// = 5000, and sin(90) = 10000.
		d = (d % 360 + 360) % 360;
		if (d >= 180)
			return -sin(d - 180);
		return 40000 * d * (180 - d) / (40500 - d * (180 - d));
	}

	public int cos(int d) {
		return sin(d + 90);
	}

	public void update() {
		// Edges are taken first, so every later step of the frame sees the same hit values.
		boolean[] k = canvas.keyStates;
		for (int i = 0; i < 15; i++) {
			hit[i] = k[i] && !held[i];
			held[i] = k[i];
		}
		// Returns before play(), so the balls stay frozen and the message is drawn over the last
		// frame until a key is pressed after the pause began.
		if (GameCanvas.midlet.wasHidden) {
			// hidden during play: hold until a key is pressed after that
			GameCanvas.midlet.wasHidden = canvas.lastKeyTime < pauseTime;
			message("Paused");
			return;
		}
		if (screenState != 10)
			play(k);
		if (screenState == 10) {
			title();
		} else {
			drawTable();
			if (playState == 15)
				message("Cleared!");
		}
	}

	private void title() {
		if (menuTarget == 99) {
			if (hit[Canvas.UP])
				menuIndex = (menuIndex + 2) % 3;
			if (hit[Canvas.DOWN])
				menuIndex = (menuIndex + 1) % 3;
			if (hit[Canvas.FIRE] || hit[13]) {
				menuTarget = menuIndex;
				menuTimer = 0;
			}
		} else if (++menuTimer > 5) {
			if (menuTarget == 0)
				newGame();
			if (menuTarget == 1)
				colorIndex = (colorIndex + 1) % 6;
			if (menuTarget == 2)
				exitState = 1;
			menuTarget = 99;
		}
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.drawImage(titleImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			g.setColor(i == menuTarget ? 0xff0000 : i == menuIndex ? 0xffff00 : 0xffffff);
			g.drawString(MENU[i], width / 2, height / 2 + i * 20 - 20, Graphics.TOP | Graphics.HCENTER);
		}
		// the chosen cue, tip to the right
		g.setColor(canvas.palette[colorIndex][0]);
		// The butt colour spans 102 px, and the tip colour covers its rightmost 70 px.
		g.fillRect(width / 2 - 51, height - 30, 102, 4);
		g.setColor(canvas.palette[colorIndex][1]);
		g.fillRect(width / 2 - 19, height - 30, 70, 4);
	}

	private void newGame() {
		int n = 1;
		for (int row = 0; row < 4; row++) {
			for (int c = 0; c <= row; c++, n++) {
				// Neighbours sit 9 px apart, just over two radii: row 2, c = 0 gives -2*9*128 =
				// -2304, which is 9 px left of centre. In the y line, << binds after the sums, so
				// the whole pixel row is scaled.
				bx[n] = (width / 2 << 8) + (2 * c - row) * 9 * 128;
				by[n] = top + (bottom - top) / 4 - row * 8 << 8;
			}
		}
		bx[0] = width / 2 << 8;
		by[0] = headY << 8;
		for (int i = 0; i < BALLS; i++) {
			onTable[i] = true;
			vx[i] = vy[i] = 0;
		}
		angle = 270;
		lengthOffset = 0;
		screenState = 0;
		playState = 11;
		canvas.menuState = 1;
	}

	private void play(boolean[] k) {
		stateTimer++;
		// Returns to the title from any playState.
		if (hit[14]) {
			initTitle();
		} else if (playState == 11) {
			if (k[Canvas.LEFT])
				angle = (angle + 359) % 360;
			if (k[Canvas.RIGHT])
				angle = (angle + 1) % 360;
			if (hit[Canvas.FIRE]) {
				playState = 12;
				power = 0;
				powerStep = 1;
			}
		} else if (playState == 12) {
			// the power meter swings; the cue is pulled back by it
			power += powerStep;
			// The meter bounces: 31, 32, then the step flips and it falls back 31, 30 and so on.
			if (power <= 0 || power >= 32)
				powerStep = -powerStep;
			lengthOffset = power;
			if (hit[Canvas.FIRE]) {
				playState = 14;
				stateTimer = 0;
			}
		} else if (playState == 13) {
			// ball in hand
			int nx = bx[0] + ((k[Canvas.RIGHT] ? 256 : 0) - (k[Canvas.LEFT] ? 256 : 0));
			int ny = by[0] + ((k[Canvas.DOWN] ? 256 : 0) - (k[Canvas.UP] ? 256 : 0));
			if (free(nx, ny)) {
				bx[0] = nx;
				by[0] = ny;
			}
			if (hit[Canvas.FIRE])
				playState = 11;
		} else if (playState == 15) {
			if (stateTimer > 60)
				initTitle();
		} else if (stateTimer < 8) {
			// The cue slides forward over 8 frames, e.g. power 16 at stateTimer 4 gives 8.
			lengthOffset = power * (8 - stateTimer) / 8;
		} else if (stateTimer == 8) {
			lengthOffset = 0;
			// angle 270, power 20 gives vx 0 and vy -10000*20/400 = -500, straight up at about 2
			// px per substep.
			vx[0] = cos(angle) * power / 400;
			vy[0] = sin(angle) * power / 400;
			stopPlayer();
			try {
				// If creating or starting the sound fails, the shot still goes ahead silently.
				player = Manager.createPlayer(getClass().getResourceAsStream("/hit.wav"), "audio/x-wav");
				player.start();
			} catch (Exception e) {
			}
		} else if (!roll()) {
			lengthOffset = 0;
			int balls = 0;
			for (int i = 1; i < BALLS; i++)
				if (onTable[i])
					balls++;
			if (balls == 0) {
				playState = 15;
				stateTimer = 0;
			} else if (!onTable[0]) {
				onTable[0] = true;
				bx[0] = width / 2 << 8;
				by[0] = headY << 8;
				while (!free(bx[0], by[0]) && bx[0] < right << 8)
					bx[0] += 256;
				playState = 13;
			} else {
				playState = 11;
			}
		}
	}

	// moves the balls one frame on; false once all have stopped
	boolean roll() {
		// Four substeps per frame keep each move to a quarter of the speed between pocket, cushion
		// and contact checks. Ball i meets only balls j > i, some not yet moved this substep.
		for (int s = 0; s < 4; s++) {
			for (int i = 0; i < BALLS; i++) {
				if (!onTable[i])
					continue;
				bx[i] += vx[i];
				by[i] += vy[i];
				for (int p = 0; p < 6; p++) {
					int dx = (bx[i] >> 8) - pocketX[p], dy = (by[i] >> 8) - pocketY[p];
					// Compared in whole pixels: a centre within 7 px of a pocket centre pots the
					// ball.
					if (dx * dx + dy * dy < POCKET * POCKET)
						onTable[i] = false;
				}
				vx[i] = cushion(bx, i, left, right, vx[i]);
				vy[i] = cushion(by, i, top, bottom, vy[i]);
				for (int j = i + 1; j < BALLS; j++) {
					int dx = bx[j] - bx[i], dy = by[j] - by[i];
					// In 1/256 px the squares overflow int, hence long.
					long d2 = (long) dx * dx + (long) dy * dy;
					long p = (long) (vx[i] - vx[j]) * dx + (long) (vy[i] - vy[j]) * dy;
					// equal masses: the speeds along the line of centres are swapped
					if (onTable[i] && onTable[j] && d2 < (4 * RADIUS * RADIUS << 16) && p > 0) {
						// The impulse is the relative speed projected on the centre line. Head-on,
						// with the cue ball at vy -500 and its target straight above, iy = -500:
						// the cue ball stops and the other leaves at -500.
						int ix = (int) (p * dx / d2), iy = (int) (p * dy / d2);
						vx[i] -= ix;
						vy[i] -= iy;
						vx[j] += ix;
						vy[j] += iy;
					}
				}
			}
		}
		boolean moving = false;
		for (int i = 0; i < BALLS; i++) {
			// Friction takes 1/32 per frame; a speed under 16 units, squared under 256, stops, and
			// potted balls are zeroed as well.
			vx[i] = vx[i] * 31 / 32;
			vy[i] = vy[i] * 31 / 32;
			if (!onTable[i] || vx[i] * vx[i] + vy[i] * vy[i] < 256)
				vx[i] = vy[i] = 0;
			else
				moving = true;
		}
		return moving;
	}

	// a cushion sends the ball back: mirrors its position, returns its speed
	private int cushion(int[] pos, int i, int min, int max, int v) {
		// The shift binds last, so this is (min + RADIUS) * 256, the edge for the ball's centre.
		min = min + RADIUS << 8;
		max = max - RADIUS << 8;
		if (pos[i] < min) {
			// Mirrors the overshoot: with min 3584 and pos 3500 the ball lands at 3668, and the
			// returned speed points away from the cushion.
			pos[i] = 2 * min - pos[i];
			return Math.abs(v);
		}
		if (pos[i] > max) {
			pos[i] = 2 * max - pos[i];
			return -Math.abs(v);
		}
		return v;
	}

	// a place on the cloth for the cue ball, clear of the other balls
	private boolean free(int px, int py) {
		if (px < left + RADIUS << 8 || px > right - RADIUS << 8 || py < top + RADIUS << 8 || py > bottom - RADIUS << 8)
			return false;
		for (int j = 1; j < BALLS; j++) {
			// The difference is shifted, so the test is in whole pixels against object balls still
			// on the table.
			int dx = px - bx[j] >> 8, dy = py - by[j] >> 8;
			if (onTable[j] && dx * dx + dy * dy < 4 * RADIUS * RADIUS)
				return false;
		}
		return true;
	}

	private void drawTable() {
		g.setColor(0x5a2d0c);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0a5a2a);
		g.fillRect(left - 4, top - 4, right - left + 8, bottom - top + 8);
		g.setColor(0x0c7a3a);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(0);
		for (int p = 0; p < 6; p++)
			g.fillArc(pocketX[p] - POCKET, pocketY[p] - POCKET, 2 * POCKET, 2 * POCKET, 0, 360);
		for (int i = 0; i < BALLS; i++) {
			g.setColor(i == 0 ? 0xffffff : COLORS[i % 8]);
			if (onTable[i])
				g.fillArc((bx[i] >> 8) - RADIUS, (by[i] >> 8) - RADIUS, 2 * RADIUS, 2 * RADIUS, 0, 360);
		}
		if (playState == 12) {
			g.setColor(0xff0000);
			g.fillRect(left, bottom + 5, power * (right - left) / 32, 4);
		}
		// The cue ball's place in whole pixels, refreshed every table frame.
		cueBallX = bx[0] >> 8;
		cueBallY = by[0] >> 8;
	}

	private void message(String s) {
		g.setColor(0xffffff);
		g.drawString(s, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
