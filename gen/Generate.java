/*
 * Builds the game's resource files in one pass of main, each step writing straight into OUT: a
 * string table and four question files from text read through lines, three bitmap fonts,
 * flat-colour sprite sheets, plain images, a tile strip and its map, and identical silent sound
 * files. writeFont and writeSprite each draw a single-row PNG sheet and hand the same { width,
 * height, x } frame layout to writeFrames for the .off table. The string, question, frame and map
 * files use little-endian shorts through writeShort, while the .fnt file is written big-endian
 * through DataOutputStream. Nothing is read back, so running it again overwrites every file.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources from the plain text beside this file:
 * strings.bin from strings.txt, the four question files from their .txt, the three bitmap fonts
 * drawn from an installed sans-serif font, and blank placeholder art, tile map and silent sounds.
 * Run from the repository root: java gen/Generate.java
 */
public class Generate
{
    /**
     * A relative path, resolved against the working directory; every writer puts its output here.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException
    {
        // The boolean result is ignored, so an existing directory is fine, and a failure to create
        // it only shows when the first write throws.
        OUT.mkdirs();
        writeStrings();
        // Each name is read from gen/<name>.txt and written under the bare name, without an
        // extension.
        for (String name : new String[] { "text_questions", "image_questions", "tf_questions", "pt_questions" })
            writeQuestions(name);
        // Glyph order of FontCanvas: ASCII from the space on, then the accented letters of its maps
        String ascii = "";
        // Covers code points 0x20 to 0x7E, 95 characters, so the space is glyph 0 and 'A' is glyph
        // 33.
        for (char c = ' '; c <= '~'; c++)
            ascii += c;
        // Plain 10-point glyphs in 13-pixel frames, with 14 as the height stored in the .fnt;
        // inserting or reordering a character shifts the index of every glyph after it.
        writeFont("small_font", ascii + "\u2026\u0152\u0153\u00A1\u00A3\u00A9\u00AA\u00BA\u00BF\u00C0\u00C1\u00C2\u00C3"
                  + "\u00C4\u00C5\u00C7\u00C8\u00C9\u00CA\u00CC\u00CD\u00CE\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9"
                  + "\u00DA\u00DB\u00DC\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E7\u00E8\u00E9\u00EA\u00EC\u00ED"
                  + "\u00EE\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC", Font.PLAIN, 10, 13, 14, 1);
        // Keeps indices 0 to 32 (space to '@') and 59 on ('[' to '~'), dropping the 26 capitals,
        // so the big font starts with 69 ASCII glyphs and its accented letters are lower case.
        String noCapitals = ascii.substring(0, 33) + ascii.substring(59);
        writeFont("big_font", noCapitals + "\u2026\u0153\u00A1\u00A3\u00A9\u00BF\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4"
                  + "\u00E5\u00E7\u00E8\u00E9\u00EA\u00EC\u00ED\u00EE\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA"
                  + "\u00FB\u00FC", Font.BOLD, 12, 15, 15, 0);
        // Glyph 0 is the space and digit d is glyph d + 1; an extra of -1 makes each frame one
        // pixel narrower than the font's advance.
        writeFont("numbers", " 0123456789", Font.BOLD, 14, 16, 16, -1);

        // Sprite sheets: frame sizes are the ones the game lays out with
        int[][] dataset1 = new int[39][];
        // 39 frames, indexed as the game asks for them; frames 0 and 1 are 28 x 28, which also
        // makes this the sheet's height.
        dataset1[0] = new int[] { 28, 28, 0x3050C0 };
        dataset1[1] = new int[] { 28, 28, 0x5070E0 };
        // Frames 2 to 4, 5 to 7 and 8 to 10 each get one of three colours.
        for (int i = 2; i <= 10; i++)
            dataset1[i] = new int[] { 18, 18, i <= 4 ? 0x40B040 : i <= 7 ? 0x404040 : 0xF0E040 };
        for (int i = 11; i <= 18; i++)
            dataset1[i] = new int[] { 20, 24, i <= 14 ? 0xFF8ED4 : 0x803080 };
        // Fills 19 to 38 with 8 x 8 boxes first; the assignments below overwrite 27 to 30, 34 and
        // 35, so they must stay after this loop.
        for (int i = 19; i <= 38; i++)
            dataset1[i] = new int[] { 8, 8, 0x606060 };
        dataset1[27] = new int[] { 12, 10, 0xF0E040 };
        dataset1[28] = new int[] { 12, 10, 0x505050 };
        // 29 and 30 take the lighter colour and 34 and 35 the darker, split by i < 34.
        for (int i : new int[] { 29, 30, 34, 35 })
            dataset1[i] = new int[] { 16, 8, i < 34 ? 0xA0A0F0 : 0x606080 };
        writeSprite("dataset1", dataset1);
        writeSprite("ema_award", new int[][] { { 64, 64, 0xE0B030 } });
        // The sheet takes the tallest frame's 100 pixels, so the 90-pixel first frame leaves ten
        // transparent rows under it.
        writeSprite("dataset2", new int[][] { { 176, 90, 0x302060 }, { 116, 100, 0xC04040 }, { 116, 100, 0x40C040 },
                                              { 116, 100, 0xC040C0 }, { 116, 100, 0x4040C0 } });
        int[] colors = { 0xFF0000, 0x00FF00, 0xFF00FF, 0x0000FF };
        int[][] chart = new int[20][];
        for (int i = 0; i < 4; i++)
        {
            // Five frames per colour at i * 5 + k: colour 2 puts its 30 x 96 bar at frame 10 and
            // its 30 x 10 piece at frame 14.
            chart[i * 5] = new int[] { 30, 96, colors[i] };
            chart[i * 5 + 1] = new int[] { 20, 12, colors[i] };
            chart[i * 5 + 2] = new int[] { 30, 6, colors[i] };
            chart[i * 5 + 3] = new int[] { 30, 8, colors[i] };
            chart[i * 5 + 4] = new int[] { 30, 10, colors[i] };
        }
        writeSprite("barchart", chart);

        // writeImage makes opaque images of one flat colour, unlike the transparent sprite sheets.
        writeImage("blaze.png", 120, 60, 0x202020);
        writeImage("MTV_logo.png", 120, 80, 0x404040);
        writeImage("ema_splash.png", 140, 100, 0x2080A0);
        writeImage("sound_on.png", 32, 32, 0x40A040);
        writeImage("sound_off.png", 32, 32, 0xA04040);
        writeImage("sound_box.png", 48, 48, 0xE0E0E0);
        // pic1 to pic4 step each channel by 0x10, from 0x909090 to 0xC0C0C0, never carrying into
        // the next channel.
        for (int i = 1; i <= 4; i++)
            writeImage("pic" + i + ".png", 100, 60, 0x808080 + i * 0x101010);
        // The tile sheet is a strip of 16 x 16 tiles, tile 1 at the top; tile 30 fills the text box
        BufferedImage tiles = new BufferedImage(16, 64 * 16, BufferedImage.TYPE_INT_ARGB);
        // The strip is 16 pixels wide and 64 tiles, 1024 pixels, tall.
        Graphics2D g = tiles.createGraphics();
        for (int i = 1; i <= 64; i++)
        {
            g.setColor(new Color(i == 30 ? 0x000000 : 0x201838));
            // Tile i starts at y = (i - 1) * 16, so tile 30 occupies rows 464 to 479.
            g.fillRect(0, (i - 1) * 16, 16, 16);
        }
        ImageIO.write(tiles, "png", new File(OUT, "background_tiles.png"));
        writeMap();

        // Silent sounds: a MIDI file of one empty track, and a ringtone of no notes
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        byte[] ringtone = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x00 };
        // The same two arrays are written under every sound name, so all four cues are identical.
        for (String name : new String[] { "MTVAwards2", "MTVBlipp2", "MTVBlopp4", "MTVBlipp3" })
        {
            Files.write(new File(OUT, name + ".mid").toPath(), midi);
            Files.write(new File(OUT, name + ".ott").toPath(), ringtone);
        }
    }

    /**
     * Reads gen/<name> as UTF-8 relative to the working directory and keeps lines in file order,
     * dropping empty ones and those starting with '#'; lines of only spaces are kept as records.
     */
    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File("gen", name).toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && line.length() > 0)
                result.add(line);
        return result;
    }

    /**
     * Little-endian, low byte first. Only the low 16 bits survive, so 70000 is written as 0x1170
     * and -1 as 0xFF 0xFF.
     */
    static void writeShort(ByteArrayOutputStream out, int value)
    {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** Table 0 of StringTable: count, offset of the table in shorts, offsets, zero-ended UTF-16LE. */
    static void writeStrings() throws IOException
    {
        // Fixed at 159 slots: an index outside 0 to 158 throws, as does a line with no '='
        // (indexOf gives -1). A repeated index keeps the later line, and only the first '='
        // splits, so texts may contain '='.
        String[] texts = new String[159];
        for (String line : lines("strings.txt"))
        {
            int eq = line.indexOf('=');
            texts[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A header of three shorts: 1, the slot count, then 3, which points just past these three
        // shorts.
        writeShort(out, 1);
        writeShort(out, texts.length);
        writeShort(out, 3);
        // Offsets count shorts from the start of the offset table, so the first text starts right
        // after the 159 offsets: a 4-character text in slot 0 gives offsets 159 and then 164.
        int offset = texts.length;
        for (String text : texts)
        {
            writeShort(out, offset);
            // An unset slot still takes one short for its terminator, so every index reads as an
            // empty string.
            offset += (text == null ? 0 : text.length()) + 1;
        }
        for (String text : texts)
        {
            // length() counts UTF-16 code units, so a character outside the basic plane takes two
            // shorts here and is already counted twice in the offsets.
            for (char c : (text == null ? "" : text).toCharArray())
                writeShort(out, c);
            writeShort(out, 0);
        }
        Files.write(new File(OUT, "strings.bin").toPath(), out.toByteArray());
    }

    /** Record count, count + 1 offsets into the data, then the UTF-8 records. */
    static void writeQuestions(String name) throws IOException
    {
        // Each kept line is one record, in file order.
        List<String> records = lines(name + ".txt");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, records.size());
        for (String record : records)
        {
            // Offsets are byte positions in the UTF-8 data, not character counts; the final one,
            // written after the loop, is the total length, so record i spans offset i to offset i
            // + 1. Records "ab" and "c" give 2, 0, 2, 3, then the bytes abc.
            writeShort(out, data.size());
            data.write(record.getBytes(StandardCharsets.UTF_8));
        }
        writeShort(out, data.size());
        // The data follows the offset table with nothing between records.
        data.writeTo(out);
        Files.write(new File(OUT, name).toPath(), out.toByteArray());
    }

    /**
     * A font sheet (one row of white glyphs), its frame table and its .fnt: the glyph count, the
     * height, 0xE0 bytes, then a width for each glyph. extra is what the game's advance takes off
     * the width (small font 1, big 0, numbers -1), so the drawn advance is the font's own.
     */
    static void writeFont(String name, String glyphs, int style, int size, int frameHeight, int fileHeight, int extra)
        throws IOException
    {
        // SansSerif is a Java logical font, so glyph widths and shapes depend on the fonts
        // installed where this runs.
        Font font = new Font("SansSerif", style, size);
        // A 1 x 1 image only supplies a Graphics for the metrics; nothing is drawn on it.
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int[][] frames = new int[glyphs.length()][];
        int total = 0;
        for (int i = 0; i < glyphs.length(); i++)
        {
            // Each frame is { width, height, x }, x being the sum of the widths before it: widths
            // 3 and 5 give x 0 and 3 and a sheet 8 wide.
            frames[i] = new int[] { metrics.charWidth(glyphs.charAt(i)) + extra, frameHeight, total };
            total += frames[i][0];
        }
        BufferedImage sheet = new BufferedImage(total, frameHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        // Antialiasing leaves partially transparent pixels along glyph edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < glyphs.length(); i++)
            g.drawString(String.valueOf(glyphs.charAt(i)), frames[i][2], metrics.getAscent());
        ImageIO.write(sheet, "png", new File(OUT, name + ".png"));
        writeFrames(name, frames, total, frameHeight);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, unlike writeShort.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(glyphs.length());
        out.writeInt(fileHeight);
        out.writeInt(0);
        // 0xE0 zero bytes between the header and the widths.
        out.write(new byte[0xE0]);
        for (int[] frame : frames)
        {
            // Seven bytes per glyph: a zero byte, the frame width (with extra already added) as a
            // short, and a zero int.
            out.writeByte(0);
            out.writeShort(frame[0]);
            out.writeInt(0);
        }
        Files.write(new File(OUT, name + ".fnt").toPath(), bytes.toByteArray());
    }

    /** Frames of { width, height, colour } side by side, each a flat box with a lighter edge. */
    static void writeSprite(String name, int[][] frames) throws IOException
    {
        // The sheet is as wide as all frames together and as tall as the tallest; shorter frames
        // leave their lower rows transparent, since an ARGB image starts fully transparent.
        int total = 0;
        int height = 0;
        for (int[] frame : frames)
        {
            total += frame[0];
            height = Math.max(height, frame[1]);
        }
        BufferedImage sheet = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        int[][] placed = new int[frames.length][];
        int x = 0;
        for (int i = 0; i < frames.length; i++)
        {
            g.setColor(new Color(frames[i][2]));
            g.fillRect(x, 0, frames[i][0], frames[i][1]);
            g.setColor(new Color(frames[i][2]).brighter());
            // drawRect with width - 1 and height - 1 keeps the lighter edge inside the frame
            // instead of on its neighbour's first column.
            g.drawRect(x, 0, frames[i][0] - 1, frames[i][1] - 1);
            // The same { width, height, x } layout writeFont builds, which is what writeFrames
            // reads.
            placed[i] = new int[] { frames[i][0], frames[i][1], x };
            x += frames[i][0];
        }
        ImageIO.write(sheet, "png", new File(OUT, name + ".png"));
        writeFrames(name, placed, total, height);
    }

    /** Sprite's .off: count, width, height, then crop x, crop y, sheet x, sheet y, width, height. */
    static void writeFrames(String name, int[][] frames, int width, int height) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 6-byte header, then 12 bytes per frame: barchart's 20 frames make 246 bytes.
        writeShort(out, frames.length);
        writeShort(out, width);
        writeShort(out, height);
        for (int[] frame : frames)
        {
            // Crop offsets and sheet y are always 0 because every sheet is a single row.
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, frame[2]);
            writeShort(out, 0);
            writeShort(out, frame[0]);
            writeShort(out, frame[1]);
        }
        Files.write(new File(OUT, name + ".off").toPath(), out.toByteArray());
    }

    static void writeImage(String name, int width, int height, int color) throws IOException
    {
        // TYPE_INT_RGB has no alpha, so the whole image is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /**
     * background_tiles.map for an 11-tile-wide screen: a byte, the width, three top rows with the
     * board (tile 1), then four bottom rows with the score (tile 29) and hint marker (tile 18) rows.
     */
    static void writeMap() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header bytes 0 and the width 11; the 77 cells after them are seven rows of 11, written
        // row by row.
        out.write(0);
        out.write(11);
        // Cell i is row i / 11, column i % 11: cell 0 gets tile 1, cell 44 (row 4, column 0) tile
        // 29 and cell 55 (row 5, column 0) tile 18; every other cell is tile 2.
        for (int i = 0; i < 7 * 11; i++)
            out.write(i == 0 ? 1 : i == 3 * 11 + 11 ? 29 : i == 3 * 11 + 22 ? 18 : 2);
        Files.write(new File(OUT, "background_tiles.map").toPath(), out.toByteArray());
    }
}
