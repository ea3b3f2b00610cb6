package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia device class, which no registry serves: it keeps the clip and the
 * playing state that SoundPlayer asks for, and makes no sound.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        state = SOUND_STOPPED;
    }

    /**
     * Stays playing until stop; on a device it turns stopped when playback ends.
     */
    public void play(int loop)
    {
        if (data != null)
            state = SOUND_PLAYING;
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
            state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
