// Replacement for the Nokia UI API's DirectGraphics, which no registry serves: 4444 pixels read from
// and drawn to MicroEmulator's Graphics, with transparency, flips and counter-clockwise rotations.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    // MicroEmulator's Graphics of an image is its DisplayGraphics, whose getImage() is that image; the MIDlet's
    // class loader holds its own copy of that interface, so the method is found by name
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) throws Exception
    {
        Image image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        int[] argb = (int[]) DirectUtils.argbPixels.get(image);
        int imageWidth = image.getWidth();
        if (argb == null) {
            argb = new int[imageWidth * image.getHeight()];
            image.getRGB(argb, 0, imageWidth, 0, 0, imageWidth, image.getHeight());
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[(y + row) * imageWidth + x + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sourceCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int sourceRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int p = pixels[offset + sourceRow * scanlength + sourceCol] & 0xffff;
                int alpha = transparency ? p >> 12 : 15;
                int outX = col;
                int outY = row;
                if (rotation == 90) {
                    outX = row;
                    outY = width - 1 - col;
                } else if (rotation == 180) {
                    outX = width - 1 - col;
                    outY = height - 1 - row;
                } else if (rotation == 270) {
                    outX = height - 1 - row;
                    outY = col;
                }
                argb[outY * outWidth + outX] = alpha * 17 << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        // MicroEmulator's drawRGB neither clips nor blends: an image of the pixels is drawn instead
        graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
