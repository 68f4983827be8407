// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// image factory the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /**
     * A mutable image of the given size filled with the colour. MIDP's mutable images are opaque,
     * so the alpha byte is dropped.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // Nokia's image keeps the alpha; this one cannot.
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
