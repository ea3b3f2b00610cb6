/**
 * Picks the music for a level. A new level stops and clears all tracks, then queues one MIDI file
 * for level 0 or three for level 1, and other levels get none.
 */
class TrackMusicPlayer extends MusicPlayer
{
    void setLevel(int level)
    {
        if (currentLevel == level)
            return;
        currentLevel = level;
        stopAll();
        switch (currentLevel)
        {
        case 0:
            addTrack("/MTVAwards2.mid", "audio/midi");
            break;
        case 1:
            addTrack("/MTVBlipp2.mid", "audio/midi");
            addTrack("/MTVBlopp4.mid", "audio/midi");
            addTrack("/MTVBlipp3.mid", "audio/midi");
            break;
        }
    }
}
