import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * Holds up to eight clips in memory and plays them one at a time through a single reused Sound
 * object.
 */
class SoundPlayer extends AudioPlayer
{
    byte sounds[][] = new byte[8][];
    Sound sound = null;

    SoundPlayer()
    {
        available = true;
    }

    void resetLoad()
    {
        // Only the counter is reset, so earlier clips stay in their slots until a later load
        // overwrites them.
        loadCount = 0;
    }

    void loadSound(String path)
    {
        // Any failure, including a missing resource, skips this clip and leaves loadCount
        // unchanged.
        try
        {
            // first pass only counts the bytes so the buffer can be sized exactly
            int i = 0;
            int j;
            InputStream inputstream = getClass().getResourceAsStream(path);
            do
            {
                j = inputstream.read();
                if(j != -1)
                    i++;
            }
            while(j != -1);
            inputstream.close();
            byte[] bytes = new byte[i];
            i = 0;
            InputStream inputstream1 = getClass().getResourceAsStream(path);
            do
            {
                j = inputstream1.read();
                if(j != -1)
                {
                    bytes[i] = (byte)j;
                    i++;
                }
            }
            while(j != -1);
            inputstream1.close();
            // Clips past the eighth are read in full and then dropped.
            if(loadCount < 8)
            {
                sounds[loadCount] = bytes;
                loadCount++;
            }
        }
        catch(Exception exception) { }
    }

    void play(int i)
    {
        if(enabled)
        {
            if(sound != null && sound.getState() == 0)
                sound.stop();
            if(sounds[i] != null)
            {
                // The Sound is created on first use; later calls re-initialise the same object
                // with the new clip.
                if(sound == null)
                    sound = new Sound(sounds[i], 1);
                else
                    sound.init(sounds[i], 1);
                sound.play(1);
            }
        }
    }

    void stop()
    {
        if(sound != null)
            sound.stop();
    }

}
