/*
 * Holds up to eight clips as byte arrays loaded from resources, and plays them one at a time
 * through a single reused Sound object. The constructor marks the player available. resetLoad
 * rewinds the slot counter so the next loadSound calls fill slots from 0.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

class SoundPlayer extends AudioPlayer
{
    /**
     * Slots are filled in load order and indexed by play's clip argument.
     */
    byte sounds[][] = new byte[8][];
    Sound sound = null;

    SoundPlayer()
    {
        available = true;
    }

    void resetLoad()
    {
        loadCount = 0;
    }

    /**
     * Any failure, such as a missing resource, is swallowed and the slot count does not advance.
     * Ninth and later loads read the bytes but drop them.
     */
    void loadSound(String path)
    {
        try
        {
            // first pass only counts the bytes so the buffer can be sized exactly
            int count = 0;
            int value;
            InputStream in = getClass().getResourceAsStream(path);
            do
            {
                value = in.read();
                if(value != -1)
                    count++;
            }
            while(value != -1);
            in.close();
            byte[] bytes = new byte[count];
            count = 0;
            in = getClass().getResourceAsStream(path);
            do
            {
                value = in.read();
                if(value != -1)
                {
                    bytes[count] = (byte)value;
                    count++;
                }
            }
            while(value != -1);
            in.close();
            if(loadCount < 8)
            {
                sounds[loadCount] = bytes;
                loadCount++;
            }
        }
        catch(Exception e) { }
    }

    /**
     * A clip of 8 or more throws, and an empty slot is skipped silently. After the first clip, the
     * Sound is re-initialised instead of allocated again.
     */
    void play(int clip)
    {
        if(enabled)
        {
            if(sound != null && sound.getState() == 0)
                sound.stop();
            if(sounds[clip] != null)
            {
                if(sound == null)
                    sound = new Sound(sounds[clip], 1);
                else
                    sound.init(sounds[clip], 1);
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
