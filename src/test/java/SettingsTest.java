/*
 * Changes settings through the settings menu and checks the fields they set on the game. RIGHT on
 * one entry switches sound mode to 1 with the alert enabled. LEFT steps difficulty to easy, and
 * RIGHT from easy returns it to normal. Progress written straight into gameData survives one reset
 * choice and is cleared by the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void switchesSoundAndDifficultyAndResetsProgressOnlyWhenConfirmed() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.choose(driver.text(24));
        driver.moveTo(driver.text(9));
        driver.pressAndWait(GameDriver.RIGHT);
        driver.waitForLabel(driver.text(8));
        assertEquals(1, game.gameData.mode);
        assertTrue(game.soundAlert.enabled);

        driver.moveTo(driver.text(18));
        driver.pressAndWait(GameDriver.LEFT);
        driver.waitForLabel(driver.text(17));
        assertEquals(MainCanvas.difficultyEasy, game.difficulty);
        // A second LEFT shows a further label; after FIRE on it, the easy label is back.
        driver.pressAndWait(GameDriver.LEFT);
        driver.waitForLabel(driver.text(19));
        driver.pressAndWait(GameDriver.FIRE);
        driver.waitForLabel(driver.text(17));
        driver.pressAndWait(GameDriver.RIGHT);
        driver.waitForLabel(driver.text(18));
        assertEquals(MainCanvas.difficultyNormal, game.difficulty);

        game.gameData.stats[2].y = 500;
        game.gameData.stats[2].x = 6;
        game.gameData.lap = 7;
        driver.choose(driver.text(25));
        // This choice leaves progress as it was: stats[2].y is still 500.
        driver.choose(driver.text(82));
        driver.waitForLabel(driver.text(25));
        assertEquals(500, game.gameData.stats[2].y);
        driver.choose(driver.text(25));
        // The other choice clears both parts of stats[2] and sets lap back to 1, not 0.
        driver.choose(driver.text(81));
        driver.waitForLabel(driver.text(25));
        assertEquals(0, game.gameData.stats[2].y);
        assertEquals(0, game.gameData.stats[2].x);
        assertEquals(1, game.gameData.lap);
    }
}
