/*
 * Loads an animated sprite from a "<name>.sprite" descriptor and draws one frame at a time. The
 * descriptor holds a frame count and a cell size, then a source id and flip code for each frame,
 * then the origin and frame dimensions. Frames are cut from a "<name>.png" sheet when it loads;
 * otherwise each comes from its own "<name>_<id>.png". frameOrder maps playback positions to
 * frames and starts in identity order.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    public SpriteFrame[] frames;
    private byte[] frameOrder;
    private short frameIndex = 0;
    private short offsetX = 0;
    private short offsetY = 0;
    private boolean visible = true;
    public short reserved = 0;
    public byte originX = 0;
    public byte originY = 0;
    public byte frameWidth;
    public byte frameHeight;

    public short getFrameWidth()
    {
        return frames[frameOrder[frameIndex]].width;
    }

    public short getFrameHeight()
    {
        return frames[frameOrder[frameIndex]].height;
    }

    public void setFrame(int frame)
    {
        // Values at or beyond the number of frames are ignored and leave the current frame
        // unchanged.
        if (frame < frameOrder.length) {
            frameIndex = (short)(byte)frame;
        }
    }

    public void nextFrame()
    {
        // Wraps back to the start, so three frames play 0, 1, 2, 0.
        frameIndex++;
        if (frameIndex >= frameOrder.length) {
            frameIndex = 0;
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        if (visible) {
            int drawX = offsetX + x;
            int drawY = offsetY + y;
            frames[frameOrder[frameIndex]].draw(g, drawX, drawY);
        }
    }

    /**
     * Indexes frames directly, bypassing frameOrder.
     */
    public void drawFrame(Graphics g, int frame, int x, int y)
    {
        if (visible) {
            int drawX = offsetX + x;
            int drawY = offsetY + y;
            frames[frame].draw(g, drawX, drawY);
        }
    }

    public Sprite(String resource) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(GameCanvas.getResource(resource + ".sprite"));

        byte numFrames = (byte)in.read();
        byte cellW = (byte)in.read();
        byte cellH = (byte)in.read();
        frameWidth = cellW;
        frameHeight = cellH;

        frames = new SpriteFrame[numFrames];

        try {
            SpriteFrame sheet = new SpriteFrame(resource + ".png");
            // Integer division drops partial cells; a 100-pixel-wide sheet with 16-pixel cells
            // gives 6 columns.
            int cols = sheet.width / cellW;
            int rows = sheet.height / cellH;
            SpriteFrame[] tempFrames = new SpriteFrame[cols * rows];
            int idx = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Cells are numbered row by row, so a descriptor id equals row times columns
                    // plus column.
                    tempFrames[idx++] = new SpriteFrame(sheet, c, r, cellW, cellH);
                }
            }
            int id, flip;
            for (int i = 0; i < numFrames; i++) {
                id = in.read();
                flip = in.read();
                if (flip == 0) {
                    frames[i] = tempFrames[id];
                } else {
                    // A flipped frame shares the cell's pixels and only stores a transform.
                    frames[i] = new SpriteFrame(tempFrames[id], flip);
                }
            }
        } catch (Exception e) {
            // No sprite sheet: frames are stored as separate images
            int id, flip;
            for (int i = 0; i < numFrames; i++) {
                id = in.read();
                flip = in.read();
                if (flip == 0) {
                    frames[i] = new SpriteFrame(resource + "_" + id + ".png");
                } else {
                    // Here the id refers to an earlier entry of frames, not to an image file, so
                    // that entry must already be filled.
                    frames[i] = new SpriteFrame(frames[id], flip);
                }
            }
        }

        // These trailing values overwrite the cell size stored earlier.
        originX = (byte)in.read();
        originY = (byte)in.read();
        frameWidth = (byte)in.read();
        frameHeight = (byte)in.read();
        in.close();

        frameOrder = new byte[numFrames];
        for (byte i = 0; i < numFrames; i++) {
            frameOrder[i] = i;
        }
    }
}
