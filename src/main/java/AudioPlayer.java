/**
 * The base class plays nothing and serves as the silent fallback. Subclasses override setLevel,
 * play and stop.
 */
class AudioPlayer
{
    int loadCount;
    boolean enabled = true;
    boolean available;
    int currentLevel = -1;

    AudioPlayer()
    {
        available = false;
    }

    void setLevel(int i)
    {
    }

    void play(int i)
    {
    }

    void stop()
    {
    }

    void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    /**
     * Checks for the Player class by name first, so devices without it fall through to the Nokia
     * sound player or to silence.
     */
    static AudioPlayer create()
    {
        try
        {
            Class.forName("javax.microedition.media.Player");
            TrackMusicPlayer musicplayer = new TrackMusicPlayer();
            if(musicplayer.available)
                return musicplayer;
        }
        catch(ClassNotFoundException classnotfoundexception) { }
        LevelSoundPlayer levelsoundplayer = new LevelSoundPlayer();
        if(levelsoundplayer.available)
            return levelsoundplayer;
        else
            return new AudioPlayer();
    }
}
