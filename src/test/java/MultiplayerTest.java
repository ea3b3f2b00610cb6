/*
 * Plays two multiplayer games back to back from one menu. The first is a knock-out game in which
 * only player 1 answers right until player 2 is out. After the game type and the round limit are
 * switched, the second is a timed game that only player 2 answers right. Settings left by the
 * first game carry into the second, which is why the round limit starts at 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiplayerTest
{
    @Test
    public void playsAKnockOutAndATimedGameToTheirResults() throws Exception
    {
        GameDriver driver = GameDriver.toMainMenu();
        MainCanvas game = driver.game;
        driver.choose(driver.text(101));
        driver.choose(driver.text(36));
        // player 1 answers right, player 2 wrong until out of lives
        driver.playUntil(player -> player == 0, () -> driver.body().contains(game.strings.strings[112]));
        assertTrue(driver.body().contains(game.strings.strings[105] + " 1 " + game.strings.strings[113]));
        assertEquals(3, game.gameData.items[0].score);
        assertFalse(game.gameData.items[1].active);
        // Knocking out player 2 both clears its active flag and drops itemCount from 2 to 1.
        assertEquals(1, game.gameData.itemCount);

        driver.pressAndWait(GameDriver.FIRE);
        driver.moveTo("<" + driver.text(102) + ">");
        driver.pressAndWait(GameDriver.RIGHT);
        // the knock-out game left the round limit at 80; right wraps it to 5
        driver.moveTo(driver.text(51) + ": <80>");
        driver.pressAndWait(GameDriver.RIGHT);
        driver.choose(driver.text(36));
        driver.playUntil(player -> player == 1, () -> driver.boardText().contains(game.strings.strings[115]));
        assertTrue(driver.boardText().contains(game.strings.strings[105] + " 2 " + game.strings.strings[115]));
        // Only player 2 answered right, so it holds all 5 and player 1 none.
        assertEquals(5, game.gameData.items[1].score);
        assertEquals(0, game.gameData.items[0].score);
    }
}
