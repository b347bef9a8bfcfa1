package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP Canvas in
 * full-screen mode, with the right soft key's code.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * key code of the right soft key
     **/
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
