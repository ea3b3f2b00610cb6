/*
 * Runs one form screen at a time on a MIDP Graphics: callers set a header, body, image and
 * entries, then call select, which marks the form shown so that the next setter clears it through
 * begin before adding. select loops on the game's key state, moving cursor and bodyOffset and
 * repainting through game.refreshSize, while paint lays the parts out top down and records in
 * bodyVisible how much of the body fits. tick keeps an hour-and-minute string that paint draws
 * alone when mode is 1. It shares MainCanvas's board for wrapping, and its fonts, colours and
 * screenId.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu and message screen: a header, a body text, an image, then lines, options and choices,
 * one of which select lets the player pick. Over the chart screen (mode 1) it shows the time of
 * day instead.
 */
class Clock
{
    MainCanvas game;
    StringTable strings;
    String header;
    Vector bodyLines = new Vector();
    int bodyAlign;
    int bodyOffset;
    /**
     * Set by each paint; select reads it to decide whether down still scrolls the body, so it
     * reflects the last frame drawn.
     */
    int bodyVisible;
    Sprite image;
    int imageFrame;
    // Lines, options and choices in the order added; a line's keys are -1, an option's 0 and a
    // choice's the extra keys that choose it
    Vector labels = new Vector();
    /**
     * Sixteen entries at most: a seventeenth addChoice throws because the arrays are written
     * before the label is added. reset never clears them; only the first labels.size() slots are
     * read.
     */
    int[] ids = new int[16];
    int[] itemKeys = new int[16];
    // Set once select has shown what was added; the next add starts a new form
    boolean shown;
    /**
     * Empty at start, so the first tick always takes the new time.
     */
    String time = "";

    public int cursor;
    public int lastAction;
    public long nextTime;
    public int mode;
    public int repaintFrame;
    public int repaintLayout;
    public int repaintText;
    public boolean forceShow;
    public boolean inGameMenu;
    public boolean readyForInput;
    public int topMargin;

    Clock(MainCanvas game, StringTable strings)
    {
        this.game = game;
        this.strings = strings;
    }

    /**
     * Leaves bodyAlign, imageFrame, cursor and the id arrays as they were; the next select and
     * setters overwrite what they use.
     */
    void reset()
    {
        header = null;
        bodyLines.removeAllElements();
        bodyOffset = 0;
        image = null;
        labels.removeAllElements();
        shown = false;
        mode = 0;
    }

    private void begin()
    {
        if (shown)
            reset();
    }

    void setHeader(String text)
    {
        begin();
        header = text;
    }

    // The callers' layout flags: this form has the one layout for all of them
    void setFlags(int flags)
    {
        // Only its begin call has an effect, so calling it first still starts a fresh form.
        begin();
    }

    void setBody(String text, int align)
    {
        begin();
        bodyAlign = align;
        // Wrapped once here to the screen width less 8, matching the x of 4 that paint draws at;
        // the shared board's lines are copied out, and several setBody calls append to one body.
        game.board.wrapLines(game.font, game.screenWidth - 8, text);
        for (int i = 0; i < game.board.lineCount(); i++)
            bodyLines.addElement(game.board.lineAt(i));
    }

    void setImage(Sprite sprite, int frame)
    {
        begin();
        image = sprite;
        imageFrame = frame;
    }

    void addLine(String text)
    {
        addChoice(text, -1, -1);
    }

    void addOption(String text, int id)
    {
        addChoice(text, id, 0);
    }

    void addChoice(String text, int id, int keys)
    {
        begin();
        // The slot index is the label's position before it is added.
        ids[labels.size()] = id;
        itemKeys[labels.size()] = keys;
        labels.addElement(text);
    }

    /**
     * Shows the form and waits for the player: up and down move the cursor over options and
     * choices (or scroll a long body text), fire chooses, and a choice is also chosen by its own
     * keys. Returns the chosen id, or -1 when the player backs out with the right soft key. With
     * readyForInput set it only shows the form and returns -1.
     */
    int select(int start, int wait, int style)
    {
        cursor = start;
        // A start past the end or on a line moves forward to the next selectable entry, wrapping:
        // with a line then an option and start 0, cursor becomes 1. With no entries the cursor
        // stays at start and only the back-out key ends the loop.
        if (cursor >= labels.size() || itemKeys[cursor] < 0)
            moveCursor(1);
        bodyOffset = 0;
        // Set before the first paint, so anything added after this call starts a new form.
        shown = true;
        game.screenId = 2;
        game.refreshSize();
        // A one-shot: cleared here so the next select waits for keys again.
        if (readyForInput)
        {
            readyForInput = false;
            return -1;
        }
        for (;;)
        {
            int keys = game.takeKeysPrimary();
            // Tested first, so it wins over any other key read in the same pass.
            if ((keys & 0x80000) != 0)
                return -1;
            if ((keys & 8) != 0)
            {
                // Down scrolls the body until its last line shows and only then moves the cursor:
                // 10 lines with 6 visible scroll through offsets 0 to 4 first.
                if (bodyOffset + bodyVisible < bodyLines.size())
                    bodyOffset++;
                else
                    moveCursor(1);
            }
            else if ((keys & 1) != 0)
            {
                // Up likewise scrolls back to offset 0 before moving the cursor.
                if (bodyOffset > 0)
                    bodyOffset--;
                else
                    moveCursor(-1);
            }
            else if (cursor < labels.size() && itemKeys[cursor] >= 0)
            {
                // Keeps only the pressed bits that are this entry's keys or 0x30; an option's keys
                // are 0, so only the 0x30 bits choose it. Bit 0x10 then always reads as 16, so
                // keys 0x30 give 16.
                lastAction = keys & (itemKeys[cursor] | 0x30);
                if ((keys & 0x10) != 0)
                    lastAction = 16;
                if (lastAction != 0)
                    return ids[cursor];
            }
            game.refreshSize();
        }
    }

    // Moves to the next option or choice in the given direction, wrapping round
    private void moveCursor(int step)
    {
        for (int i = 0; i < labels.size(); i++)
        {
            // Adding labels.size() keeps the value non-negative going up from 0: with three
            // entries, (0 - 1 + 3) % 3 = 2. After labels.size() steps with no selectable entry the
            // cursor is back where it began.
            cursor = (cursor + step + labels.size()) % labels.size();
            if (itemKeys[cursor] >= 0)
                return;
        }
    }

    void tick(long now)
    {
        // Calendar.getInstance uses the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(now));
        String text = game.gameData.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                      + game.gameData.twoDigits(calendar.get(Calendar.MINUTE));
        // a new minute makes the chart repaint, wiping the old time
        if (!text.equals(time))
        {
            time = text;
            nextTime = 0;
        }
    }

    void paint(Graphics g)
    {
        // Mode 1 draws only the time, with no background, over the chart already on screen.
        if (mode == 1)
        {
            game.drawText(g, 2, 2, time, 0, 0x10, null, 0, 0, false);
            return;
        }
        if (game.gradientImage != null)
            g.drawImage(game.gradientImage, 0, 0, 0);
        else
        {
            // MIDP setColor ignores the top byte, so this fills black.
            g.setColor(0xFF000000);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
        // The footer row sits one big-font line plus a pixel above the bottom; body lines stop
        // above it.
        int footerY = game.screenHeight - game.bigFontHeight - 1;
        int y = 4;
        if (header != null)
        {
            // Lowercased, like the footer labels; the big font sheet Generate writes has no
            // capital letters.
            game.drawText(g, 0, y, header.toLowerCase(), 0, 8, null, 0, 1, false);
            y += game.bigFontHeight + 4;
        }
        if (image != null)
        {
            image.drawFrame(g, (game.screenWidth - image.frameWidth(imageFrame)) / 2, y, imageFrame, false, false,
                            Graphics.TOP | Graphics.LEFT);
            y += image.frameHeight(imageFrame) + 4;
        }
        bodyVisible = 0;
        // Only lines that end above footerY are drawn, counted in bodyVisible for select's
        // scrolling.
        for (int i = bodyOffset; i < bodyLines.size() && y + game.smallFontHeight < footerY; i++)
        {
            game.drawText(g, 4, y, (String) bodyLines.elementAt(i), 0, bodyAlign, null, 0, 0, false);
            y += game.smallFontHeight + 1;
            bodyVisible++;
        }
        for (int i = 0; i < labels.size(); i++)
        {
            String label = (String) labels.elementAt(i);
            // The bar is only drawn for a selectable entry with text, so a message's single empty
            // option shows none.
            if (i == cursor && itemKeys[i] >= 0 && label.length() > 0)
            {
                g.setColor(game.lightColor);
                g.fillRect(4, y - 1, game.screenWidth - 8, game.bigFontHeight + 1);
            }
            game.drawText(g, 0, y, label, 0, 8, null, 0, 1, false);
            y += game.bigFontHeight + 2;
        }
        game.drawText(g, 0, footerY, strings.strings[26].toLowerCase(), 0, game.rowHeight, null, 0, 1, false);
        // The same row as the text above, with 0x10 added to the flags argument.
        game.drawText(g, 0, footerY, strings.strings[83].toLowerCase(), 0, 0x10 | game.rowHeight, null, 0, 1, false);
    }
}
