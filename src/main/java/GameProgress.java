import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Progress, timing and stats for the game, kept as record 1 of a record store.
 */
class GameProgress
{

    MainCanvas game;
    long startTime;
    long elapsed;
    long bestTime;
    int attempts;
    int lap;
    int complete;
    String playerName;
    String separator;
    String note;
    int flags[];
    Point stats[];
    public static int statCount = 6;
    static String saveName = "";
    ItemState items[];
    int mode;
    int total;
    int itemCount;
    int slotCount;

    /**
     * Complete only when all four flags are nonzero; also stores the result in complete.
     */
    boolean checkComplete()
    {
        for(int i = 0; i < 4; i++)
            if(flags[i] == 0)
            {
                complete = 0;
                return false;
            }

        complete = 1;
        return true;
    }

    /**
     * Every start of the timer counts as a new attempt.
     */
    void startTimer()
    {
        startTime = System.currentTimeMillis();
        attempts++;
    }

    void updateTime()
    {
        elapsed = System.currentTimeMillis() - startTime;
        // bestTime keeps the largest elapsed value seen.
        if(bestTime < elapsed)
            bestTime = elapsed;
    }

    /**
     * Pads single digits, so 7 becomes "07"; values of 100 or more stay longer, such as "123".
     */
    String twoDigits(long l)
    {
        if(l < 10L)
            return new StringBuffer().append("0").append(l).toString();
        else
            return new StringBuffer().append("").append(l).toString();
    }

    String buildStatus()
    {
        updateTime();
        // Hours wrap at 60. For example, elapsed = 3,723,000 ms shows as 01:02:03. Lines are
        // separated by '|'.
        String s = new StringBuffer().append(game.strings.strings[57]).append(" ").append(twoDigits(elapsed / 1000L / 60L / 60L % 60L)).append(":").append(twoDigits(elapsed / 1000L / 60L % 60L)).append(":").append(twoDigits(elapsed / 1000L % 60L)).append("|").append(game.strings.strings[58]).append(" ").append(attempts).append("|").append(game.strings.strings[59]).append(" ").append(twoDigits(bestTime / 1000L / 60L / 60L % 60L)).append(":").append(twoDigits(bestTime / 1000L / 60L % 60L)).append(":").append(twoDigits(bestTime / 1000L % 60L)).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[69]).append(": x").append(lap).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[62]).append(": ").append(stats[0].y).append(" ").append(game.strings.strings[48]).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[63]).append(": ").append(stats[1].y).append(" ").append(game.strings.strings[48]).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[64]).append(": ").append(stats[2].y).append(" ").append(game.strings.strings[48]).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[65]).append(": ").append(stats[3].y).append(" ").append(game.strings.strings[48]).append("|").toString();
        // Stat 5 is listed before stat 4.
        s = new StringBuffer().append(s).append(game.strings.strings[66]).append(": ").append(stats[5].y).append(" ").append(game.strings.strings[48]).append("|").toString();
        s = new StringBuffer().append(s).append(game.strings.strings[68]).append(": ").append(stats[4].y).append(" ").append(game.strings.strings[48]).toString();
        return s;
    }

    // Ranks the first i items by score, then by order; gaps between ranks are closed afterwards.
    void rankItems(int i, int ai[], int ai1[])
    {
        // Rank = number of items with a higher score, or the same score and a higher order. Equal
        // score and order share a rank.
        int ai2[] = new int[i];
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            int l = 0;
            for(int i1 = 0; i1 < i; i1++)
                if(items[k].score < items[i1].score)
                    l++;
                else
                if(items[k].score == items[i1].score && items[k].order < items[i1].order)
                    l++;

            ai2[k] = l;
        }

        j = 0;
        // Lists item indices by rank in ai and the raw rank in ai1. Items with the same rank keep
        // index order.
        for(int j1 = 0; j1 < i; j1++)
        {
            for(int k1 = 0; k1 < i; k1++)
                if(ai2[k1] == j1)
                {
                    ai[j] = k1;
                    ai1[j] = ai2[k1];
                    j++;
                }

        }

        // Closes gaps by subtracting the largest gap found so far. The comparison uses the already
        // adjusted previous rank, so raw ranks 0,0,2,2,4 become 0,0,1,1,2. ai and ai1 need room
        // for i entries, and i is at most 8.
        int k = 0;
        for(int l1 = 0; l1 < i; l1++)
        {
            if(l1 > 0 && ai1[l1] > ai1[l1 - 1] + 1 && k < ai1[l1] - ai1[l1 - 1] - 1)
                k = ai1[l1] - ai1[l1 - 1] - 1;
            ai1[l1] -= k;
        }

    }

    /**
     * Replaces all eight slots and starts the timer, which counts an attempt.
     */
    void initItems()
    {
        items = null;
        items = new ItemState[8];
        for(int i = 0; i < 8; i++)
            items[i] = new ItemState();

        startTimer();
    }

    /**
     * i must not exceed 8. Items past i keep their current state.
     */
    void setItemCount(int i)
    {
        total = i;
        itemCount = i;
        for(int j = 0; j < i; j++)
        {
            items[j].active = true;
            items[j].level = 3;
            items[j].order = 0;
            items[j].score = 0;
            items[j].hits = 0;
            items[j].misses = 0;
            items[j].bonus = 0;
            items[j].speed = 1;
        }

    }

    void reset()
    {
        for(int i = 0; i < statCount; i++)
        {
            stats[i].y = 0;
            stats[i].x = 0;
        }

        lap = 1;
        attempts = 1;
        // bestTime is set to the current elapsed value rather than to zero.
        bestTime = elapsed;
    }

    /**
     * Defaults are set first and then overlaid by the saved record. If nothing was loaded, the
     * current values are written back.
     */
    public GameProgress(MainCanvas canvas)
    {
        game = null;
        complete = 0;
        playerName = new String("EMA Player");
        separator = new String("+");
        note = "";
        flags = new int[4];
        mode = 1;
        game = canvas;
        saveName = "mtv_ema_2006_save";
        stats = new Point[statCount];
        for(int i = 0; i < statCount; i++)
            stats[i] = new Point();

        reset();
        boolean flag = false;
        RecordStore recordstore = null;
        try
        {
            // With create set to false, a missing store throws and is handled by the catch.
            recordstore = RecordStore.openRecordStore(saveName, false);
            if(recordstore.getNumRecords() > 0)
            {
                byte abyte0[] = recordstore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
                // Read order must match save() exactly: six stat pairs, two longs, five ints, four
                // flags, three UTF strings, then 4 + 4 bytes.
                for(int j = 0; j < statCount; j++)
                {
                    stats[j].y = datainputstream.readInt();
                    stats[j].x = datainputstream.readInt();
                    // The x value of stat 5 is never restored and always starts at 0.
                    if(j == 5)
                        stats[j].x = 0;
                }

                elapsed = datainputstream.readLong();
                bestTime = datainputstream.readLong();
                attempts = datainputstream.readInt();
                mode = datainputstream.readInt();
                lap = datainputstream.readInt();
                complete = datainputstream.readInt();
                game.difficulty = datainputstream.readInt();
                for(int k = 0; k < 4; k++)
                    flags[k] = datainputstream.readInt();

                // A saved lap of 0 is treated as 1.
                if(lap == 0)
                    lap = 1;
                separator = datainputstream.readUTF();
                playerName = datainputstream.readUTF();
                note = datainputstream.readUTF();
                byte abyte1[] = new byte[4];
                byte abyte2[] = new byte[4];
                for(int l = 0; l < 4; l++)
                    abyte1[l] = datainputstream.readByte();

                for(int i1 = 0; i1 < 4; i1++)
                    abyte2[i1] = datainputstream.readByte();

                // The chart is created here if needed so the saved bytes have a place to go.
                // loadedCategoryScores receives the same bytes as categoryScores.
                if(game.chart == null)
                    game.chart = new HudRenderer(game);
                System.arraycopy(abyte1, 0, game.chart.resultCounts, 0, 4);
                System.arraycopy(abyte2, 0, game.chart.categoryScores, 0, 4);
                System.arraycopy(abyte2, 0, game.chart.loadedCategoryScores, 0, 4);
                flag = true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.err.println(new StringBuffer().append("TheRecordException: ").append(exception).toString());
            try { recordstore.closeRecordStore(); }
            catch(Exception closeexception) { }
        }
        // Runs for a missing, empty or unreadable store, so a record exists on the next start.
        if(!flag)
            save();
        if(game.chart == null)
            game.chart = new HudRenderer(game);
    }

    void save()
    {
        RecordStore recordstore = null;
        try
        {
            // The store is created if absent. Record 1 is overwritten when present; otherwise
            // addRecord adds it, and the first id in a fresh store is 1.
            recordstore = RecordStore.openRecordStore(saveName, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(400);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < statCount; i++)
            {
                dataoutputstream.writeInt(stats[i].y);
                dataoutputstream.writeInt(stats[i].x);
            }

            dataoutputstream.writeLong(elapsed);
            dataoutputstream.writeLong(bestTime);
            dataoutputstream.writeInt(attempts);
            dataoutputstream.writeInt(mode);
            dataoutputstream.writeInt(lap);
            dataoutputstream.writeInt(complete);
            dataoutputstream.writeInt(game.difficulty);
            for(int j = 0; j < 4; j++)
                dataoutputstream.writeInt(flags[j]);

            // writeUTF cannot take null, so null and empty strings are replaced with defaults
            // before writing.
            if(separator == null)
                separator = new String("+");
            else
            if(separator.length() <= 0)
                separator = "+";
            dataoutputstream.writeUTF(separator);
            if(playerName == null)
                playerName = new String("EMA Player");
            else
            if(playerName.length() <= 0)
                playerName = "EMA Player";
            dataoutputstream.writeUTF(playerName);
            if(note == null)
                note = new String("");
            dataoutputstream.writeUTF(note);
            if(game.chart == null)
                game.chart = new HudRenderer(game);
            game.chart.onIdle();
            // Only resultCounts and categoryScores are stored. On load, loadedCategoryScores is
            // filled from categoryScores.
            dataoutputstream.write(game.chart.resultCounts, 0, 4);
            dataoutputstream.write(game.chart.categoryScores, 0, 4);
            dataoutputstream.flush();
            dataoutputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            try
            {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            catch(Exception exception1)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            try { recordstore.closeRecordStore(); }
            catch(Exception closeexception) { }
        }
    }
}
