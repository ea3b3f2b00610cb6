/*
 * Connects the MIDlet lifecycle to the main canvas. Start runs its loop, pause saves progress, may
 * stop sound and pauses the timer, and destroy saves and stops sound.
 */
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet
{
    MainCanvas canvas = new MainCanvas(this);

    public void startApp()
    {
        canvas.startLoop();
    }

    public void pauseApp()
    {
        canvas.pauseRequested = true;
        if (canvas != null && canvas.gameData != null && canvas.soundAlert != null)
        {
            canvas.gameData.save();
            if (canvas.gameData.mode == 1)
                canvas.soundAlert.stop();
            canvas.pauseTimer();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            if (canvas.gameData != null)
                canvas.gameData.save();
            if (canvas.soundAlert != null)
                canvas.soundAlert.stop();
        }
        canvas = null;
    }

    public void exitApp()
    {
        // The platform does not call destroyApp after notifyDestroyed, so the cleanup runs here
        // first.
        destroyApp(false);
        notifyDestroyed();
    }
}
