/**
 * Base player whose setLevel, play and stop do nothing and whose available flag starts false.
 * create returns a TrackMusicPlayer when the javax.microedition.media.Player class loads and that
 * player reports available, else a LevelSoundPlayer if available, else this silent base.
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

    void setLevel(int level)
    {
    }

    void play(int track)
    {
    }

    void stop()
    {
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    static AudioPlayer create()
    {
        try
        {
            Class.forName("javax.microedition.media.Player");
            TrackMusicPlayer musicPlayer = new TrackMusicPlayer();
            if(musicPlayer.available)
                return musicPlayer;
        }
        catch(ClassNotFoundException e) { }
        LevelSoundPlayer soundPlayer = new LevelSoundPlayer();
        if(soundPlayer.available)
            return soundPlayer;
        else
            return new AudioPlayer();
    }
}
