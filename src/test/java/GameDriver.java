import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMidlet in MicroEmulator's Headless launcher inside the test JVM, presses keys through
 * its canvas and waits for the game's own fields to show a screen.
 */
class GameDriver
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    TheMidlet midlet;
    MainCanvas game;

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
        game.keyPressed(key);
        sleep(120);
        game.keyReleased(key);
        sleep(80);
    }

    void pressDigit(int digit)
    {
        press('0' + digit);
    }

    /** True while the menu form waits with this option, choice or line. */
    boolean showsLabel(String label)
    {
        return game.screenId == 2 && game.form.shown && game.form.labels.contains(label);
    }

    void waitForLabel(String label)
    {
        waitFor("the menu entry '" + label + "'", () -> showsLabel(label));
    }

    /** Moves the menu cursor to the entry and fires. */
    void choose(String label)
    {
        waitForLabel(label);
        int target = game.form.labels.indexOf(label);
        while (game.form.cursor != target)
            press(DOWN);
        press(FIRE);
    }

    /** The message body the form shows, its lines joined by '|'. */
    String body()
    {
        StringBuilder text = new StringBuilder();
        for (Object line : game.form.bodyLines)
            text.append(line).append('|');
        return text.toString();
    }

    /** The question, feedback or status lines, joined by a space. */
    String boardText()
    {
        return String.join(" ", game.board.wrappedLines);
    }
}
