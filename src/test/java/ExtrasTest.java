/*
 * Plays the challenge of entry 68, answering every question right until the body shows string 54,
 * and checks its score and stored hits. It then shows that entry 127 does nothing until flags 0 to
 * 3 are set, and plays entry 67 with every answer aimed at result 2, up to the reward screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtrasTest
{
    @Test
    public void playsTheChallengeThenTheQuickQuizOnceTheCategoriesAreDone() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.choose(driver.text(126));
        driver.choose(driver.text(68));
        driver.playUntil(player -> true, () -> driver.body().contains(game.strings.strings[54]));
        assertEquals(20, game.gameData.items[0].score);
        assertEquals(game.gameData.items[0].hits, game.gameData.stats[4].y);
        driver.pressAndWait(GameDriver.FIRE);

        // locked until the four categories are done: choosing it does nothing
        driver.choose(driver.text(127));
        driver.waitForLabel(driver.text(127));
        assertEquals(1, game.inGame);

        for (int category = 0; category < 4; category++)
            game.gameData.flags[category] = 1;
        driver.pressAndWait(GameDriver.SOFT_RIGHT);
        driver.choose(driver.text(126));
        // answerKey uses this on quick quiz questions to pick the slot whose value equals it.
        driver.quickResult = 2;
        driver.choose(driver.text(67));
        driver.playUntil(player -> true, () -> driver.body().contains(game.strings.strings[122]));
        assertEquals(9, game.chart.resultCounts[2]);
        assertEquals(2, game.chart.best);
        driver.pressAndWait(GameDriver.FIRE);
        driver.waitFor("the reward", () -> game.screenId == 12);
        driver.press(GameDriver.FIRE);
        driver.waitForLabel(driver.text(67));
    }
}
