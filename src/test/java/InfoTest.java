/*
 * Walks two menu paths from the main menu and checks the message bodies they show against entries
 * of the loaded string table. Values written straight into gameData before the first choice (lap
 * 4, stats[2].y 123) must appear in the statistics text, so that screen reads them when it opens,
 * not at start-up.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoTest
{
    @Test
    public void showsStatisticsAndTheWelcomeTextWithTheVersion() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        game.gameData.lap = 4;
        game.gameData.stats[2].y = 123;
        driver.choose(driver.text(7));
        driver.choose(driver.text(15));
        driver.waitFor("the statistics", () -> driver.showsMessage());
        String[] strings = game.strings.strings;
        assertTrue(driver.body().contains(strings[69] + ": x4"));
        assertTrue(driver.body().contains(strings[64] + ": 123 " + strings[48]));
        assertTrue(driver.body().contains(strings[58] + " " + game.gameData.attempts));
        driver.pressAndWait(GameDriver.FIRE);
        // Waiting until the chosen entry's label shows again keeps SOFT_RIGHT from reaching the
        // message screen.
        driver.waitForLabel(driver.text(15));
        driver.pressAndWait(GameDriver.SOFT_RIGHT);

        driver.choose(driver.text(10));
        driver.choose(driver.text(97));
        driver.waitFor("the welcome text", () -> driver.showsMessage());
        assertTrue(driver.body().contains(strings[88] + " " + System.getProperty("midlet.version")));
        driver.pressAndWait(GameDriver.FIRE);
        driver.choose(driver.text(11));
        driver.waitFor("the version text", () -> driver.showsMessage());
        // The stored string marks its breaks with '|', which the body shows as spaces.
        assertTrue(driver.body().contains(strings[84].replace('|', ' ')));
    }
}
