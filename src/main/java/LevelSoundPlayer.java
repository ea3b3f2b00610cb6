/**
 * Loads clips per level: level 0 loads one resource and level 1 loads three into slots from 0.
 * Repeating the current level does nothing, and other levels only reset the load counter.
 */
class LevelSoundPlayer extends SoundPlayer
{
    LevelSoundPlayer()
    {
    }

    void setLevel(int level)
    {
        if(currentLevel == level)
            return;
        currentLevel = level;
        resetLoad();
        switch(level)
        {
        case 0:
            loadSound("/MTVAwards2.ott");
            break;

        case 1:
            loadSound("/MTVBlipp2.ott");
            loadSound("/MTVBlopp4.ott");
            loadSound("/MTVBlipp3.ott");
            break;
        }
    }
}
