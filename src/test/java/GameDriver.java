/*
 * Drives the game from JUnit in the same JVM: start writes a temporary JAD, launches
 * MicroEmulator's Headless main on a new thread and polls MIDletBridge until TheMidlet is current,
 * then keeps its canvas in game. Keys go straight to the canvas's keyPressed and keyReleased with
 * short pauses, and every wait polls game fields every 20 ms under a time limit, failing the test
 * when it expires. The higher steps (choose, answerWith, playUntil) rely on the game's screen and
 * round values, such as screenId 2 for the form and 4 for a question, and on Clock keeping its
 * labels, cursor and shown flag in fields.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMidlet in MicroEmulator's Headless launcher inside the test JVM, presses keys through
 * its canvas and waits for the game's own fields to show a screen.
 */
class GameDriver
{
    /**
     * Negative codes are passed as they are to keyPressed; digit keys use the character codes '0'
     * to '9' instead.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    TheMidlet midlet;
    MainCanvas game;
    // the result the quick quiz answers are picked for
    int quickResult;

    /** Starts the game with a JAD whose Score-Server is the given host, and waits for its sound choice. */
    static GameDriver start(String scoreServer) throws Exception
    {
        File jad = File.createTempFile("quiz", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad))
        {
            out.write("MIDlet-1: Quiz, , TheMidlet\nMIDlet-Name: Quiz\nMIDlet-Vendor: Quiz developers\n"
                      + "MIDlet-Version: " + System.getProperty("midlet.version") + "\nScore-Server: " + scoreServer + "\n");
        }
        // A memory record store lasts as long as the JVM, which lets ExitTest restart the MIDlet
        // and find its saved data.
        String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "TheMidlet" };
        new Thread(() -> Headless.main(args)).start();
        GameDriver driver = new GameDriver();
        driver.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMidlet);
        driver.midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
        driver.game = driver.midlet.canvas;
        driver.waitFor("the sound choice", () -> driver.game.screenId == 7);
        return driver;
    }

    /** Starts the game and answers the sound choice (sound off), up to the main menu. */
    static GameDriver toMainMenu() throws Exception
    {
        GameDriver driver = start("127.0.0.1:9");
        driver.press(DOWN);
        driver.press(FIRE);
        driver.waitForLabel(driver.text(6));
        return driver;
    }

    String text(int index)
    {
        return game.strings.strings[index].toLowerCase();
    }

    void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 30 seconds; fail throws, so the loop never runs past the
        // limit.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    void press(int key)
    {
        // Holds the key 120 ms and waits 80 ms after release; these pauses are the only pacing
        // between presses.
        game.keyPressed(key);
        sleep(120);
        game.keyReleased(key);
        sleep(80);
    }

    void pressDigit(int digit)
    {
        // The digit's character code: 1 gives 49.
        press('0' + digit);
    }

    /** True while the menu form waits with this option, choice or line. */
    boolean showsLabel(String label)
    {
        // shown is set by select, so a label merely added to a form not yet shown doesn't count.
        return game.screenId == 2 && game.form.shown && game.form.labels.contains(label);
    }

    void waitForLabel(String label)
    {
        waitFor("the menu entry '" + label + "'", () -> showsLabel(label));
    }

    /** Moves the menu cursor to the entry. */
    void moveTo(String label)
    {
        waitForLabel(label);
        // indexOf takes the first entry with that text; DOWN moves and wraps until the cursor
        // reaches it.
        int target = game.form.labels.indexOf(label);
        while (game.form.cursor != target)
            press(DOWN);
    }

    /** From the main menu: play, past the intro, then the level menu's entry. */
    void startLevel(String entry)
    {
        choose(text(6));
        pressAndWait(FIRE);
        choose(entry);
    }

    /** Moves the menu cursor to the entry and fires. */
    void choose(String label)
    {
        moveTo(label);
        press(FIRE);
    }

    /** The message body the form shows, its lines joined by a space. */
    String body()
    {
        // Lines are joined by a space, so a phrase split across wrapped lines still matches
        // contains.
        return String.join(" ", game.form.bodyLines);
    }

    /** The question, feedback or status lines, joined by a space. */
    String boardText()
    {
        return String.join(" ", game.board.wrappedLines);
    }

    /** What the form, question and wager screens show, to see a change after a key. */
    String snapshot()
    {
        // A change in any of these parts counts as a new screen for pressAndWait and playUntil.
        return game.screenId + " " + game.form.shown + " " + game.form.labels + body() + game.form.image + " "
               + game.roundState + " " + game.roundIndex + " " + game.inputMode + " " + game.board.wrappedLines;
    }

    /** Presses the key and waits (up to five seconds) for the screen to change. */
    void pressAndWait(int key)
    {
        String before = snapshot();
        press(key);
        long end = System.currentTimeMillis() + 5000;
        // Gives up after five seconds without failing, so a key that changes nothing only costs
        // the wait.
        while (snapshot().equals(before) && System.currentTimeMillis() < end)
            sleep(20);
    }

    /** The digit key that answers the question on screen right or wrong. */
    int answerKey(boolean right)
    {
        QuestionState question = game.board.state;
        // Quick quiz questions ignore right and return the slot showing quickResult.
        if (question.mode == 4)
            for (int slot = 0; slot < 4; slot++)
                if (question.optionValues[game.slotCells[slot]] == quickResult)
                    return slot + 1;
        if (game.variant == 1)
            return right == (question.correctOption == 1) ? 1 : 2;
        for (int slot = 0; slot < 4; slot++)
            if ((game.slotCells[slot] == question.correctOption - 1) == right && question.optionActive[slot] == 1)
                return slot + 1;
        throw new AssertionError("no such answer");
    }

    /** Picks the answer with the digit key, once the answers take keys, then goes on past the feedback. */
    void answerWith(int digit)
    {
        waitFor("the answers", () -> game.inputMode == 1);
        // Answer keys are pressed only after inputBlockUntil has passed.
        while (System.currentTimeMillis() <= game.inputBlockUntil)
            sleep(20);
        // The round index is kept so that a move to the next question also counts as the answer
        // landing.
        int round = game.roundIndex;
        pressDigit(digit);
        waitFor("the feedback", () -> game.roundState != 0 || game.roundIndex != round || game.screenId != 4);
        // quick quiz answers have no feedback to go on from
        if (game.board.state.mode != 4)
            pressAndWait(FIRE);
    }

    /** True while a message waits for fire: one option with no label. */
    boolean showsMessage()
    {
        // A message is a form whose only entry is an empty option with keys 0.
        return showsLabel("") && game.form.labels.size() == 1 && game.form.itemKeys[0] == 0;
    }

    /**
     * Plays on until the condition holds: answers questions right or wrong (by player), wagers all points at a
     * wager break, and goes on past messages.
     */
    void playUntil(IntPredicate rightFor, BooleanSupplier until)
    {
        // Five minutes in all; the branches are tried in order on each pass.
        long end = System.currentTimeMillis() + 300000;
        while (!until.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("the game did not get there");
            // Screen 11 and a question not yet taking answers (inputMode 0) both just get fire; a
            // question taking answers is answered right or wrong by rightFor applied to
            // gameData.slotCount; a message, or any round state that isn't a multiple of 6, gets
            // fire.
            if (game.screenId == 11)
                pressAndWait(FIRE);
            else if (game.screenId == 4 && game.roundState == 0 && game.inputMode == 0)
                pressAndWait(FIRE);
            else if (game.screenId == 4 && game.roundState == 0)
                answerWith(answerKey(rightFor.test(game.gameData.slotCount)));
            else if (showsMessage() || game.screenId == 4 && game.roundState % 6 != 0)
                pressAndWait(FIRE);
            else if (game.screenId == 4 && game.roundState == 6)
            {
                // a turn screen, or the moment between two questions
                String before = snapshot();
                // Waits 300 ms and presses fire only if nothing changed, so a screen that moves on
                // by itself isn't skipped.
                sleep(300);
                if (snapshot().equals(before))
                    pressAndWait(FIRE);
            }
            else
                sleep(20);
        }
    }
}
