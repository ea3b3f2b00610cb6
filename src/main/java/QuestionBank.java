import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

class QuestionBank
{
    MainCanvas game;
    GameProgress progress;
    StringTable strings;
    int width;
    public short textQuestionCount;
    public short imageQuestionCount;
    public short trueFalseQuestionCount;
    public short pictureTextQuestionCount;
    public short otherCount;
    public String[] labels;
    public int lineIndex;
    public Vector wrappedLines;
    private int lineTotal;
    private String[] lines;
    public int activeOptions;
    public int currentRound;
    private Random random;
    public QuestionState state;
    public Vector catNames;
    public Vector catBounds;
    public Vector tfCatNames;
    public Vector tfCatBounds;
    public Vector pages;

    QuestionBank(int width, int height, GameProgress progress, StringTable strings, MainCanvas game)
    {
        textQuestionCount = 0;
        imageQuestionCount = 0;
        trueFalseQuestionCount = 0;
        pictureTextQuestionCount = 0;
        otherCount = 0;
        labels = null;
        pages = null;
        lineTotal = 0;
        random = new Random();
        state = new QuestionState();
        this.game = game;
        this.strings = strings;
        this.width = width;
        this.progress = progress;
        try
        {
            InputStream in = getClass().getResourceAsStream("/text_questions");
            textQuestionCount = (short)(in.read() + in.read() * 256);
            in.close();
        }
        catch (IOException e1) { e1.printStackTrace(); }
        catch (NullPointerException e2) { e2.printStackTrace(); }
        try
        {
            InputStream in = getClass().getResourceAsStream("/tf_questions");
            trueFalseQuestionCount = (short)(in.read() + in.read() * 256);
            in.close();
        }
        catch (IOException e1) { e1.printStackTrace(); }
        catch (NullPointerException e2) { e2.printStackTrace(); }
        if (FontCanvas.defaultState == 1)
        {
            try
            {
                InputStream in = getClass().getResourceAsStream("/pt_questions");
                pictureTextQuestionCount = (short)(in.read() + in.read() * 256);
                in.close();
            }
            catch (IOException e1) { e1.printStackTrace(); }
            catch (NullPointerException e2) { e2.printStackTrace(); }
        }
        if (FontCanvas.hiResMode == 1)
        {
            try
            {
                InputStream in = getClass().getResourceAsStream("/image_questions");
                imageQuestionCount = (short)(in.read() + in.read() * 256);
                in.close();
            }
            catch (IOException e1) { e1.printStackTrace(); }
            catch (NullPointerException e2) { e2.printStackTrace(); }
        }
    }

    public void layoutText(String text, Font font, int alignment)
    {
        wrapLines(font, width - MainCanvas.tileSpan, text);
        wrappedLines = new Vector(lineCount());
        for (int i = 0; i < lineCount(); i++)
            wrappedLines.addElement(lineAt(i));
        lineIndex = 0;
        wrappedLines.addElement("");
    }

    String lineAt(int index)
    {
        if (index < 0 || index >= lineTotal)
            return null;
        return lines[index];
    }

    int lineCount()
    {
        return lineTotal;
    }

    int wrapLines(Font font, int maxWidth, String text)
    {
        lineTotal = 0;
        lines = new String[128];
        String remaining = text;
        int consumed;
        while ((consumed = nextLine(font, maxWidth, remaining)) > 0)
        {
            remaining = remaining.substring(consumed);
        }
        return lineTotal;
    }

    private int nextLine(Font font, int maxWidth, String text)
    {
        int charIndex = 0;
        int lastSpaceIdx = -1;
        int extraSkip = 0;
        while (true)
        {
            char ch = '\u0000';
            if (charIndex < text.length())
                ch = text.charAt(charIndex);
            if (ch == ' ' || ch == '\u0000' || ch == '|' || ch == '\n')
            {
                String candidate = text.substring(0, charIndex);
                int lineWidth = font.stringWidth(candidate);
                if (lineWidth > maxWidth)
                {
                    if (lastSpaceIdx == -1)
                    {
                        // No break point yet: cut the single word where it fits
                        lastSpaceIdx = charIndex;
                        int testWidth;
                        do
                        {
                            String part = candidate.substring(0, lastSpaceIdx);
                            testWidth = font.stringWidth(part);
                            lastSpaceIdx--;
                        }
                        while (testWidth > maxWidth);
                        extraSkip = 1;
                    }
                    if (lineTotal < 128)
                    {
                        lines[lineTotal] = text.substring(0, lastSpaceIdx);
                        lineTotal++;
                    }
                    if (lastSpaceIdx != 0)
                        return lastSpaceIdx + 1 - extraSkip;
                    return 1;
                }
                if (ch == '\u0000' || ch == '|' || ch == '\n')
                {
                    if (lineTotal < 128)
                    {
                        lines[lineTotal] = text.substring(0, charIndex);
                        lineTotal++;
                    }
                    if (ch == '\u0000')
                        return -1;
                    return charIndex + 1;
                }
                lastSpaceIdx = charIndex;
            }
            charIndex++;
        }
    }

    public void addSection(int sectionType, Font font)
    {
        switch (sectionType)
        {
        case 0:
            {
                String desc = strings.strings[34] + "|" + strings.strings[41];
                layoutText(desc, font, 0);
                break;
            }
        case 1:
            {
                String desc = strings.strings[33] + "|" + strings.strings[37];
                layoutText(desc, font, 0);
                break;
            }
        case 2:
            {
                String desc = strings.strings[33] + "|" + strings.strings[38];
                layoutText(desc, font, 0);
                break;
            }
        case 3:
            {
                String desc = strings.strings[33] + "|" + strings.strings[39];
                layoutText(desc, font, 0);
                break;
            }
        case 4:
            {
                String desc = strings.strings[33] + "|" + strings.strings[40];
                layoutText(desc, font, 0);
                break;
            }
        }
    }

    public void setupOptions(int mode, Font font)
    {
        String content = "";
        activeOptions = 0;
        switch (mode)
        {
        case 0:
            content = state.text;
            for (int i = 0; i < 4; i++)
            {
                if (state.options[i] != "")
                    activeOptions++;
                if (progress.slotCount == 0)
                    state.optionRevealed[i] = false;
            }
            break;
        case 1:
            content = state.text;
            activeOptions = 4;
            for (int i = 0; i < 4; i++)
                state.optionRevealed[i] = false;
            state.optionActive[0] = 1;
            state.optionActive[1] = 1;
            state.optionActive[2] = 0;
            state.optionActive[3] = 0;
            break;
        case 4:
            {
                String prefix = "[" + (game.roundIndex + 1) + "/" + game.roundLength + "] ";
                content = prefix + state.text;
                for (int i = 0; i < 4; i++)
                {
                    if (state.options[i] != "")
                        activeOptions++;
                    state.optionRevealed[i] = false;
                }
                break;
            }
        }
        layoutText(content, font, 0);
        if (mode != 1 && progress.slotCount == 0)
            layoutOptions(font, 0);
    }

    public int pickIndices(int count, int poolSize, int[] result, boolean scaled)
    {
        if (count > poolSize)
            return 0;
        if (!scaled)
        {
            int[] taken = new int[poolSize];
            for (int i = 0; i < count; i++)
            {
                result[i] = (random.nextInt() >>> 1) % poolSize;
            }
            // On a collision, probe forward to the next free slot
            for (int i = 0; i < count; i++)
            {
                if (taken[result[i]] == 1)
                {
                    int slot = result[i];
                    while (taken[slot] == 1)
                    {
                        slot++;
                        slot %= poolSize;
                    }
                    taken[slot] = 1;
                    result[i] = slot;
                }
                taken[result[i]] = 1;
            }
            taken = null;
        }
        else
        {
            int[] taken = new int[poolSize];
            int[] picks = new int[count];
            for (int i = 0; i < count; i++)
            {
                picks[i] = (random.nextInt() >>> 1) % poolSize;
            }
            for (int i = 0; i < count; i++)
            {
                if (taken[picks[i]] == 1)
                {
                    int slot = picks[i];
                    while (taken[slot] == 1)
                    {
                        slot++;
                        slot %= poolSize;
                    }
                    taken[slot] = 1;
                    picks[i] = slot;
                }
                taken[picks[i]] = 1;
            }
            // Each pick expands into a block of five consecutive indices
            for (int i = 0; i < count; i++)
            {
                result[i * 5] = picks[i] * 5;
                result[i * 5 + 1] = picks[i] * 5 + 1;
                result[i * 5 + 2] = picks[i] * 5 + 2;
                result[i * 5 + 3] = picks[i] * 5 + 3;
                result[i * 5 + 4] = picks[i] * 5 + 4;
            }
            picks = null;
            taken = null;
        }
        return 1;
    }

    public void fillSequence(int length, int offset, int[] result)
    {
        for (int i = 0; i < length; i++)
            result[i] = i;
    }

    private final void resetState()
    {
        for (int i = 0; i < 4; i++)
        {
            state.optionActive[i] = 1;
            state.text = "";
            state.correctOption = 1;
            state.title = "";
        }
        for (int i = 0; i < 8; i++)
            state.options[i] = "";
    }

    final int readUnsignedShort(InputStream in) throws IOException
    {
        return (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
    }

    final void readFully(InputStream in, byte[] buffer) throws IOException
    {
        int bytesRead = 0;
        while (bytesRead < buffer.length)
        {
            int n = in.read(buffer, bytesRead, buffer.length - bytesRead);
            if (n > 0)
                bytesRead += n;
            else
                throw new IOException("Unexpected end of file.");
        }
    }

    final void readToEnd(InputStream in, byte[] buffer) throws IOException
    {
        int value = 0;
        for (int i = 0; value != -1; i++)
        {
            value = in.read();
            if (value != -1)
                buffer[i] = (byte)value;
        }
    }

    final void skipBytes(InputStream in, int count) throws IOException
    {
        int total = 0;
        while (total < count)
        {
            long skipped = in.skip(count - total);
            total += (int)skipped;
        }
    }

    int catBoundSpan(int index)
    {
        int current = ((Integer)catBounds.elementAt(index)).intValue();
        int prev = 0;
        if (index != 0)
            prev = ((Integer)catBounds.elementAt(index - 1)).intValue();
        return current - prev;
    }

    int tfCatBoundSpan(int index)
    {
        int current = ((Integer)tfCatBounds.elementAt(index)).intValue();
        int prev = 0;
        if (index != 0)
            prev = ((Integer)tfCatBounds.elementAt(index - 1)).intValue();
        return current - prev;
    }

    int catBoundBefore(int index)
    {
        if (index == 0)
            return 0;
        return ((Integer)catBounds.elementAt(index - 1)).intValue();
    }

    int tfCatBoundBefore(int index)
    {
        if (index == 0)
            return 0;
        return ((Integer)tfCatBounds.elementAt(index - 1)).intValue();
    }

    final void loadCategories()
    {
        Class cls = getClass();
        InputStream in = null;
        byte[] rawData = new byte[100];
        catNames = new Vector();
        tfCatNames = new Vector();
        catBounds = new Vector();
        tfCatBounds = new Vector();
        // Entries are written as "name;bound:"
        try
        {
            in = cls.getResourceAsStream("/cat.txt");
            readToEnd(in, rawData);
            in.close();
            String text = Utf8Decoder.decode(rawData);
            int length = text.length();
            int pos = 0;
            int nameStart = 0;
            String name = "";
            int num = 0;
            while (pos < length)
            {
                if (text.charAt(pos) == ';')
                {
                    name = text.substring(nameStart, pos);
                    nameStart = pos + 1;
                }
                if (text.charAt(pos) == ':')
                {
                    num = Integer.parseInt(text.substring(nameStart, pos));
                    catNames.addElement(name);
                    catBounds.addElement(new Integer(num));
                    num = 0;
                    nameStart = pos + 1;
                }
                pos++;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        rawData = new byte[100];
        try
        {
            in = cls.getResourceAsStream("/tf_cat.txt");
            readToEnd(in, rawData);
            in.close();
            String text = Utf8Decoder.decode(rawData);
            int length = text.length();
            int pos = 0;
            int nameStart = 0;
            String name = "";
            int num = 0;
            while (pos < length)
            {
                if (text.charAt(pos) == ';')
                {
                    name = text.substring(nameStart, pos);
                    nameStart = pos + 1;
                }
                if (text.charAt(pos) == ':')
                {
                    num = Integer.parseInt(text.substring(nameStart, pos));
                    tfCatNames.addElement(name);
                    tfCatBounds.addElement(new Integer(num));
                    num = 0;
                    nameStart = pos + 1;
                }
                pos++;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        short lastBound = (short)catBoundSpan(4);
        otherCount = (short)(textQuestionCount - lastBound);
    }

    final void readQuestion(int questionIdx, int type)
    {
        System.gc();
        InputStream in = null;
        byte[] dataBuf = null;
        String decoded = "";
        int fieldCount = 6;
        String filename = "/text_questions";
        int offset = 0;
        int readLen = 0;
        if (type == 1 || type == 2)
        {
            filename = "/image_questions";
            fieldCount = 7;
        }
        else if (type == 3)
        {
            filename = "/tf_questions";
            fieldCount = 2;
        }
        else if (type == 4)
        {
            filename = "/pt_questions";
            fieldCount = 9;
        }
        String[] fields = new String[fieldCount];
        try
        {
            in = getClass().getResourceAsStream(filename);
            System.gc();
            // Header: record count, then a table of 16-bit offsets; jump to the record's data
            int storeCount = readUnsignedShort(in);
            skipBytes(in, questionIdx * 2);
            offset = readUnsignedShort(in);
            int end = readUnsignedShort(in);
            readLen = end - offset;
            int skipRemaining = storeCount * 2 - questionIdx * 2 + offset - 2;
            skipBytes(in, skipRemaining);
            dataBuf = new byte[readLen];
            readFully(in, dataBuf);
            decoded = Utf8Decoder.decode(dataBuf);
            for (int i = 0; i < fieldCount; i++)
                fields[i] = "";
            int pos = 0;
            int segIdx = 0;
            for (pos = 0; pos < decoded.length() && segIdx < fieldCount; pos++)
            {
                if (decoded.charAt(pos) == ';')
                    segIdx++;
                else
                {
                    fields[segIdx] = fields[segIdx] + decoded.charAt(pos);
                }
            }
            if (type == 0)
            {
                state.mode = 0;
                state.setTextQuestion(fields[0], fields[1], fields[2], fields[3], fields[4], Integer.parseInt(fields[5]), game, strings);
                textQuestionCount = (short)storeCount;
            }
            else if (type == 3)
            {
                state.mode = 3;
                state.setTrueFalseQuestion(fields[0], Integer.parseInt(fields[1]), strings);
            }
            else if (type == 4)
            {
                state.mode = 4;
                state.setPictureQuestion(fields[0], fields[1], Integer.parseInt(fields[2]), fields[3], Integer.parseInt(fields[4]), fields[5], Integer.parseInt(fields[6]), fields[7], Integer.parseInt(fields[8]));
            }
            else
            {
                state.mode = type;
                imageQuestionCount = (short)storeCount;
                state.title = fields[0];
                state.setTextQuestion(fields[1], fields[2], fields[3], fields[4], fields[5], Integer.parseInt(fields[6]), game, strings);
            }
            in.close();
        }
        catch (Exception e)
        {
            System.err.println(e);
            try { in.close(); }
            catch (Exception closeError) { }
        }
        dataBuf = null;
        System.gc();
    }

    public final void loadQuestion(int index, int type)
    {
        resetState();
        currentRound = index;
        readQuestion(index, type);
    }

    public void buildLabels(int[] pageData, int totalCount)
    {
        if (totalCount >= pageData.length)
            return;
        labels = null;
        System.gc();
        int n = totalCount / 5;
        labels = new String[n];
        int idx = 5;
        for (int i = 0; i < n; i++)
        {
            int nameIdx = pageData[idx];
            if (nameIdx > ((Integer)catBounds.elementAt(2)).intValue())
                labels[i] = (String)catNames.elementAt(3);
            else if (nameIdx > ((Integer)catBounds.elementAt(1)).intValue())
                labels[i] = (String)catNames.elementAt(2);
            else if (nameIdx > ((Integer)catBounds.elementAt(0)).intValue())
                labels[i] = (String)catNames.elementAt(1);
            else
                labels[i] = (String)catNames.elementAt(0);
            idx += 6;
        }
    }

    public int tierFor(int nameIdx)
    {
        int tier = 0;
        if (nameIdx > ((Integer)catBounds.elementAt(2)).intValue())
            tier = 3;
        else if (nameIdx > ((Integer)catBounds.elementAt(1)).intValue())
            tier = 2;
        else if (nameIdx > ((Integer)catBounds.elementAt(0)).intValue())
            tier = 1;
        return tier;
    }

    public void layoutOptions(Font font, int checkFont)
    {
        lineIndex = 0;
        int x = MainCanvas.tileSpan + game.spriteSheet.frameWidth(15);
        String remaining = null;
        pages = new Vector();
        int lineLen = 1;
        int breakPos = 0;
        int activeCount = 0;
        for (int i = 0; i < 4; i++)
        {
            state.optionRevealed[i] = false;
            if (state.optionActive[i] == 1)
                activeCount++;
        }
        int optIdx = 0;
        // Split each answer into a first line and an overflow line stored at index + 4
        for (optIdx = 0; optIdx < activeCount; optIdx++)
        {
            remaining = state.options[optIdx];
            short[] glyphs = game.stringToGlyphs(remaining, checkFont);
            int pos = 0;
            while (true)
            {
                if (pos + lineLen <= glyphs.length - 1)
                {
                    int lineW = game.measureGlyphRange(glyphs, pos, lineLen, checkFont);
                    if (lineW <= width - x)
                    {
                        lineLen++;
                        if (pos + lineLen <= glyphs.length - 1 && glyphs[pos + lineLen] == 0)
                            breakPos = lineLen + 1;
                        continue;
                    }
                }
                if (pos + lineLen <= glyphs.length - 1)
                {
                    if (game.charToGlyph(' ', checkFont) != glyphs[pos + lineLen - 1])
                    {
                        if (game.charToGlyph(' ', checkFont) != glyphs[pos + lineLen])
                            lineLen = breakPos > 0 ? breakPos : lineLen - 1;
                    }
                }
                if (pos == 0)
                {
                    if (lineLen < glyphs.length)
                    {
                        state.options[optIdx] = remaining.substring(0, lineLen);
                        state.optionRevealed[optIdx] = true;
                    }
                    else
                    {
                        state.options[optIdx] = remaining.substring(pos, glyphs.length);
                        state.optionRevealed[optIdx] = false;
                    }
                }
                else
                {
                    if (pos + lineLen < glyphs.length)
                        state.options[optIdx + 4] = remaining.substring(pos, pos + lineLen);
                    else
                    {
                        state.options[optIdx + 4] = remaining.substring(pos, glyphs.length);
                        state.optionRevealed[optIdx] = true;
                    }
                }
                pos += lineLen;
                lineLen = 1;
                breakPos = 0;
                if (pos + lineLen > glyphs.length - 1)
                    break;
            }
        }
    }
}
