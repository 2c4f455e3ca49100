// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a plain MIDP Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Not full-screen here, and lacks Nokia's soft-key constants.
 */
public abstract class FullCanvas extends Canvas {
}
