import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet image plus a frame table. Each frame is a rectangle drawn through a clip.
 */
class Sprite
{
    Image image;
    public short width;
    public short height;
    int _cw;
    int _ch;
    short frameCount;
    short cropX[];
    short cropY[];
    short pivotX[];
    short pivotY[];
    short frameWidths[];
    short frameHeights[];

    public int frameHeight(int i)
    {
        return frameHeights[i];
    }

    public int frameWidth(int i)
    {
        return frameWidths[i];
    }

    /**
     * i and j give the clip size restored after every draw.
     */
    Sprite(String s, String s1, int i, int j)
    {
        _ch = j;
        _cw = i;
        image = FontCanvas.loadImage(s);
        try
        {
            // frame table: little-endian shorts, a header followed by six values per frame
            InputStream inputstream = getClass().getResourceAsStream(s1);
            // Little-endian: low byte first. Bytes 0x34, 0x12 give 0x1234. Values above 32767 wrap
            // negative in the short.
            frameCount = (short)(inputstream.read() + inputstream.read() * 256);
            width = (short)(inputstream.read() + inputstream.read() * 256);
            height = (short)(inputstream.read() + inputstream.read() * 256);
            cropX = new short[frameCount];
            cropY = new short[frameCount];
            pivotX = new short[frameCount];
            pivotY = new short[frameCount];
            frameWidths = new short[frameCount];
            frameHeights = new short[frameCount];
            for(int k = 0; k < frameCount; k++)
            {
                cropX[k] = (short)(inputstream.read() + inputstream.read() * 256);
                cropY[k] = (short)(inputstream.read() + inputstream.read() * 256);
                pivotX[k] = (short)(inputstream.read() + inputstream.read() * 256);
                pivotY[k] = (short)(inputstream.read() + inputstream.read() * 256);
                frameWidths[k] = (short)(inputstream.read() + inputstream.read() * 256);
                frameHeights[k] = (short)(inputstream.read() + inputstream.read() * 256);
            }

            inputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer().append("Exception in TheSprite: ").append(s).append(", ").append(s1).toString());
        }
    }

    /**
     * Draws frame k with its rectangle at (i, j) offset by crop. flag anchors at the bottom-centre
     * of width and height. flag1 intersects with the caller's clip instead of replacing it.
     */
    void drawFrame(Graphics g, int i, int j, int k, boolean flag, boolean flag1, int l)
    {
        int i1 = i + cropX[k];
        int j1 = j + cropY[k];
        if(flag)
        {
            i1 -= width / 2;
            j1 -= height;
        }
        if(flag1)
            g.clipRect(i1, j1, frameWidths[k], frameHeights[k]);
        else
            g.setClip(i1, j1, frameWidths[k], frameHeights[k]);
        // Shifts the image by the pivot so the frame's part of the sheet lands inside the clip.
        // This assumes the TOP|LEFT anchor the callers pass.
        i1 -= pivotX[k];
        j1 -= pivotY[k];
        g.drawImage(image, i1, j1, l);
        // Resets the clip to full size, dropping any clip the caller had set.
        g.setClip(0, 0, _cw, _ch);
    }
}
