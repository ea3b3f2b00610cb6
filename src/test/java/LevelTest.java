/*
 * Starts a category level from the main menu and answers every question right until the summary
 * string appears. It then checks that the points, score, flags and stats the level leaves in
 * gameData agree with one another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void playsACategoryLevelThroughToItsSummary() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.startLevel(driver.text(63));
        // A predicate that is true for every player makes the driver answer every turn correctly.
        driver.playUntil(player -> true, () -> driver.body().contains(game.strings.strings[54]));
        int points = game.gameData.items[0].hits;
        assertTrue(points > 0);
        // The level's points are copied into stats[1].y, so the two must match.
        assertEquals(points, game.gameData.stats[1].y);
        assertEquals(25, game.gameData.items[0].score);
        assertEquals(1, game.gameData.flags[1]);
        assertEquals(2, game.gameData.stats[1].x);
        // the bonus question was subtraction's own true/false question (tf_cat.txt: 3 to 6)
        assertTrue(game.board.currentRound >= 3 && game.board.currentRound < 6);
        assertTrue(driver.body().contains(game.strings.strings[56]));
        assertTrue(driver.body().contains(game.strings.strings[38]));
        driver.pressAndWait(GameDriver.FIRE);
        driver.waitForLabel(driver.text(66));
    }
}
