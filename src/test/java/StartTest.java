/*
 * Starts the game with a server address on port 9 and presses FIRE once to pass the splashes. It
 * then checks the main menu's seven labels in order, sound mode stored as 1 and a sound level of
 * 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughTheSplashesToTheMainMenuOfSevenEntries() throws Exception
    {
        GameDriver driver = GameDriver.start("127.0.0.1:9");
        driver.press(GameDriver.FIRE);
        driver.waitForLabel(driver.text(6));
        assertEquals(Arrays.asList(driver.text(6), driver.text(101), driver.text(24), driver.text(7), driver.text(12),
                                   driver.text(126), driver.text(10)), driver.game.form.labels);
        assertEquals(1, driver.game.gameData.mode);
        assertEquals(0, driver.game.soundAlert.currentLevel);
    }
}
