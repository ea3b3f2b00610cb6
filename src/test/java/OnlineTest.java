/*
 * Runs the game against an in-process ScoreServer and submits a best score written straight into
 * stats[5].y. It types the name and two further fields on the entry form with multi-tap keys. It
 * then checks what both the game and the server keep, and reads the top ten back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnlineTest
{
    @Test
    public void submitsTheFreestyleBestUnderANewNameAndSeesItInTheTopTen() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        ScoreServer server = ScoreServer.start(0);
        GameDriver driver = GameDriver.start("127.0.0.1:" + server.http.getAddress().getPort());
        MainCanvas game = driver.game;
        driver.press(GameDriver.FIRE);
        driver.waitForLabel(driver.text(6));
        game.gameData.stats[5].y = 250;

        driver.choose(driver.text(7));
        driver.choose(driver.text(14));
        driver.choose(driver.text(134));
        driver.waitFor("the submit text", () -> driver.showsMessage());
        assertTrue(driver.body().contains(game.strings.strings[130] + " 250"));
        driver.press(GameDriver.FIRE);
        driver.waitFor("the entry form", () -> game.screenId == 13);
        // multi-tap: 5 5 is k, 2 is a, 8 is t, 3 3 is e
        for (int digit : new int[] { 5, 5, 2, 8, 3, 3 })
            driver.pressDigit(digit);
        driver.press(GameDriver.DOWN);
        // Two different keys give two characters, which the game ends up storing as +46 in
        // separator.
        driver.pressDigit(4);
        driver.pressDigit(6);
        driver.press(GameDriver.DOWN);
        // Each of 4 2 3 5 is pressed once and no two neighbours match, so no letter cycles: g, a,
        // d, j.
        for (int digit : new int[] { 4, 2, 3, 5 })
            driver.pressDigit(digit);
        driver.press(GameDriver.DOWN);
        assertEquals(3, game.fieldIndex);
        driver.press(GameDriver.FIRE);
        driver.press(GameDriver.FIRE);
        driver.waitFor("the sent score", () -> game.screenId == 14 && game.statusText.startsWith(game.strings.strings[152]));
        assertEquals("kate", game.gameData.playerName);
        assertEquals("+46", game.gameData.separator);
        assertEquals("gadj", game.gameData.note);
        // The server keeps the highest score sent under each name, so kate's best is 250.
        assertEquals(Integer.valueOf(250), server.best.get("kate"));
        driver.press(GameDriver.FIRE);

        driver.choose(driver.text(155));
        driver.waitFor("the top ten", () -> driver.showsMessage());
        assertEquals(game.strings.strings[78], game.form.header);
        // kate is the only score on the server, so the table holds a single line ranked 1.
        assertEquals("1. kate - 250", driver.body().trim());
        server.stop();
    }
}
