// Replacement for the Nokia UI API's DirectUtils, which no registry serves, working on MicroEmulator's images.
package com.nokia.mid.ui;

import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    // MicroEmulator's mutable images have no alpha: the decoded ARGB pixels of each image made here
    static final WeakHashMap argbPixels = new WeakHashMap();

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength)
    {
        Image decoded = Image.createImage(imageData, imageOffset, imageLength);
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        int[] argb = new int[width * height];
        decoded.getRGB(argb, 0, width, 0, 0, width, height);
        Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        argbPixels.put(image, argb);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
