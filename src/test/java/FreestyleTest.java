/*
 * Plays the level of entry 66, answering every question right until the body shows string 130,
 * then checks that the hits are positive, stored in stats[5].y and shown, and that the right soft
 * key returns to the level menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreestyleTest
{
    @Test
    public void playsFreestyleAndANewBestLeadsToScoreSubmission() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.startLevel(driver.text(66));
        driver.playUntil(player -> true, () -> driver.body().contains(game.strings.strings[130]));
        int points = game.gameData.items[0].hits;
        assertTrue(points > 0);
        assertEquals(points, game.gameData.stats[5].y);
        assertTrue(driver.body().contains(String.valueOf(points)));
        // three bonus rounds, each a joker
        assertEquals(7, game.gameData.stats[5].x);
        driver.pressAndWait(GameDriver.SOFT_RIGHT);
        driver.waitForLabel(driver.text(66));
    }
}
