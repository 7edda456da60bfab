/*
 * Holds an image as a 16-bit ARGB 4444 pixel array, built from a PNG resource, cut as a cell from
 * another frame, or made as a transformed view that shares another frame's pixels. Drawing blits
 * the array through Nokia DirectGraphics, shifted by GameScreen's global draw offset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame
{

    public short[] pixels;
    public short width;
    public short height;
    private int transform = 0;

    public SpriteFrame(SpriteFrame src, int cellX, int cellY, int cellW, int cellH)
    {
        width = (short)cellW;
        height = (short)cellH;
        short srcX = (short)(cellX * cellW);
        short srcY = (short)(cellY * cellH);
        pixels = new short[cellW * cellH];
        for (int i = 0; i < cellH; i++) {
            // Copies one row per pass; cell (2,1) with 16-pixel cells starts at source column 32
            // and row 16.
            System.arraycopy(src.pixels, (i + srcY) * src.width + srcX, pixels, i * cellW, cellW);
        }
    }

    public SpriteFrame(SpriteFrame src, int flip)
    {
        // Shares the source array instead of copying it, so both frames show the same pixels.
        pixels = src.pixels;
        width = src.width;
        height = src.height;
        int transformFlags = 0;
        // Flip bits 1 and 2 set the DirectGraphics horizontal and vertical flip flags; bits 4, 8
        // and 16 add rotations of 90, 180 and 270 degrees.
        if ((flip & 1) != 0) {
            transformFlags |= 8192;
        }
        if ((flip & 2) != 0) {
            transformFlags |= 16384;
        }
        if ((flip & 4) != 0) {
            transformFlags |= 90;
        }
        if ((flip & 8) != 0) {
            transformFlags |= 180;
        }
        if ((flip & 16) != 0) {
            transformFlags |= 270;
        }
        transform = transformFlags;
    }

    public SpriteFrame(String resource) throws Exception
    {
        byte[] data = GameCanvas.getResource(resource);
        Image img = DirectUtils.createImage(data, 0, data.length);
        width = (short)img.getWidth();
        height = (short)img.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
        pixels = new short[width * height];
        // Reads the whole image into pixels as 4444 ARGB, one short per pixel in row-major order.
        dg.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
    }

    public void draw(Graphics g, int x, int y)
    {
        int drawX = x + GameScreen.drawOffsetX;
        int drawY = y + GameScreen.drawOffsetY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The true argument makes the alpha bits count as transparency.
        dg.drawPixels(pixels, true, 0, width, drawX, drawY, width, height, transform, 4444);
    }
}
