package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: draws 16-bit 4444 ARGB
 * pixels through MIDP's Graphics.drawRGB, cut to the Graphics' clip first.
 */
public class DirectGraphics
{
    /**
     * pixel format: one short per pixel, 4 bits each of alpha, red, green and blue
     **/
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * the Graphics drawn on
     **/
    public Graphics graphics;

    public DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * Draws width x height pixels at (x, y), row r starting at pixels[offset + r*scanlength]. Only
     * the part inside the clip is drawn; without transparency every pixel is opaque. Manipulation
     * is not supported and format must be TYPE_USHORT_4444_ARGB.
     **/
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int cx = Math.max(x, graphics.getClipX());
        int cy = Math.max(y, graphics.getClipY());
        int cw = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth()) - cx;
        int ch = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight()) - cy;
        if (cw <= 0 || ch <= 0)
            return;
        offset += (cx - x) + (cy - y) * scanlength;
        int[] argb = new int[cw * ch];
        for (int row = 0; row < ch; row++)
        {
            for (int col = 0; col < cw; col++)
            {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) * 0x11 : 0xFF;
                argb[row * cw + col] = (a << 24) | (((p >> 8) & 0xF) * 0x110000) | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
            }
        }
        graphics.drawRGB(argb, 0, cw, cx, cy, cw, ch, true);
    }
}
