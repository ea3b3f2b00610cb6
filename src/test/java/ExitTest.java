/*
 * Exits through the menus after setting distinctive progress values, starts the MIDlet again from
 * MicroEmulator's launcher in the same JVM, and checks that each value came back. The restart
 * keeps the in-memory record store set up by GameDriver's --rms memory option, and assertNotSame
 * confirms that a new MIDlet object is the one holding the values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

public class ExitTest
{
    @Test
    public void exitSavesProgressAndTheNextStartRestoresIt() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        GameProgress progress = driver.game.gameData;
        // Each value differs from the others, so a field restored into the wrong slot fails.
        progress.stats[0].y = 321;
        progress.stats[0].x = 6;
        progress.flags[2] = 1;
        progress.lap = 5;
        progress.playerName = "kate";
        progress.separator = "+4612";
        progress.note = "gadj";
        driver.game.difficulty = MainCanvas.difficultyHard;
        driver.game.chart.categoryScores[3] = 9;

        // Soft right then entry 82 leads back to the main menu; soft right again offers entry 81,
        // whose goodbye message gives way to the launcher on fire.
        driver.pressAndWait(GameDriver.SOFT_RIGHT);
        driver.choose(driver.text(82));
        driver.waitForLabel(driver.text(6));
        driver.pressAndWait(GameDriver.SOFT_RIGHT);
        driver.choose(driver.text(81));
        driver.waitFor("the goodbye text", () -> driver.showsMessage());
        driver.press(GameDriver.FIRE);
        driver.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        // start the game again from the emulator's launcher, in the same record store
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // The launcher's private common field is read by reflection to start the MIDlet again.
        Field common = Launcher.class.getDeclaredField("common");
        common.setAccessible(true);
        ((CommonInterface) common.get(launcher)).initMIDlet(true);
        driver.waitFor("the new start", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMidlet);
        TheMidlet midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
        assertNotSame(driver.midlet, midlet);
        // Later waits must read the new canvas, not the old one.
        driver.midlet = midlet;
        driver.game = midlet.canvas;
        driver.waitFor("the sound choice", () -> driver.game.screenId == 7);
        GameProgress restored = driver.game.gameData;
        assertEquals(0, restored.mode);
        assertEquals(321, restored.stats[0].y);
        assertEquals(6, restored.stats[0].x);
        assertEquals(1, restored.flags[2]);
        assertEquals(5, restored.lap);
        assertEquals("kate", restored.playerName);
        assertEquals("+4612", restored.separator);
        assertEquals("gadj", restored.note);
        assertEquals(MainCanvas.difficultyHard, driver.game.difficulty);
        assertEquals(9, driver.game.chart.categoryScores[3]);
    }
}
