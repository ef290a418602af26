/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: only what the game
 * uses of it. On the phone this canvas owns the whole screen, soft keys included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // The whole screen, with no command bar, so the soft keys reach keyPressed.
        setFullScreenMode(true);
    }
}
