/*
 * Runs a full-screen game loop on its own thread and draws, in turn, a loading bar, a splash image
 * and then the game. The constructor sizes the screen, loads the loading images and starts the
 * thread. Before play starts, `paint` moves `phase` from 0 to 1. `run` then builds the Backdrop
 * and GameWorld while advancing `progress`, and sets `phase` to 2. Splash paints then count up
 * until the title is loaded and `started` is set. After that, `run` calls `world.update` each
 * frame, and key events are written into the public `keyStates` array.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas
        implements Runnable {
	/**
	 * Minimum milliseconds per frame; the loop yields until this much time has passed since the
	 * frame began.
	 */
	public static long frameDelay = 1;

    private short spare = 0;
    /**
     * Loading stage: 0 before the first paint, 1 while `run` builds objects, 2 while the splash is
     * shown.
     */
    private static int phase = 0;
    /**
     * During loading this counts up to 213, which is a full bar; during the splash it counts
     * paints. It is reset to 0 at each handoff.
     */
    public static int progress = 0;
    /**
     * Any nonzero value ends the `run` loop; a value of 1 also makes `paint` return at once.
     */
    public static int quitFlag = 0;
    public static Thread gameThread;
    public static GameMidlet midlet;
    public GameWorld world;
    private Backdrop backdrop;
    private Image splashImage;
    private Image barImage;
    private Image loadingIcon;
    /**
     * Indices below 14 hold game-action results; soft key -6 writes index 13 and soft key -7
     * writes index 14.
     */
    public boolean[] keyStates;
    public boolean started;
    /**
     * Once play has started, `paint` turns 1 into 2; state 2 enables the cue, digit keys and the
     * `wasHidden` flag.
     */
    public int menuState;
    public boolean keyDown;
    public int tick;
    
    public boolean keyReleasePending = false;
    public int pendingKey = 0;
    public long lastKeyTime = 0;
    public final long keyDebounceMs = 35;

	public static int screenWidth;
	public static int screenHeight;
	public static boolean paused = false;


	public GameCanvas() {
	}

    public GameCanvas(GameMidlet midlet) {
		super.setFullScreenMode(true);
		// round the screen size down to a multiple of 8
		screenWidth = super.getWidth() & ~7;
		screenHeight = super.getHeight() & ~7;
		GameCanvas.midlet = midlet;
        gameThread = new Thread(this);
        keyStates = new boolean[15];
        this.tick = 0;
        // If an image fails to load its field stays null, and `drawLoading` swallows the resulting
        // draw failure.
        try {
            this.barImage = Image.createImage("/l1.png");
            this.loadingIcon = Image.createImage("/l2.png");
            this.splashImage = Image.createImage("/ig.png");
        } catch (Exception e) {
        }
        gameThread.start();
    }

    public void run() {
        while (quitFlag == 0) {
            long frameStart = System.currentTimeMillis();
            if (started) {
                world.update();
                if (world.exitState == 1) {
                    midlet.quit();
                    return;
                }
            } else if (phase == 1) {
                // Build the game objects while the loading screen is shown
                progress++;
                repaintNow();
                this.backdrop = new Backdrop(this);
                progress++;
                repaintNow();
                this.world = new GameWorld(this, this.backdrop);
                progress = 213;
                repaintNow();

                try {
                    barImage = null;
                    loadingIcon = null;
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
                progress = 0;
                phase = 2;
            }
            repaintNow();

            while (System.currentTimeMillis() - frameStart < frameDelay) {
                Thread.yield();
            }

        }

    }
    
    /**
     * `serviceRepaints` blocks until the queued paint finishes, so each loading step is drawn in
     * order.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void hideNotify() {
        if (this.menuState == 2)
            midlet.wasHidden = true;
        // Pauses the world, marks the canvas paused, and stops and drops any media player; any
        // exception is swallowed.
        if (world != null)
            world.pause();
		paused = true;

		try {
			if (world.player != null) {
				world.stopPlayer();
				world.player = null;
			}
		} catch (Exception e) {
		}
    	}

    public void showNotify() {
		// Only drops the player reference; nothing is restarted here.
		if (world != null && world.player != null) {
			world.player = null;
		}
		paused = false;
    }



    /**
     * Cleared while a paint runs and set again at its end; a paint that finds it clear returns
     * without drawing.
     */
    public boolean painting = true;
	public int frameCounter, lastKey;

    public synchronized void paint(Graphics g) {
        if (quitFlag == 1) {
            return ;
        }


        if (!painting) return;
        painting = false;

        try {

			if (started) {
				g.setClip(0, 0, screenWidth, screenHeight);
				backdrop.draw(g, 0, 0);
				// The cue shows during play states 11 to 13, and in state 14 only while
				// `stateTimer` is below 25. It is drawn only when `menuState` is 2.
				if (world.playState == 11 || world.playState == 12 || world.playState == 13 || (world.playState == 14 && (world.stateTimer < 25))) {

					if (menuState == 2) {
						drawCue(g);
					}

				}
					// The first started frame with `menuState` 1 switches it to 2, so the cue can
					// appear from the next frame.
					if (menuState == 1) {
						menuState = 2;
					}
			} else {
				switch (phase) {
				case 0:
					// The first paint only flips the stage; `run` sees phase 1 on its next pass
					// and starts loading.
					phase = 1;
					break;

				case 2:
					drawSplash(g);
					break;

				case 1:
					drawLoading(g);
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setColor(255, 0, 0);
    	if (++frameCounter > 128) {
			frameCounter = 0;
		}
		painting = true;
		
		// A deferred release is retried at the end of every paint. `keyReleased` checks the time
		// again, so within 35 ms of the press it stays pending.
		if (keyReleasePending) {
			keyReleased(pendingKey);
			
		}
    }

	private void drawLoading(Graphics g) {
		try {
			g.setColor(0x1D2278);
			g.fillRect(0, 0, super.getWidth(), super.getHeight());
			g.drawImage(barImage, (screenWidth / 2), (screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
			
			// Example: at progress 2, percent is 200/213 = 0 and `loaded` is barHeight*2/213; at
			// 213, percent is 100 and `loaded` equals barHeight.
			int percent = (100 * progress) / 213;
			int barHeight = barImage.getHeight();
			int loaded = (barHeight * progress) / 213;
			// cover the part of the bar that is not loaded yet
			g.setColor(0x1D2278);
			// The cover starts at the bar's top edge and is barHeight-loaded rows tall, so the bar
			// is revealed from the bottom upward.
			g.fillRect(0, (screenHeight - barHeight) / 2, screenWidth, barHeight - loaded);
			
			g.drawImage(loadingIcon, (screenWidth / 2) - 11, (screenHeight / 2) + 7, Graphics.VCENTER | Graphics.HCENTER);
			
			g.setColor(0xff0000);
			g.drawString("" + percent + "%", screenWidth / 2, screenHeight - 28, Graphics.TOP | Graphics.HCENTER);
		
		} catch (Exception e) {
		}
	}

	
    private void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, super.getWidth(), super.getHeight());
		g.drawImage(splashImage, super.getWidth() / 2, super.getHeight() / 2, 
		Graphics.VCENTER | Graphics.HCENTER);

		try {
			// This is a post-increment test; `progress` starts at 0 after loading, so the title
			// loads on the 52nd splash paint, when the value read is 51.
			if (progress++ > 50) {
				barImage = null;
                loadingIcon = null;
                splashImage = null;
				System.gc();
                Thread.sleep(10L); 
                world.titleImage = Image.createImage("/title.png");
                world.initTitle();
                world.menuIndex = 0;
                world.menuTarget = 99;
                world.menuTimer = 0;
                progress = 0;
                started = true;
            }
        }catch(Exception e)
        {}
    }

    /**
     * Mirrors the latest press or release in `keyDown`. Game actions of 14 or more are ignored,
     * and exceptions from `getGameAction` are swallowed.
     */
    private void setKeyState(int k, boolean flag) {
        this.keyDown = flag;
        if (k == -6) {
            keyStates[13] = flag;
        } else if (k == -7) {
            keyStates[14] = flag;
        } else {
            try {
                k = getGameAction(k);
                if (k < 14) {
                    keyStates[k] = flag;
                }
            } catch (Exception exception) {
			
			}
        }
    }

    public void keyPressed(int k) {
		lastKeyTime = System.currentTimeMillis();
        lastKey = k;

		// Key code -10 is ignored entirely.
		if (k == -10) {
			return;
		}


		int key;


		// `&&` binds tighter than `||`, so this returns when there is no world, or when
		// `screenState` is 10 and the key is -7.
		if(world == null || world.screenState== 10 && k==-7) return;
		key = getGameAction(k);
        try
        {
            // Key -11 stops playback if running and drops the player.
            if(k == -11 && world.player != null)
            {
                if(world.player.getState() == Player.STARTED)
                    world.player.stop();
                world.player = null;
            }
        }
        catch(Exception exception) { }

		if (k >= KEY_NUM0 && k <= KEY_NUM9 && menuState != 2) { // digit keys only count in menu state 2
			return;
		}
        
		if (started) {
			setKeyState(k, true);
        } else {
			// In stage 3, FIRE or soft key -7 resets the menu fields and starts play.
			switch (phase) {
			case 3:
				if (k == -7 || key == FIRE) {

                    try {
					   splashImage = null;
						System.gc();
						world.menuIndex = 0;
						world.menuTarget = 99;
						world.menuTimer = 0;
						progress = 0;
						splashImage = null;
					} catch (Exception e) { }
					
					started = true;
				}
				break;
			}
		}
	}

    public void keyReleased(int k) {
		// a release right after the press is deferred to the next paint
		if ((System.currentTimeMillis() - lastKeyTime) < keyDebounceMs) {
			pendingKey = k;
			keyReleasePending = true;
			return;
		}
        // Clearing the flag makes a deferred release fire only once.
        keyReleasePending = false;
        setKeyState(k, false);
    }

    
    // Draws two quads along the world's angle, outlined in black; sin/cos values are scaled by 10000
    private void drawCue(Graphics g)
    {
        // The cue is drawn opposite the aim at angle - 180*flipX, which stays within 0..359. For
        // example, angle 90 uses 270 and angle 200 uses 20.
        int flipX = 1;
        if(world.angle < 180)
            flipX = -1;        
        // In play state 14, after timer 8, the offset grows by stateTimer/2 on every draw and
        // accumulates across frames, pushing the cue back from the ball.
        if(world.playState == 14 && world.stateTimer > 8)
            world.lengthOffset += world.stateTimer >> 1;
		    
			// The long quad runs from 10 to 112 pixels from the ball and is 4 pixels wide along
			// the +90 perpendicular, with y lowered by 2. At angle 0, where cos is 10000, x0 is
			// cueBallX+10+offset.
			int x0 = world.cueBallX + ((10 + world.lengthOffset) * world.cos(world.angle - (180 * flipX)) / 10000);
			
			int x1 = x0 + (((4) * world.cos((world.angle - (180 * flipX) + 90))) / 10000);
			
			int x2 = world.cueBallX + ((112 + world.lengthOffset) * world.cos(world.angle - (180 * flipX)) / 10000);
			
			int x3 = x2 + (((4) * world.cos((world.angle - (180 * flipX) + 90))) / 10000);
			
			int y0 = world.cueBallY + ((10 + world.lengthOffset) * world.sin(world.angle - (180 * flipX)) / 10000) + 2;
			
			int y1 = y0 + (((4) * world.sin((world.angle - (180 * flipX) + 90))) / 10000);
			
			int y2 = world.cueBallY + ((112 + world.lengthOffset) * world.sin(world.angle + (-180 * flipX)) / 10000) + 2;
			
			int y3 = y2 + (((4) * world.sin((world.angle - (180 * flipX) + 90))) / 10000);
				
			// The first point is repeated so the five-point polygon closes.
			int[] triangleX0 = new int[]{x0, x1, x3, x2, x0};
			int[] triangleY0 = new int[]{y0, y1, y3, y2, y0};
			

			// A shorter quad, from 10 to 80 pixels, is filled over the long one in the second
			// colour.
			int x4 = world.cueBallX + ((10 + world.lengthOffset) * world.cos(world.angle - (180 * flipX)) / 10000);
			
			int x5 = x4 + (((4) * world.cos((world.angle - (180 * flipX) + 90))) / 10000);
			
			int x6 = world.cueBallX + ((80 + world.lengthOffset) * world.cos(world.angle - (180 * flipX)) / 10000);
			
			int x7 = x6 + (((4) * world.cos((world.angle - (180 * flipX) + 90))) / 10000);
			
			int y4 = world.cueBallY + ((10 + world.lengthOffset) * world.sin(world.angle - (180 * flipX)) / 10000) + 2;
			
			int y5 = y4 + (((4) * world.sin((world.angle - (180 * flipX) + 90))) / 10000);
			
			int y6 = world.cueBallY + ((80 + world.lengthOffset) * world.sin(world.angle + (-180 * flipX)) / 10000) + 2;
			
			int y7 = y6 + (((4) * world.sin((world.angle - (180 * flipX) + 90))) / 10000);
			
			int[] triangleX1 = new int[]{x4, x5, x7, x6, x4};
			int[] triangleY1 = new int[]{y4, y5, y7, y6, y4};
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			
			// Colours come from the palette row chosen by `colorIndex`; only the long quad gets
			// the black outline, drawn after both fills.
			dg.fillPolygon(triangleX0, 0, triangleY0, 0, 5, palette[world.colorIndex][0]);
			dg.fillPolygon(triangleX1, 0, triangleY1, 0, 5, palette[world.colorIndex][1]);			
			dg.drawPolygon(triangleX0, 0, triangleY0, 0, 5, 0xff000000);
    }
	/**
	 * Each row is an opaque ARGB pair: the long-quad colour, then the short-quad colour.
	 * `colorIndex` must be 0 to 5.
	 */
	final int[][] palette = {
			{0xff660000, 0xffba6f0a},
			{0xff1f5a3c, 0xffa7daac},
			{0xff45afe2, 0xff1f6d8b},
			{0xffb1af00, 0xffaa3a11},
			{0xffddaaee, 0xfff76476},
			{0xfffaddb6, 0xffe3732f}};

}
