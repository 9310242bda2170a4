/*
 * Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * Written from this game's callers: a canvas that covers the whole screen, handed on to MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
