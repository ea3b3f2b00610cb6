/*
 * Loads an image sheet and a frame table, then draws single frames by clipping to a frame's
 * rectangle and drawing the whole sheet shifted so only that region shows. The clip is reset to
 * the fixed clipWidth by clipHeight after each draw.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite
{
    Image image;
    public short width;
    public short height;
    int clipWidth;
    int clipHeight;
    short frameCount;
    /**
     * Per-frame values indexed by frame number: screen offset, position on the sheet, and size.
     */
    short cropX[];
    short cropY[];
    short pivotX[];
    short pivotY[];
    short frameWidths[];
    short frameHeights[];

    public int frameHeight(int frame)
    {
        return frameHeights[frame];
    }

    public int frameWidth(int frame)
    {
        return frameWidths[frame];
    }

    /**
     * clipWidth and clipHeight give the clip size restored after every draw.
     */
    Sprite(String imagePath, String framePath, int clipWidth, int clipHeight)
    {
        this.clipHeight = clipHeight;
        this.clipWidth = clipWidth;
        image = FontCanvas.loadImage(imagePath);
        try
        {
            // frame table: little-endian shorts, a header followed by six values per frame
            InputStream in = getClass().getResourceAsStream(framePath);
            // Each value is a low byte plus a high byte ×256, so bytes 0x10 0x01 give 272.
            frameCount = (short)(in.read() + in.read() * 256);
            width = (short)(in.read() + in.read() * 256);
            height = (short)(in.read() + in.read() * 256);
            cropX = new short[frameCount];
            cropY = new short[frameCount];
            pivotX = new short[frameCount];
            pivotY = new short[frameCount];
            frameWidths = new short[frameCount];
            frameHeights = new short[frameCount];
            for(int k = 0; k < frameCount; k++)
            {
                cropX[k] = (short)(in.read() + in.read() * 256);
                cropY[k] = (short)(in.read() + in.read() * 256);
                pivotX[k] = (short)(in.read() + in.read() * 256);
                pivotY[k] = (short)(in.read() + in.read() * 256);
                frameWidths[k] = (short)(in.read() + in.read() * 256);
                frameHeights[k] = (short)(in.read() + in.read() * 256);
            }

            in.close();
        }
        catch(Exception e)
        {
            // The error is only logged, and the sprite keeps whatever was read before it.
            System.out.println("Exception in TheSprite: " + imagePath + ", " + framePath);
        }
    }

    /**
     * Draws a frame with its rectangle at (x, y) offset by crop. anchorBottom anchors at the
     * bottom-centre of width and height. intersectClip intersects with the caller's clip instead of
     * replacing it.
     */
    void drawFrame(Graphics g, int x, int y, int frame, boolean anchorBottom, boolean intersectClip, int anchor)
    {
        int drawX = x + cropX[frame];
        int drawY = y + cropY[frame];
        if(anchorBottom)
        {
            drawX -= width / 2;
            drawY -= height;
        }
        if(intersectClip)
            g.clipRect(drawX, drawY, frameWidths[frame], frameHeights[frame]);
        else
            g.setClip(drawX, drawY, frameWidths[frame], frameHeights[frame]);
        // The sheet point (pivotX, pivotY) lands on the clip corner. A 20×30 frame at sheet (40,0)
        // draws the image at x−40, so sheet column 40 appears at x.
        drawX -= pivotX[frame];
        drawY -= pivotY[frame];
        g.drawImage(image, drawX, drawY, anchor);
        // Any clip the caller had set is lost after the draw.
        g.setClip(0, 0, clipWidth, clipHeight);
    }
}
