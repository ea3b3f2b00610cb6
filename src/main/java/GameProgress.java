/*
 * Keeps a play session's progress: six stat pairs, elapsed and longest times, attempt and lap
 * counts, four completion flags, three strings and eight ItemState entries that rankItems orders
 * by score. The constructor sets defaults and calls reset, then tries to read record 1 of a
 * RecordStore; if no record is read it writes one through save. The constructor and save must use
 * the same field order, because the record is a plain sequence of ints, longs, UTF strings and
 * bytes. The record also carries the chart's resultCounts and categoryScores, so game.chart is
 * created here when it is still null. buildStatus builds a '|'-separated summary from entries of
 * game.strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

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
    /**
     * Length of stats, and the number of (y, x) int pairs at the start of the saved record.
     */
    public static int statCount = 6;
    /**
     * Static, so the name the constructor assigns is shared by every instance.
     */
    static String saveName = "";
    ItemState items[];
    int mode;
    int total;
    int itemCount;
    int slotCount;

    /**
     * complete mirrors the result. It is 1 only when all four flags are nonzero, and the first
     * zero flag stops the scan and sets it to 0.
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

    void startTimer()
    {
        startTime = System.currentTimeMillis();
        // Each timer start counts as one more attempt.
        attempts++;
    }

    void updateTime()
    {
        elapsed = System.currentTimeMillis() - startTime;
        // bestTime keeps the largest elapsed value seen. For example, with bestTime 5000 and
        // elapsed 7000 it becomes 7000.
        if(bestTime < elapsed)
            bestTime = elapsed;
    }

    String twoDigits(long value)
    {
        // Values below 10 get one leading zero, so 7 gives "07" and 42 gives "42".
        if(value < 10L)
            return "0" + value;
        else
            return "" + value;
    }

    String buildStatus()
    {
        updateTime();
        // Each time field is taken mod 60. For example, elapsed 3725000 ms gives 3725 s, which
        // shows as 01:02:05.
        String s = game.strings.strings[57] + " " + twoDigits(elapsed / 1000L / 60L / 60L % 60L) + ":"
            + twoDigits(elapsed / 1000L / 60L % 60L) + ":" + twoDigits(elapsed / 1000L % 60L) + "|"
            + game.strings.strings[58] + " " + attempts + "|"
            + game.strings.strings[59] + " " + twoDigits(bestTime / 1000L / 60L / 60L % 60L) + ":"
            + twoDigits(bestTime / 1000L / 60L % 60L) + ":" + twoDigits(bestTime / 1000L % 60L) + "|";
        s = s + game.strings.strings[69] + ": x" + lap + "|";
        s = s + game.strings.strings[62] + ": " + stats[0].y + " " + game.strings.strings[48] + "|";
        s = s + game.strings.strings[63] + ": " + stats[1].y + " " + game.strings.strings[48] + "|";
        s = s + game.strings.strings[64] + ": " + stats[2].y + " " + game.strings.strings[48] + "|";
        s = s + game.strings.strings[65] + ": " + stats[3].y + " " + game.strings.strings[48] + "|";
        // stats[5] is listed before stats[4]. Every line pairs a label with a y value and the same
        // unit label, strings[48].
        s = s + game.strings.strings[66] + ": " + stats[5].y + " " + game.strings.strings[48] + "|";
        s = s + game.strings.strings[68] + ": " + stats[4].y + " " + game.strings.strings[48];
        return s;
    }

    // Ranks the first count items by score, then by timeLeft; gaps between ranks are closed
    // afterwards.
    void rankItems(int count, int ranking[], int ranks[])
    {
        // Rank = number of items with a higher score, or the same score and more timeLeft.
        // Equal score and timeLeft share a rank.
        int rawRanks[] = new int[count];
        int next = 0;
        for(int item = 0; item < count; item++)
        {
            int rank = 0;
            // The item never counts itself, so raw ranks lie in 0 to count−1. For scores 9,7,7
            // with timeLeft 0,4,2, the raw ranks are 0,1,2.
            for(int other = 0; other < count; other++)
                if(items[item].score < items[other].score)
                    rank++;
                else
                if(items[item].score == items[other].score && items[item].timeLeft < items[other].timeLeft)
                    rank++;

            rawRanks[item] = rank;
        }

        next = 0;
        // Lists item indices by rank in ranking and the raw rank in ranks. Items with the same rank
        // keep index order.
        for(int rank = 0; rank < count; rank++)
        {
            for(int item = 0; item < count; item++)
                if(rawRanks[item] == rank)
                {
                    // Every raw rank is below count, so the outer loop places each item exactly
                    // once and next ends at count.
                    ranking[next] = item;
                    ranks[next] = rawRanks[item];
                    next++;
                }

        }

        // Closes gaps by subtracting the largest gap found so far. The comparison uses the already
        // adjusted previous rank, so raw ranks 0,0,2,2,4 become 0,0,1,1,2. ranking and ranks need
        // room for count entries, and count is at most 8.
        int gap = 0;
        for(int i = 0; i < count; i++)
        {
            if(i > 0 && ranks[i] > ranks[i - 1] + 1 && gap < ranks[i] - ranks[i - 1] - 1)
                gap = ranks[i] - ranks[i - 1] - 1;
            ranks[i] -= gap;
        }

    }

    void initItems()
    {
        // Eight entries are always allocated, whatever setItemCount is later given.
        items = new ItemState[8];
        for(int i = 0; i < 8; i++)
            items[i] = new ItemState();

        startTimer();
    }

    /**
     * Resets only the first i entries and leaves the others as they were. An i above 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    void setItemCount(int i)
    {
        total = i;
        itemCount = i;
        for(int j = 0; j < i; j++)
        {
            items[j].active = true;
            items[j].level = 3;
            items[j].timeLeft = 0;
            items[j].score = 0;
            items[j].hits = 0;
            items[j].misses = 0;
            items[j].average = 0;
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
        // At construction elapsed is still 0, so bestTime starts at 0 until a load or updateTime
        // changes it.
        bestTime = elapsed;
    }

    public GameProgress(MainCanvas canvas)
    {
        complete = 0;
        playerName = "EMA Player";
        separator = "+";
        note = "";
        flags = new int[4];
        mode = 1;
        game = canvas;
        saveName = "mtv_ema_2006_save";
        stats = new Point[statCount];
        for(int i = 0; i < statCount; i++)
            stats[i] = new Point();

        // Defaults are set first, so a successful load below overwrites them field by field.
        reset();
        boolean loaded = false;
        RecordStore store = null;
        try
        {
            // With false the store is not created. A missing store throws, the catch below handles
            // it, and loaded stays false so save creates the store.
            store = RecordStore.openRecordStore(saveName, false);
            if(store.getNumRecords() > 0)
            {
                // Record IDs start at 1, and save writes to the same ID.
                byte record[] = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                for(int j = 0; j < statCount; j++)
                {
                    stats[j].y = in.readInt();
                    stats[j].x = in.readInt();
                    // Whatever was stored for stats[5].x is cleared on load.
                    if(j == 5)
                        stats[j].x = 0;
                }

                elapsed = in.readLong();
                bestTime = in.readLong();
                attempts = in.readInt();
                mode = in.readInt();
                lap = in.readInt();
                complete = in.readInt();
                // The stored difficulty goes straight into the canvas.
                game.difficulty = in.readInt();
                for(int k = 0; k < 4; k++)
                    flags[k] = in.readInt();

                // A stored lap of 0 becomes 1, the value reset uses.
                if(lap == 0)
                    lap = 1;
                // These three strings must be read in the order save writes them.
                separator = in.readUTF();
                playerName = in.readUTF();
                note = in.readUTF();
                byte resultBytes[] = new byte[4];
                byte scoreBytes[] = new byte[4];
                for(int l = 0; l < 4; l++)
                    resultBytes[l] = in.readByte();

                for(int i1 = 0; i1 < 4; i1++)
                    scoreBytes[i1] = in.readByte();

                // The chart is created here if needed so the saved bytes have a place to go.
                // loadedCategoryScores receives the same bytes as categoryScores.
                if(game.chart == null)
                    game.chart = new HudRenderer(game);
                System.arraycopy(resultBytes, 0, game.chart.resultCounts, 0, 4);
                System.arraycopy(scoreBytes, 0, game.chart.categoryScores, 0, 4);
                System.arraycopy(scoreBytes, 0, game.chart.loadedCategoryScores, 0, 4);
                loaded = true;
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // Any failure, including a short record, lands here. Fields read before the failure
            // keep their loaded values while loaded stays false, so save rewrites the record with
            // that mix. If opening failed, store is null, and the inner catch absorbs the close
            // error.
            System.err.println("TheRecordException: " + e);
            try { store.closeRecordStore(); }
            catch(Exception ignored) { }
        }
        if(!loaded)
            save();
        // This still ensures a chart when save failed before it created one.
        if(game.chart == null)
            game.chart = new HudRenderer(game);
    }

    /**
     * Record layout: six (y, x) int pairs, the elapsed and best longs, attempts, mode, lap,
     * complete and difficulty ints, four flag ints, the separator, name and note UTF strings, then
     * 4 result bytes and 4 score bytes.
     */
    void save()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(saveName, true);
            // 400 is only the starting capacity; the stream grows if needed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(400);
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < statCount; i++)
            {
                out.writeInt(stats[i].y);
                out.writeInt(stats[i].x);
            }

            out.writeLong(elapsed);
            out.writeLong(bestTime);
            out.writeInt(attempts);
            out.writeInt(mode);
            out.writeInt(lap);
            out.writeInt(complete);
            out.writeInt(game.difficulty);
            for(int j = 0; j < 4; j++)
                out.writeInt(flags[j]);

            // A null or empty separator or player name is replaced with its default in the field
            // itself, not just in the record.
            if(separator == null)
                separator = "+";
            else
            if(separator.length() <= 0)
                separator = "+";
            out.writeUTF(separator);
            if(playerName == null)
                playerName = "EMA Player";
            else
            if(playerName.length() <= 0)
                playerName = "EMA Player";
            out.writeUTF(playerName);
            if(note == null)
                note = "";
            out.writeUTF(note);
            if(game.chart == null)
                game.chart = new HudRenderer(game);
            // onIdle has an empty body in HudRenderer.
            game.chart.onIdle();
            // Only resultCounts and categoryScores are stored. On load, loadedCategoryScores is
            // filled from categoryScores.
            out.write(game.chart.resultCounts, 0, 4);
            out.write(game.chart.categoryScores, 0, 4);
            out.flush();
            out.close();
            byte record[] = bytes.toByteArray();
            try
            {
                // setRecord throws when record 1 does not exist, so addRecord creates it; in an
                // empty store the new record gets ID 1.
                store.setRecord(1, record, 0, record.length);
            }
            catch(Exception e)
            {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // Save failures are silent. store is null if opening failed, and the inner catch
            // absorbs that.
            try { store.closeRecordStore(); }
            catch(Exception ignored) { }
        }
    }
}
