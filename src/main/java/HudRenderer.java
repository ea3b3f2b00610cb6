/*
 * Holds four result counters and four category scores as bytes clamped to 0..127, and draws them.
 * measure must run before paint, because it sets the frame sizes, rows, scale and spacing that
 * paint uses. runLoop polls keys and switches phase between chart and legend until key bit 0x80000
 * arrives. paint redraws the tile map and the chart or legend only when needsRedraw is set or the
 * form's timer has passed, while the form, backdrop and board frame are handled on every call.
 * GameProgress saves and loads resultCounts and categoryScores, and loadedCategoryScores keeps the
 * loaded scores, which addCategoryScore does not change.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws either a four-column bar chart from categoryScores or a legend. Each column's stored
 * values stay within 0 to 127.
 */
public class HudRenderer
{
    MainCanvas game;
    /**
     * One ARGB colour per column index.
     */
    public static final int colors[] = {
        0xFFFF0000, 0xFF00FF00, 0xFFFF00FF, 0xFF0000FF
    };
    public byte resultCounts[];
    public byte categoryScores[];
    public byte loadedCategoryScores[];
    /**
     * Index set by findMax.
     */
    public int best;
    /**
     * 0 shows the chart and 1 shows the legend.
     */
    int phase;
    int rows;
    int scale;
    int itemWidth;
    int spacing;
    int bigHeight;
    int smallHeight;
    int lineHeight;
    int rowHeight;
    int iconHeight;
    int extraCount;
    int animFrame;
    boolean dirty;
    boolean needsRedraw;

    public HudRenderer(MainCanvas canvas)
    {
        resultCounts = new byte[4];
        categoryScores = new byte[4];
        loadedCategoryScores = new byte[4];
        phase = 0;
        rows = 0;
        scale = 0;
        itemWidth = 0;
        spacing = 0;
        extraCount = 0;
        animFrame = 0;
        dirty = false;
        // Starts true so the first paint draws everything.
        needsRedraw = true;
        game = canvas;
    }

    /**
     * Reads chartSheet frame sizes: frame 0 is the full column, 1 the label, 2 the cap, 3 a middle
     * segment and 4 the base.
     */
    public void measure()
    {
        itemWidth = game.chartSheet.frameWidth(0);
        bigHeight = game.chartSheet.frameHeight(4);
        smallHeight = game.chartSheet.frameHeight(2);
        lineHeight = game.chartSheet.frameHeight(1);
        rowHeight = game.chartSheet.frameHeight(3);
        iconHeight = game.chartSheet.frameHeight(0);
        // Counts the middle segments that fit between contentTop and contentBottom after the base, cap and
        // label frames, up to 10.
        rows = (game.contentBottom - game.contentTop - bigHeight - smallHeight - lineHeight) / rowHeight;
        if(rows > 10)
            rows = 10;
        // Score points per segment. With rows 10, scale is 12, so a score of 60 draws 5 segments
        // and 126 draws 10.
        scale = 127 / rows;
        // Splits the width left after four columns into three gaps. For example, width 176, left 0
        // and column width 30 give (176−120)/3 = 18.
        spacing = (game.contentWidth - game.contentLeft - 4 * itemWidth) / 3;
    }

    /**
     * Blocks until the exit key arrives, driving lanes, animation and the form timer each pass.
     */
    public void runLoop()
    {
        game.screenId = 10;
        needsRedraw = true;
        do
        {
            long now = System.currentTimeMillis();
            game.updateLanes(now);
            game.updateAnim(now);
            game.form.tick(now);
            int keys = game.takeKeysPrimary();
            // either of these keys switches between the chart and the legend
            if((keys & 0x10) != 0 || (keys & 0x40000) != 0)
            {
                if(phase == 0)
                    phase = 1;
                else
                if(phase == 1)
                    phase = 0;
                needsRedraw = true;
            } else
            if((keys & 0x80000) != 0)
                break;
            game.refreshSize();
        } while(true);
    }

    public void paint(Graphics g)
    {
        if(needsRedraw || game.form.nextTime < System.currentTimeMillis())
        {
            // Pushing nextTime 10 s ahead limits timer-driven full redraws to one every 10 s.
            game.form.nextTime = System.currentTimeMillis() + 10000L;
            game.form.mode = 1;
            game.needsBackdropPaint = true;
            game.frameChanged = true;
            needsRedraw = false;
            MainCanvas.tileMap.paint(g, game.layerX, game.layerY);
            if(phase == 0)
            {
                for(int i = 0; i < 4; i++)
                {
                    // Column x = contentLeft + 2 + i·(column frame width + spacing).
                    int x = game.contentLeft + game.chartSheet.frameWidth(0) * i + 2 + spacing * i;
                    // A full score of 127 draws the single full-column frame i*5 and a label
                    // instead of stacking segments.
                    if(categoryScores[i] == 127)
                    {
                        int y = game.contentBottom - iconHeight;
                        game.chartSheet.drawFrame(g, x, y, i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                        y -= lineHeight;
                        // Centres the label over the column by shifting it by half the column
                        // width minus half the label width.
                        x += (game.chartSheet.frameWidth(0) >> 1) - (game.chartSheet.frameWidth(1) >> 1);
                        game.chartSheet.drawFrame(g, x, y, 1 + i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        int segments = categoryScores[i] / scale;
                        int y = game.contentBottom - bigHeight;
                        game.chartSheet.drawFrame(g, x, y, 4 + i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                        for(int k = 0; k < segments; k++)
                        {
                            y -= rowHeight;
                            game.chartSheet.drawFrame(g, x, y, 3 + i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                        }

                        y -= smallHeight;
                        game.chartSheet.drawFrame(g, x, y, 2 + i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                        y -= lineHeight;
                        x += (game.chartSheet.frameWidth(4) >> 1) - (game.chartSheet.frameWidth(1) >> 1);
                        game.chartSheet.drawFrame(g, x, y, 1 + i * 5, false, false, Graphics.TOP | Graphics.LEFT);
                    }
                }

            } else
            {
                int x = game.contentLeft + 2;
                int y = game.contentTop + 2;
                // Passes 1, 6, 11 and 16, the same frame indices paint uses for each column's
                // label.
                game.drawText(g, x, y, game.strings.strings[62].toLowerCase(), game.textColor, game.cellWidth, game.chartSheet, 1, 1, false);
                y += lineHeight;
                game.drawText(g, x, y, game.strings.strings[63].toLowerCase(), game.textColor, game.cellWidth, game.chartSheet, 6, 1, false);
                y += lineHeight;
                game.drawText(g, x, y, game.strings.strings[64].toLowerCase(), game.textColor, game.cellWidth, game.chartSheet, 11, 1, false);
                y += lineHeight;
                game.drawText(g, x, y, game.strings.strings[65].toLowerCase(), game.textColor, game.cellWidth, game.chartSheet, 16, 1, false);
            }
            // Bits 4 and 0x20 of game.rowHeight raise the footer by 2 px and 1 px.
            int footerY = game.screenHeight - game.bigFontHeight - 1;
            if((game.rowHeight & 4) != 0)
                footerY -= 2;
            if((game.rowHeight & 0x20) != 0)
                footerY--;
            game.drawText(g, 0, footerY, "info", 0, game.rowHeight, null, 0, 1, false);
            game.drawText(g, 0, footerY, game.strings.strings[83].toLowerCase(), 0, 0x10 | game.rowHeight, null, 0, 1, false);
        }
        // These steps run on every paint, even when the chart itself is not redrawn.
        if(game.form.mode == 1)
            game.form.paint(g);
        if(game.needsBackdropPaint)
            game.paintBackdrop(g);
        if(game.frameChanged)
        {
            game.spriteSheet.drawFrame(g, game.boardX, game.boardY, game.animFrame, false, false, Graphics.TOP | Graphics.LEFT);
            game.frameChanged = false;
        }
    }

    private int clamp(int value)
    {
        // 127 is the largest value a signed byte holds.
        if(value >= 127)
            value = 127;
        else
        if(value < 0)
            value = 0;
        return value;
    }

    public void addResult(int result, byte amount)
    {
        // The sum is taken as an int before clamping, so 120 + 20 gives 127 instead of wrapping,
        // and 5 + (−10) gives 0.
        resultCounts[result] = (byte)clamp(resultCounts[result] + amount);
    }

    public void addCategoryScore(int category, byte amount)
    {
        categoryScores[category] = (byte)clamp(categoryScores[category] + amount);
    }

    public void onIdle()
    {
    }

    public void findMax()
    {
        // The search starts from index 1 and moves only on a strictly larger count, so ties keep
        // the earlier pick; counts 3,3,2,0 give best 1.
        best = 1;
        for(int i = 0; i < 4; i++)
            if(resultCounts[i] > resultCounts[best])
                best = i;

    }

}
