// Stand-in for the Nokia UI API's DirectUtils, built on MIDP 2.0 Image and Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
    public static final DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }

    public static final Image createImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }
}
