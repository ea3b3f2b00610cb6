/*
 * One long play-through checks how answers, a time out, a platform pause and quitting from the
 * pause menu land on the chart. It waits on MainCanvas fields through GameDriver after every step,
 * because the game runs on its own thread; the order of the steps matters, as each starts on the
 * screen the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChartTest
{
    @Test
    public void answersMoveTheChartColumnAfterATimeoutAPauseAndQuittingFromThePauseMenu() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.startLevel(driver.text(63));
        driver.waitFor("a question", () -> game.screenId == 4 && game.roundState == 0);
        driver.answerWith(driver.answerKey(true));
        driver.waitFor("a question", () -> game.screenId == 4 && game.roundState == 0);
        driver.answerWith(driver.answerKey(true));
        driver.waitFor("a question", () -> game.screenId == 4 && game.roundState == 0);
        driver.answerWith(driver.answerKey(false));
        // Two right answers then one wrong leave items[0].speed at 1.
        assertEquals(1, game.gameData.items[0].speed);

        // nothing pressed: the answers come up, the hints run out, the question times out
        driver.waitFor("a question", () -> game.screenId == 4 && game.roundState == 0);
        driver.waitFor("the time out", () -> game.roundState == 4);
        // The timed-out board shows string 35, and no hints remain.
        assertTrue(driver.boardText().contains(game.strings.strings[35]));
        assertEquals(0, game.hintsLeft);
        // the game holds the time out a second before it takes keys
        GameDriver.sleep(1200);
        driver.pressAndWait(GameDriver.FIRE);

        // the phone pausing the MIDlet brings up the pause menu; continue goes back to the question
        driver.waitFor("a question", () -> game.screenId == 4 && game.roundState == 0);
        // Called directly, as the platform would when it pauses the MIDlet.
        driver.midlet.pauseApp();
        driver.choose(driver.text(71));
        driver.waitFor("the question again", () -> game.screenId == 4 && game.roundState == 0);
        driver.press(GameDriver.SOFT_RIGHT);
        driver.choose(driver.text(72));
        driver.waitForLabel(driver.text(12));
        // Quitting from the pause menu leaves inGame at 0 and returns to the main menu.
        assertEquals(0, game.inGame);

        driver.choose(driver.text(12));
        driver.waitFor("the chart", () -> game.screenId == 10);
        // The chart holds the run's score in category 1 and ten rows; fire moves it to the legend
        // phase and the right soft key leaves it.
        assertEquals(1, game.chart.categoryScores[1]);
        assertEquals(10, game.chart.rows);
        driver.press(GameDriver.FIRE);
        driver.waitFor("the legend", () -> game.chart.phase == 1);
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitForLabel(driver.text(12));
    }
}
