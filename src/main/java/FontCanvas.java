/*
 * Draws text with three bitmap fonts and turns raw key events into bit masks for an abstract
 * full-screen canvas. loadFonts builds two char-to-glyph tables and reads per-glyph widths.
 * stringToGlyphs turns a string into frame indices, and measureGlyphs and drawGlyphs walk those
 * indices with the same advance rule for each font, so widths measured for alignment match what is
 * drawn. keyPressed and keyReleased record held keys in keyStates; the take and peek methods fold
 * that array into masks and clear some or all entries, and pollNewKeys keeps the previous mask in
 * lastKeys so it reports only fresh presses. ensureFonts and loadFonts read the screen size that
 * startLoop sets, so startLoop should run first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FontCanvas - Text rendering canvas with bitmap fonts and key handling.
 *
 * Loads three bitmap fonts (small, big, numbers). Each font is a Sprite
 * built from a PNG and an .off file; a .fnt file supplies the font height
 * and the per-glyph widths used for proportional spacing.
 *
 * Font types used by the text methods:
 *   0 = small font, 1 = big font, anything else = number font.
 */

abstract class FontCanvas extends FullCanvas
{
    // ===================== Instance Fields =====================
    TheMidlet midlet;
    Display display;
    Font font;
    int textFontId;        // font type getFont is asked for
    int fontSize = Font.SIZE_MEDIUM;

    int smallFontHeight;   // height of small font in pixels
    int bigFontHeight;     // height of big font in pixels
    int numberFontHeight;  // height of number font in pixels
    int scratchInt;
    int linesPerScreen;    // how many text lines fit on screen
    int bigLinesPerScreen; // the same in the big font
    int screenWidth;       // LCD width in pixels
    int screenHeight;      // LCD height in pixels

    /**
     * Created in startLoop, so nextPositiveRandom can only be called after it.
     */
    Random random;
    boolean pauseRequested = false;

    // ===================== UI Layout Configuration =====================
    int layoutStyle = 1 << 5;
    int backColor = 0xFFFFFFFF;
    int borderWidth = 1;
    int borderColor = 0xFFFFFFFF;
    int fillColor = 0xFF000000;
    int accentColor = 0xFFFFFFFF;
    int lineWidth = 1;
    int cellWidth = 1;
    int cellHeight = 1;
    int rowHeight = 36;
    int pageSize = 32;

    // Interaction state colors (ARGB)
    int hoverColor = 0xE3E4E5E6;
    int focusColor = 0x88888888;
    int textColor = 0xFFFFFFFF;
    int shadowColor = 0xE3E4E5E6;
    int highlightColor = 0xFFFFFFFF;
    int dimColor = 0xE3E4E5E6;
    int selectColor = 0x88888888;
    int pressColor = 0xFF000000;
    int iconColor = 0xFF000000;

    int lightColor = 0x8888BB;
    int darkColor = 0x00222222;

    static int hiResMode = 0;               // 1 when the screen is taller than 200 px
    static int defaultState = 1;
    int tickCount = 0;
    int frameCount = 0;
    int timeoutMs = 2000;
    int idleTicks = 0;
    long currentTime;
    /**
     * Time at which limitFrameRate last let a frame through; it starts at 0, so the first call
     * returns after a single sleep.
     */
    long lastFrameTime;

    /**
     * Held state per logical key: 0-9 digit keys, 10 star, 12 key codes -6/6, 13 codes -7/7, 14
     * left, 15 right, 16 up, 17 down, 18 fire, 19 code -11.
     */
    boolean[] keyStates;
    /**
     * Mask from the previous poll, used by the poll methods to find a change from no keys to some
     * keys.
     */
    int lastKeys;
    static int instanceCount = 0;

    // ===================== Character-to-Glyph Maps =====================
    // Maps Java char values to numeric glyph indices (the frame number in the Sprite).
    private Hashtable fullCharMap = null;   // Used by font type 0
    private Hashtable smallCharMap = null;  // Used by font type 1

    // ===================== Font Sprites =====================
    Sprite smallFont = null;         // Small body-text font
    /**
     * Indexed by glyph number; entry 0 is the advance used for spaces and for characters with no
     * glyph.
     */
    short[] smallFontWidths = null;  // Per-glyph widths in pixels

    Sprite bigFont = null;           // Larger font
    short[] bigFontWidths = null;    // Per-glyph widths

    Sprite numberFont = null;        // Digits-only font
    short[] numberFontWidths = null; // Per-glyph widths

    /**
     * Constructor — creates the canvas and binds it to the display.
     *
     * @param midlet The TheMidlet that owns this canvas
     */
    public FontCanvas(TheMidlet midlet)
    {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Twenty slots, one for each index listed at keyStates.
        this.keyStates = new boolean[20];
        // Makes this canvas the visible screen as soon as it is constructed.
        this.display.setCurrent(this);
    }

    void startLoop()
    {
        // Screen size is fixed at 176x220 here, not read from the canvas; every size-dependent
        // choice below and in loadFonts and drawText follows from these two values.
        screenWidth = 176;
        screenHeight = 220;

        random = new Random();

        // A screen taller than 200 px switches on hiResMode, which is static and so shared by
        // every instance.
        if (screenHeight > 200)
        {
            hiResMode = 1;
        }

        // Screens 130 px wide or less get 32x32 cells and dark text on a white background.
        if (screenWidth <= 130)
        {
            layoutStyle = 1;
            backColor = 0xFFFFFFFF; // white
            borderWidth = 1;
            borderColor = 0xFFFFFFFF; // white
            fillColor = 0xFF000000; // black
            cellHeight = 32;
            cellWidth = 32;
            focusColor = 0xFF000000;
            textColor = 0xFF000000;
            shadowColor = 0xFF000000;
            highlightColor = 0x88888888;
            dimColor = 0xFFAAAAAA;
            selectColor = 0xFFFFFFFF;
            pressColor = 0xFFFFFFFF;
        }

        // Screens 101 px tall or less get a black background and 4x4 cells; this check runs after
        // the width check, so a screen that is both narrow and short ends up with these values for
        // the fields both blocks set.
        if (screenHeight <= 101)
        {
            layoutStyle = 3;
            backColor = 0xFF000000; // black
            borderWidth = 1;
            borderColor = 0xFFFFFFFF;
            fillColor = 0xFF000000;
            accentColor = 0xFFFFFFFF;
            lineWidth = 1;
            cellHeight = 4;
            cellWidth = 4;
            hoverColor = 0x88888888;
            focusColor = 0x88888888;
            textColor = 0xFF000000;
            shadowColor = 0xFF000000;
            highlightColor = 0x88888888;
            dimColor = 0xFFAAAAAA;
            selectColor = 0xFFFFFFFF;
            pressColor = 0xFFFFFFFF;
        }

        rowHeight = 36;
    }

    /**
     * Sleeps for ms milliseconds; an interrupt is swallowed, so the sleep can end early without
     * notice.
     */
    void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Returns 1 as soon as a fresh press includes bit 0x10 (key 5, star, codes -6/6 or fire, per
     * peekKeys), or 0 once timeout milliseconds pass. syncKeys first records what is already held,
     * so a key held on entry does not count until it is released and pressed again. Polls about
     * once per millisecond.
     */
    int waitKeyOrTimeout(long timeout)
    {
        long deadline = timeout + System.currentTimeMillis();
        syncKeys();
        while (System.currentTimeMillis() < deadline)
        {
            if ((pollNewKeys() & 0x10) != 0)
            {
                return 1;
            }
            pause(1);
        }
        return 0;
    }

    /**
     * Loads the fonts only when any of the three is missing, then derives linesPerScreen from the
     * small font height.
     */
    void ensureFonts()
    {
        System.gc();
        if (smallFont != null && bigFont != null && numberFont != null)
        {
            return;
        }
        loadFonts();
        // Two pixels are kept free; for example, a small font height of 12 on the 220 px screen
        // gives 218 / 12 = 18 lines.
        linesPerScreen = (screenHeight - 2) / smallFontHeight;
    }

    /**
     * Sleeps in 1 ms steps until at least 50 ms have passed since the last frame, which caps the
     * loop at about 20 frames a second. lastFrameTime is set to when the wait ended, not to when
     * it should have ended.
     */
    void limitFrameRate()
    {
        do
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
            }
            currentTime = System.currentTimeMillis();
        }
        while (currentTime < lastFrameTime + 50L);
        lastFrameTime = currentTime;
    }

    /**
     * Reports a single key, chosen by fixed priority: digits 0 to 9 first, then left, right, up,
     * down, then slots 11, 19 and 18. So pressing 5 and left together gives only 0x1000. Digits
     * use 0x80 for 1, 0x100 for 2, then 0x400 upward to 0x10000 for 9, and 0x20000 for 0.
     */
    int takeKeysPrimary()
    {
        int keys = 0;
        if (keyStates[0])
        {
            keys = 0x20000;
        }
        else if (keyStates[1])
        {
            keys = 0x80;
        }
        else if (keyStates[2])
        {
            keys = 0x100;
        }
        else if (keyStates[3])
        {
            keys = 0x400;
        }
        else if (keyStates[4])
        {
            keys = 0x800;
        }
        else if (keyStates[5])
        {
            keys = 0x1000;
        }
        else if (keyStates[6])
        {
            keys = 0x2000;
        }
        else if (keyStates[7])
        {
            keys = 0x4000;
        }
        else if (keyStates[8])
        {
            keys = 0x8000;
        }
        else if (keyStates[9])
        {
            keys = 0x10000;
        }
        else if (keyStates[14])
        {
            keys = 2;
        }
        else if (keyStates[15])
        {
            keys = 4;
        }
        else if (keyStates[16])
        {
            keys = 1;
        }
        else if (keyStates[17])
        {
            keys = 8;
        }
        else if (keyStates[11])
        {
            keys = 0x23;
        }
        else if (keyStates[19])
        {
            keys = 0x20;
        }
        else if (keyStates[18])
        {
            keys = 0x10;
        }

        // These bits are added on top of the chosen key, so a soft key combines with a digit or a
        // direction.
        if (keyStates[13])
        {
            keys |= 0x80000;
        }
        if (keyStates[10] || keyStates[12])
        {
            keys |= 0x10 | 0x40000;
        }

        // Every slot is cleared, so a key that stays held is not reported again until a new
        // keyPressed sets it.
        clearKeys();
        return keys;
    }

    /**
     * Ors together every held key instead of picking one. Star gives 0x100000 and slot 11 gives
     * 0x200000; the two soft-key groups give 0x20 or 0x10 together with 0x40000 or 0x80000.
     */
    int takeKeysSecondary()
    {
        int keys = 0;
        if (keyStates[1])
        {
            keys |= 0x80;
        }
        if (keyStates[2])
        {
            keys |= 0x100;
        }
        if (keyStates[3])
        {
            keys |= 0x400;
        }
        if (keyStates[4])
        {
            keys |= 0x800;
        }
        if (keyStates[5])
        {
            keys |= 0x1000;
        }
        if (keyStates[6])
        {
            keys |= 0x2000;
        }
        if (keyStates[7])
        {
            keys |= 0x4000;
        }
        if (keyStates[8])
        {
            keys |= 0x8000;
        }
        if (keyStates[9])
        {
            keys |= 0x10000;
        }
        if (keyStates[0])
        {
            keys |= 0x20000;
        }
        if (keyStates[14])
        {
            keys |= 2;
        }
        if (keyStates[15])
        {
            keys |= 4;
        }
        if (keyStates[16])
        {
            keys |= 1;
        }
        if (keyStates[17])
        {
            keys |= 8;
        }
        if (keyStates[10])
        {
            keys |= 0x100000;
        }
        if (keyStates[11])
        {
            keys |= 0x200000;
        }

        if (keyStates[13] || keyStates[19])
        {
            keys |= 0x20 | 0x40000;
        }
        if (keyStates[12] || keyStates[18])
        {
            keys |= 0x10 | 0x80000;
        }

        // Only the soft keys and fire are cleared, so they count once per press, while digits and
        // directions stay set until keyReleased.
        keyStates[12] = false;
        keyStates[13] = false;
        keyStates[18] = false;
        return keys;
    }

    /**
     * Folds keys into a compact mask: 1 up (key 2 or up), 2 left (key 4, key 7 or left), 4 right
     * (key 6 or right), 8 down (key 8 or down), 0x10 select (key 5, star, codes -6/6 or fire),
     * 0x40 key 0, 0x20 slot 11, codes -7/7 or code -11.
     */
    int peekKeys()
    {
        int keys = 0;
        if (keyStates[2] || keyStates[16])
        {
            keys |= 1;
        }
        if (keyStates[4] || keyStates[7] || keyStates[14])
        {
            keys |= 2;
        }
        if (keyStates[6] || keyStates[15])
        {
            keys |= 4;
        }
        if (keyStates[8] || keyStates[17])
        {
            keys |= 8;
        }
        if (keyStates[5] || keyStates[10] || keyStates[12] || keyStates[18])
        {
            keys |= 0x10;
        }
        if (keyStates[0])
        {
            keys |= 0x40;
        }
        if (keyStates[11] || keyStates[13] || keyStates[19])
        {
            keys |= 0x20;
        }

        // Reading also clears the soft keys and fire, so even this read consumes those presses.
        keyStates[12] = false;
        keyStates[13] = false;
        keyStates[18] = false;
        return keys;
    }

    /**
     * Fills keyStates from a key code, first by the raw code and then by the game action the
     * device reports for it.
     */
    void setKeyState(int code, boolean pressed)
    {
        // Direct key code mapping
        switch (code)
        {
            case -11:
                keyStates[19] = pressed;
                break;
            // These codes return at once, so their game action is never looked up.
            case -7:
            case 7:
                keyStates[13] = pressed;
                return;
            case -6:
            case 6:
                keyStates[12] = pressed;
                break;
            case KEY_STAR:
                keyStates[10] = pressed;
                break;
            // KEY_NUM0 to KEY_NUM9 are the character codes 48 to 57, so subtracting 48 gives slots
            // 0 to 9.
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                keyStates[code - 48] = pressed;
                break;
            default:
                break;
        }

        // Game action mapping
        switch (getGameAction(code))
        {
            // Reached by every code except -7/7, so a key the device also maps to a game action
            // sets both its own slot and the direction or fire slot.
            case UP:
                keyStates[16] = pressed;
                break;
            case LEFT:
                keyStates[14] = pressed;
                break;
            case RIGHT:
                keyStates[15] = pressed;
                break;
            case DOWN:
                keyStates[17] = pressed;
                break;
            case FIRE:
                keyStates[18] = pressed;
                break;
            default:
                break;
        }
    }

    void clearKeys()
    {
        for (int i = 0; i < keyStates.length; ++i)
        {
            keyStates[i] = false;
        }
    }

    /**
     * Called by the platform for each press, and by keyReleased's counterpart on release; both
     * only update keyStates.
     */
    public void keyPressed(int code)
    {
        setKeyState(code, true);
    }

    public void keyReleased(int code)
    {
        setKeyState(code, false);
    }

    /**
     * Takes a baseline for pollNewKeys; as it goes through peekKeys, it also clears the soft keys
     * and fire.
     */
    void syncKeys()
    {
        lastKeys = peekKeys();
    }

    /**
     * Returns the mask only when nothing was held at the previous poll. For example, a previous
     * 0x02 and a current 0x12 give 0, because a second key pressed while one is held is not a
     * fresh press.
     */
    int pollNewKeys()
    {
        int keys = 0;
        int current = peekKeys();
        if (lastKeys == 0 && current != 0)
        {
            keys = current;
        }
        lastKeys = current;
        return keys;
    }

    /**
     * Same edge test as pollNewKeys but on takeKeysSecondary masks; both share lastKeys, so mixing
     * the two lets one method's mask decide the other's next result.
     */
    int pollNewKeysSecondary()
    {
        int keys = 0;
        int current = takeKeysSecondary();
        if (lastKeys == 0 && current != 0)
        {
            keys = current;
        }
        lastKeys = current;
        return keys;
    }

    /**
     * Negates negative values from random.nextInt; random must have been created by startLoop.
     */
    int nextPositiveRandom()
    {
        int val = random.nextInt();
        if (val >= 0)
        {
            return val;
        }
        return -val;
    }

    /**
     * On an IOException the error is logged and a 1x1 image is returned, so callers get an image
     * instead of an exception in that case.
     */
    static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            System.err.println("****************************************** Couldn't load image:'" + path + "'");
            e.printStackTrace();
            return Image.createImage(1, 1);
        }
    }

    /**
     * The type argument is not used; the value of the font field is returned for any type.
     */
    Font getFont(int type)
    {
        return font;
    }

    /**
     * Draws each glyph from left to right and advances x by that font's spacing rule: small font
     * width minus 1 so glyphs overlap by a pixel, big font the plain width, number font width plus
     * 1. Glyph 0 is never drawn; it only advances by entry 0 of the width table. The sprite and
     * state parameters are not read.
     */
    private void drawGlyphs(Graphics g, int x, int y, short[] texts, Sprite sprite, int state, int font_type)
    {
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < texts.length; ++i)
        {
            // Example: small-font glyphs of widths 6 and 5 start at x and x + 5.
            if (texts[i] != 0)
            {
                if (font_type == 0)
                {
                    smallFont.drawFrame(g, drawX, drawY, texts[i], false, false, Graphics.TOP | Graphics.LEFT);
                    drawX += smallFontWidths[texts[i]] - 1;
                }
                else if (font_type == 1)
                {
                    bigFont.drawFrame(g, drawX, drawY, texts[i], false, false, Graphics.TOP | Graphics.LEFT);
                    drawX += bigFontWidths[texts[i]];
                }
                else
                {
                    numberFont.drawFrame(g, drawX, drawY, texts[i], false, false, Graphics.TOP | Graphics.LEFT);
                    drawX += numberFontWidths[texts[i]] + 1;
                }
            }
            else if (font_type == 0)
            {
                drawX += smallFontWidths[0];
            }
            else if (font_type == 1)
            {
                drawX += bigFontWidths[0];
            }
            else
            {
                drawX += numberFontWidths[0];
            }
        }
    }

    /**
     * Draws text in the given font with an optional icon to its left and returns 1, or 0 when text
     * or g is null. The color parameter is not applied.
     */
    int drawText(Graphics g, int x, int y, String text, int color, int textAlign, Sprite sprite, int spriteFrame, int font_type, boolean isFocused)
    {
        if (text == null || g == null)
        {
            return 0;
        }

        short[] glyphs = stringToGlyphs(text, font_type);
        int textWidth = measureGlyphs(glyphs, font_type);

        int iconWidth = 0;
        int originalX = x;  // Save original x for icon placement
        int originalY = y;  // Save original y for icon placement

        // First, calculate icon dimensions to adjust text positioning
        if (sprite != null)
        {
            // Check if icon height differs from text height
            int spriteHeight = sprite.frameHeight(spriteFrame);
            // The icon and the text are lined up by height: an icon shorter than the text is drawn
            // half a text height lower, and a taller icon moves the text instead.
            int textHeight = getFontHeight(font_type);

            if (spriteHeight < textHeight)
            {
                // Icon is smaller than text, move it down by half the text height
                originalY += textHeight / 2;
            }
            else if (spriteHeight > textHeight)
            {
                // Icon is larger, adjust text position to center it with icon
                y += (textHeight - spriteHeight) / 2 + 2;
            }
        }

        if (sprite != null)
        {
            // The text starts after the icon, so left-aligned text never overlaps it.
            iconWidth = sprite.frameWidth(spriteFrame);
            x += iconWidth;
        }

        // Bit 8 centers the text on the screen and keeps x, which now includes the icon width, as
        // an offset. Example: width 176, text 60, x 0 and no icon gives 58.
        if ((textAlign & 8) != 0)
        {
            x = (screenWidth - textWidth) / 2 + x;
        }
        else if ((textAlign & 0x10) != 0)
        {
            // Bit 0x10 aligns to the right edge, with x as the right margin; the icon width added
            // above cancels out here. Example: width 176, text 60, x 4 gives 111. The icon is
            // still drawn at the original x.
            x = screenWidth - textWidth - x - 1 + iconWidth;
        }

        drawGlyphs(g, x, y, glyphs, sprite, spriteFrame, font_type);

        // Draw the icon at the original position
        if (sprite != null && spriteFrame != -1)
        {
            // Focused icons sit 4 px lower on screens 128 px tall or less.
            if (isFocused)
            {
                if (screenHeight <= 128)
                {
                    sprite.drawFrame(g, originalX, originalY + 4, spriteFrame, false, false, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    sprite.drawFrame(g, originalX, originalY, spriteFrame, false, false, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                sprite.drawFrame(g, originalX, originalY, spriteFrame, false, false, Graphics.TOP | Graphics.LEFT);
            }

        }

        return 1;
    }

    /**
     * Glyph table for font type 1, despite its name. Lowercase letters and digits are computed in
     * stringToGlyphs, and uppercase letters have no entries, so they come out as glyph 0 in that
     * font. '@' at 32 is followed directly by '[' at 33 because that font has no uppercase run.
     */
    public void initSmallCharMap()
    {
        smallCharMap = new Hashtable(99);
        smallCharMap.put(new Character(' '), new Short((short) 0));
        smallCharMap.put(new Character('!'), new Short((short) 1));
        smallCharMap.put(new Character('"'), new Short((short) 2));
        smallCharMap.put(new Character('#'), new Short((short) 3));
        smallCharMap.put(new Character('$'), new Short((short) 4));
        smallCharMap.put(new Character('%'), new Short((short) 5));
        smallCharMap.put(new Character('&'), new Short((short) 6));
        smallCharMap.put(new Character('\''), new Short((short) 7));
        smallCharMap.put(new Character('('), new Short((short) 8));
        smallCharMap.put(new Character(')'), new Short((short) 9));
        smallCharMap.put(new Character('*'), new Short((short) 10));
        smallCharMap.put(new Character('+'), new Short((short) 11));
        smallCharMap.put(new Character(','), new Short((short) 12));
        smallCharMap.put(new Character('-'), new Short((short) 13));
        smallCharMap.put(new Character('.'), new Short((short) 14));
        smallCharMap.put(new Character('/'), new Short((short) 15));
        smallCharMap.put(new Character(':'), new Short((short) 26));
        smallCharMap.put(new Character(';'), new Short((short) 27));
        smallCharMap.put(new Character('<'), new Short((short) 28));
        smallCharMap.put(new Character('='), new Short((short) 29));
        smallCharMap.put(new Character('>'), new Short((short) 30));
        smallCharMap.put(new Character('?'), new Short((short) 31));
        smallCharMap.put(new Character('@'), new Short((short) 32));
        smallCharMap.put(new Character('['), new Short((short) 33));
        smallCharMap.put(new Character('\\'), new Short((short) 34));
        smallCharMap.put(new Character(']'), new Short((short) 35));
        smallCharMap.put(new Character('^'), new Short((short) 36));
        smallCharMap.put(new Character('_'), new Short((short) 37));
        smallCharMap.put(new Character('`'), new Short((short) 38));
        smallCharMap.put(new Character('{'), new Short((short) 65));
        smallCharMap.put(new Character('|'), new Short((short) 66));
        smallCharMap.put(new Character('}'), new Short((short) 67));
        smallCharMap.put(new Character('~'), new Short((short) 68));
        smallCharMap.put(new Character('\u2026'), new Short((short) 69));
        smallCharMap.put(new Character('\u0153'), new Short((short) 70));
        smallCharMap.put(new Character('\u00A1'), new Short((short) 71));
        smallCharMap.put(new Character('\u00A3'), new Short((short) 72));
        smallCharMap.put(new Character('\u00A9'), new Short((short) 73));
        smallCharMap.put(new Character('\u00BF'), new Short((short) 74));
        smallCharMap.put(new Character('\u00DF'), new Short((short) 75));
        smallCharMap.put(new Character('\u00E0'), new Short((short) 76));
        smallCharMap.put(new Character('\u00E1'), new Short((short) 77));
        smallCharMap.put(new Character('\u00E2'), new Short((short) 78));
        smallCharMap.put(new Character('\u00E3'), new Short((short) 79));
        smallCharMap.put(new Character('\u00E4'), new Short((short) 80));
        smallCharMap.put(new Character('\u00E5'), new Short((short) 81));
        smallCharMap.put(new Character('\u00E7'), new Short((short) 82));
        smallCharMap.put(new Character('\u00E8'), new Short((short) 83));
        smallCharMap.put(new Character('\u00E9'), new Short((short) 84));
        smallCharMap.put(new Character('\u00EA'), new Short((short) 85));
        smallCharMap.put(new Character('\u00EC'), new Short((short) 86));
        smallCharMap.put(new Character('\u00ED'), new Short((short) 87));
        smallCharMap.put(new Character('\u00EE'), new Short((short) 88));
        smallCharMap.put(new Character('\u00F1'), new Short((short) 89));
        smallCharMap.put(new Character('\u00F2'), new Short((short) 90));
        smallCharMap.put(new Character('\u00F3'), new Short((short) 91));
        smallCharMap.put(new Character('\u00F4'), new Short((short) 92));
        smallCharMap.put(new Character('\u00F5'), new Short((short) 93));
        smallCharMap.put(new Character('\u00F6'), new Short((short) 94));
        smallCharMap.put(new Character('\u00F9'), new Short((short) 95));
        smallCharMap.put(new Character('\u00FA'), new Short((short) 96));
        smallCharMap.put(new Character('\u00FB'), new Short((short) 97));
        smallCharMap.put(new Character('\u00FC'), new Short((short) 98));
    }

    /**
     * Glyph table for font type 0. The numbers follow character code minus 32 up to '~' at 94,
     * since letters and digits are computed in stringToGlyphs, and the accented and extra symbols
     * continue from 95 to 150.
     */
    public void initFullCharMap()
    {
        fullCharMap = new Hashtable(151);
        fullCharMap.put(new Character(' '), new Short((short) 0));
        fullCharMap.put(new Character('!'), new Short((short) 1));
        fullCharMap.put(new Character('"'), new Short((short) 2));
        fullCharMap.put(new Character('#'), new Short((short) 3));
        fullCharMap.put(new Character('$'), new Short((short) 4));
        fullCharMap.put(new Character('%'), new Short((short) 5));
        fullCharMap.put(new Character('&'), new Short((short) 6));
        fullCharMap.put(new Character('\''), new Short((short) 7));
        fullCharMap.put(new Character('('), new Short((short) 8));
        fullCharMap.put(new Character(')'), new Short((short) 9));
        fullCharMap.put(new Character('*'), new Short((short) 10));
        fullCharMap.put(new Character('+'), new Short((short) 11));
        fullCharMap.put(new Character(','), new Short((short) 12));
        fullCharMap.put(new Character('-'), new Short((short) 13));
        fullCharMap.put(new Character('.'), new Short((short) 14));
        fullCharMap.put(new Character('/'), new Short((short) 15));
        fullCharMap.put(new Character(':'), new Short((short) 26));
        fullCharMap.put(new Character(';'), new Short((short) 27));
        fullCharMap.put(new Character('<'), new Short((short) 28));
        fullCharMap.put(new Character('='), new Short((short) 29));
        fullCharMap.put(new Character('>'), new Short((short) 30));
        fullCharMap.put(new Character('?'), new Short((short) 31));
        fullCharMap.put(new Character('@'), new Short((short) 32));
        fullCharMap.put(new Character('['), new Short((short) 59));
        fullCharMap.put(new Character('\\'), new Short((short) 60));
        fullCharMap.put(new Character(']'), new Short((short) 61));
        fullCharMap.put(new Character('^'), new Short((short) 62));
        fullCharMap.put(new Character('_'), new Short((short) 63));
        fullCharMap.put(new Character('`'), new Short((short) 64));
        fullCharMap.put(new Character('{'), new Short((short) 91));
        fullCharMap.put(new Character('|'), new Short((short) 92));
        fullCharMap.put(new Character('}'), new Short((short) 93));
        fullCharMap.put(new Character('~'), new Short((short) 94));
        fullCharMap.put(new Character('\u2026'), new Short((short) 95));
        fullCharMap.put(new Character('\u0152'), new Short((short) 96));
        fullCharMap.put(new Character('\u0153'), new Short((short) 97));
        fullCharMap.put(new Character('\u00A1'), new Short((short) 98));
        fullCharMap.put(new Character('\u00A3'), new Short((short) 99));
        fullCharMap.put(new Character('\u00A9'), new Short((short) 100));
        fullCharMap.put(new Character('\u00AA'), new Short((short) 101));
        fullCharMap.put(new Character('\u00BA'), new Short((short) 102));
        fullCharMap.put(new Character('\u00BF'), new Short((short) 103));
        fullCharMap.put(new Character('\u00C0'), new Short((short) 104));
        fullCharMap.put(new Character('\u00C1'), new Short((short) 105));
        fullCharMap.put(new Character('\u00C2'), new Short((short) 106));
        fullCharMap.put(new Character('\u00C3'), new Short((short) 107));
        fullCharMap.put(new Character('\u00C4'), new Short((short) 108));
        fullCharMap.put(new Character('\u00C5'), new Short((short) 109));
        fullCharMap.put(new Character('\u00C7'), new Short((short) 110));
        fullCharMap.put(new Character('\u00C8'), new Short((short) 111));
        fullCharMap.put(new Character('\u00C9'), new Short((short) 112));
        fullCharMap.put(new Character('\u00CA'), new Short((short) 113));
        fullCharMap.put(new Character('\u00CC'), new Short((short) 114));
        fullCharMap.put(new Character('\u00CD'), new Short((short) 115));
        fullCharMap.put(new Character('\u00CE'), new Short((short) 116));
        fullCharMap.put(new Character('\u00D1'), new Short((short) 117));
        fullCharMap.put(new Character('\u00D2'), new Short((short) 118));
        fullCharMap.put(new Character('\u00D3'), new Short((short) 119));
        fullCharMap.put(new Character('\u00D4'), new Short((short) 120));
        fullCharMap.put(new Character('\u00D5'), new Short((short) 121));
        fullCharMap.put(new Character('\u00D6'), new Short((short) 122));
        fullCharMap.put(new Character('\u00D9'), new Short((short) 123));
        fullCharMap.put(new Character('\u00DA'), new Short((short) 124));
        fullCharMap.put(new Character('\u00DB'), new Short((short) 125));
        fullCharMap.put(new Character('\u00DC'), new Short((short) 126));
        fullCharMap.put(new Character('\u00DF'), new Short((short) 127));
        fullCharMap.put(new Character('\u00E0'), new Short((short) 128));
        fullCharMap.put(new Character('\u00E1'), new Short((short) 129));
        fullCharMap.put(new Character('\u00E2'), new Short((short) 130));
        fullCharMap.put(new Character('\u00E3'), new Short((short) 131));
        fullCharMap.put(new Character('\u00E4'), new Short((short) 132));
        fullCharMap.put(new Character('\u00E5'), new Short((short) 133));
        fullCharMap.put(new Character('\u00E7'), new Short((short) 134));
        fullCharMap.put(new Character('\u00E8'), new Short((short) 135));
        fullCharMap.put(new Character('\u00E9'), new Short((short) 136));
        fullCharMap.put(new Character('\u00EA'), new Short((short) 137));
        fullCharMap.put(new Character('\u00EC'), new Short((short) 138));
        fullCharMap.put(new Character('\u00ED'), new Short((short) 139));
        fullCharMap.put(new Character('\u00EE'), new Short((short) 140));
        fullCharMap.put(new Character('\u00F1'), new Short((short) 141));
        fullCharMap.put(new Character('\u00F2'), new Short((short) 142));
        fullCharMap.put(new Character('\u00F3'), new Short((short) 143));
        fullCharMap.put(new Character('\u00F4'), new Short((short) 144));
        fullCharMap.put(new Character('\u00F5'), new Short((short) 145));
        fullCharMap.put(new Character('\u00F6'), new Short((short) 146));
        fullCharMap.put(new Character('\u00F9'), new Short((short) 147));
        fullCharMap.put(new Character('\u00FA'), new Short((short) 148));
        fullCharMap.put(new Character('\u00FB'), new Short((short) 149));
        fullCharMap.put(new Character('\u00FC'), new Short((short) 150));
    }

    /**
     * Converts one character using only the table for the font, so for types 0 and 1 letters and
     * digits, which are not in the tables, yield 0 here even though stringToGlyphs gives them
     * glyphs. Type 2 and above map '0' to 1 up to '9' to 10.
     */
    public short charToGlyph(char c, int font_type)
    {
        Short code = null;
        if (font_type == 0)
        {
            code = (Short) fullCharMap.get(new Character(c));
            if (code != null)
            {
                return code.shortValue();
            }
            return 0;
        }
        else if (font_type == 1)
        {
            code = (Short) smallCharMap.get(new Character(c));
            if (code != null)
            {
                return code.shortValue();
            }
            return 0;
        }
        // Number font
        if (c >= '0' && c <= '9')
        {
            return (short) (c - 47);
        }
        return 0;
    }

    /**
     * Builds one glyph index per character; any character the font cannot show becomes 0 and is
     * drawn as a blank of width entry 0. A null text throws, which drawText avoids by checking
     * first.
     */
    public short[] stringToGlyphs(String text, int font_type)
    {
        int len = text.length();
        short[] glyphs = new short[len];
        if (font_type == 0)
        {
            for (int i = 0; i < len; ++i)
            {
                char c = text.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                {
                    // Letters and digits sit at character code minus 32 in this font: '0' is 16,
                    // 'A' is 33 and 'a' is 65.
                    glyphs[i] = (short) (c - 32);
                }
                else
                {
                    Short result = (Short) fullCharMap.get(new Character(c));
                    if (result != null)
                    {
                        glyphs[i] = result.shortValue();
                    }
                    else
                    {
                        glyphs[i] = 0;
                    }
                }
            }
        }
        else if (font_type == 1)
        {
            for (int i = 0; i < len; ++i)
            {
                char c = text.charAt(i);
                if (c >= 'a' && c <= 'z')
                {
                    // In font type 1, 'a' (97) becomes 39 and 'z' becomes 64, right after '`' at
                    // 38, while digits keep code minus 32 (16 to 25).
                    glyphs[i] = (short) (c - 58);
                }
                else if (c >= '0' && c <= '9')
                {
                    glyphs[i] = (short) (c - 32);
                }
                else
                {
                    Short result = (Short) smallCharMap.get(new Character(c));
                    if (result != null)
                    {
                        glyphs[i] = result.shortValue();
                    }
                    else
                    {
                        glyphs[i] = 0;
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < len; ++i)
            {
                char c = text.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    // The number font starts its digits at glyph 1 so that 0 stays the blank: '0'
                    // becomes 1 and '9' becomes 10.
                    glyphs[i] = (short) (c - 47);
                }
                else
                {
                    glyphs[i] = 0;
                }
            }
        }
        return glyphs;
    }

    /**
     * Drops any earlier fonts and tables, rebuilds both char tables, creates the three Sprites,
     * then reads height and glyph widths for each from its .fnt resource. Returns false as soon as
     * one .fnt read throws an IOException; whatever was loaded before that stays in the fields.
     */
    public boolean loadFonts()
    {
        smallFont = null;
        bigFont = null;
        numberFont = null;
        smallFontWidths = null;
        bigFontWidths = null;
        numberFontWidths = null;
        smallCharMap = null;
        fullCharMap = null;

        System.gc();
        initFullCharMap();
        initSmallCharMap();

        smallFont = new Sprite("/small_font.png", "/small_font.off", screenHeight, screenWidth);
        if (smallFont == null)
        {
            return false;
        }

        bigFont = new Sprite("/big_font.png", "/big_font.off", screenHeight, screenWidth);
        if (bigFont == null)
        {
            return false;
        }

        numberFont = new Sprite("/numbers.png", "/numbers.off", screenHeight, screenWidth);
        if (numberFont == null)
        {
            return false;
        }

        // The 0xE0 header bytes of each .fnt file are read into this buffer only to move past
        // them; the three files reuse the same buffer.
        byte[] fontProps = new byte[0xE0];
        int idx = 0;

        // Small font widths
        InputStream is = getClass().getResourceAsStream("/small_font.fnt");
        DataInputStream dis = new DataInputStream(is);
        try
        {
            // Layout read here: glyph count, height and one more int, then 0xE0 header bytes, then
            // for each glyph a byte, a 16-bit width and an int, of which only the width is kept.
            int numChars = dis.readInt();
            smallFontHeight = dis.readInt();
            // The stored height is reduced by 3; for example, a stored 15 gives a small font
            // height of 12.
            smallFontHeight -= 3;
            dis.readInt();

            idx = 0;
            while (idx < 0xE0)
            {
                fontProps[idx] = dis.readByte();
                ++idx;
            }
            smallFontWidths = new short[numChars];
            idx = 0;
            while (idx < numChars)
            {
                dis.readByte();
                smallFontWidths[idx] = dis.readShort();
                dis.readInt();
                ++idx;
            }
            dis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // Big font widths
        is = getClass().getResourceAsStream("/big_font.fnt");
        DataInputStream dis2 = new DataInputStream(is);
        try
        {
            int numChars = dis2.readInt();
            bigFontHeight = dis2.readInt();
            // The value read from the file is replaced, so the big font height is always the small
            // font height plus 4; a small font height of 12 gives 16. The small font must
            // therefore be read first.
            bigFontHeight = smallFontHeight + 4;
            dis2.readInt();

            idx = 0;
            while (idx < 0xE0)
            {
                fontProps[idx] = dis2.readByte();
                ++idx;
            }

            bigFontWidths = new short[numChars];
            idx = 0;
            while (idx < numChars)
            {
                dis2.readByte();
                bigFontWidths[idx] = dis2.readShort();
                dis2.readInt();
                ++idx;
            }
            dis2.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // Number font widths
        InputStream is3 = getClass().getResourceAsStream("/numbers.fnt");
        DataInputStream dis3 = new DataInputStream(is3);
        try
        {
            int numChars = dis3.readInt();
            // Only the number font keeps the height stored in its file unchanged.
            numberFontHeight = dis3.readInt();
            dis3.readInt();

            idx = 0;
            while (idx < 0xE0)
            {
                fontProps[idx] = dis3.readByte();
                ++idx;
            }

            numberFontWidths = new short[numChars];
            for (idx = 0; idx < numChars; ++idx)
            {
                dis3.readByte();
                numberFontWidths[idx] = dis3.readShort();
                dis3.readInt();
            }
            dis3.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        System.gc();
        return true;
    }

    /**
     * Type 0 is the small font, 1 the big font, and any other value the number font, as in the
     * other text methods.
     */
    public int getFontHeight(int font_type)
    {
        if (font_type == 0)
        {
            return smallFontHeight;
        }
        if (font_type == 1)
        {
            return bigFontHeight;
        }
        return numberFontHeight;
    }

    /**
     * Sums widths with the same spacing rule as drawGlyphs, so the result is the exact advance
     * drawText uses for alignment. Example in the small font: glyphs of widths 6 and 5 plus a
     * space of width 4 give 5 + 4 + 4 = 13. Every glyph index must be below the length of that
     * font's width table.
     */
    public int measureGlyphs(short[] glyphArray, int font_index)
    {
        int offset = 0;
        if (font_index == 0)
        {
            for (int i = 0; i < glyphArray.length; ++i)
            {
                offset += smallFontWidths[glyphArray[i]];
                if (glyphArray[i] != 0)
                {
                    --offset;
                }
            }
        }
        else if (font_index == 1)
        {
            for (int i = 0; i < glyphArray.length; ++i)
            {
                offset += bigFontWidths[glyphArray[i]];
            }
        }
        else
        {
            for (int i = 0; i < glyphArray.length; ++i)
            {
                offset += numberFontWidths[glyphArray[i]];
                if (glyphArray[i] != 0)
                {
                    ++offset;
                }
            }
        }
        return offset;
    }

    /**
     * Measures length glyphs starting at startIndex with the same rules as measureGlyphs, for the
     * small and big fonts only; any other font index returns 0. The range must lie inside
     * glyphArray.
     */
    public int measureGlyphRange(short[] glyphArray, int startIndex, int length, int font_index)
    {
        int total = 0;
        int bound = startIndex + length;
        if (font_index == 0)
        {
            for (int i = startIndex; i < bound; ++i)
            {
                total += smallFontWidths[glyphArray[i]];
                if (glyphArray[i] != 0)
                {
                    --total;
                }
            }
        }
        else if (font_index == 1)
        {
            for (int i = startIndex; i < bound; ++i)
            {
                total += bigFontWidths[glyphArray[i]];
            }
        }
        return total;
    }

}
