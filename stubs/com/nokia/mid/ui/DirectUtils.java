package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's DirectUtils, which no registry serves: hands out a DirectGraphics
 * that draws through the given MIDP Graphics.
 */
public class DirectUtils
{
    /**
     * @param g the Graphics to draw on
     * @return a DirectGraphics drawing on g
     **/
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
