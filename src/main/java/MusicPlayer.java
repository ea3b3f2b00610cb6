/*
 * Plays up to eight registered audio resources through the MIDP media API on a worker thread that
 * the constructor starts. Subclasses register tracks with addTrack, and play only records a track
 * number. The worker sees that request, releases the old player, then builds, realizes, prefetches
 * and starts a new one at the stored volume. play, stop, stopAll and run share the player fields
 * under the object's lock.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MusicPlayer extends AudioPlayer implements Runnable
{
    Player player;
    VolumeControl volumeControl;
    /**
     * Holds -1 when no track is waiting, and the worker only acts on values above -1.
     */
    int pendingTrack;
    int volume;
    /**
     * Parallel to trackTypes: both are indexed by track number, and addTrack stops filling them at
     * eight entries.
     */
    String[] trackPaths;
    String[] trackTypes;

    MusicPlayer()
    {
        // Applied through VolumeControl.setLevel, which takes a level from 0 to 100.
        volume = 99;
        trackPaths = new String[8];
        trackTypes = new String[8];
        try
        {
            // Without the media API the constructor returns here, so no worker thread starts and
            // play requests are never acted on.
            Class.forName("javax.microedition.media.Player");
            available = true;
        }
        catch (ClassNotFoundException e)
        {
            available = false;
            return;
        }
        player = null;
        volumeControl = null;
        pendingTrack = -1;
        loadCount = 0;
        new Thread(this).start();
    }

    protected void addTrack(String path, String type)
    {
        if (loadCount < 8)
        {
            trackPaths[loadCount] = path;
            trackTypes[loadCount] = type;
            loadCount++;
        }
    }

    private void createPlayer(String path, String type)
    {
        try
        {
            // Any failure is swallowed, which leaves player null because releasePlayer has already
            // cleared it.
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
        }
        catch (Exception e) { }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            // Stop and close are wrapped separately, so the player is still closed even when stop
            // fails.
            try { player.stop(); }
            catch (Exception e) { }
            try { player.close(); }
            catch (Exception e) { }
            if (volumeControl != null)
                volumeControl = null;
            player = null;
        }
    }

    protected synchronized void stopAll()
    {
        pendingTrack = -1;
        // Resetting the count makes play reject every track until addTrack registers new ones.
        loadCount = 0;
        releasePlayer();
        System.gc();
    }

    /**
     * Only records the request; the worker thread builds and starts the player. Play, stop and
     * stopAll wait while the worker prepares a track, so none of them changes it halfway.
     */
    synchronized void play(int track)
    {
        // A negative track passes this check, but the worker ignores it.
        if (enabled && track < loadCount)
            pendingTrack = track;
    }

    synchronized void stop()
    {
        releasePlayer();
    }

    public synchronized void run()
    {
        // Worker loop: starts the requested track, otherwise polls every 100 ms, letting go of
        // the lock while it waits
        while (true)
        {
            if (pendingTrack > -1)
            {
                releasePlayer();
                createPlayer(trackPaths[pendingTrack], trackTypes[pendingTrack]);
                // If creation failed, player is null and these calls throw exceptions that are
                // caught, so the loop carries on.
                try { player.realize(); }
                catch (Exception e) { }
                try { player.prefetch(); }
                catch (Exception e) { }
                if (player != null)
                {
                    volumeControl = (VolumeControl)player.getControl("VolumeControl");
                    if (volumeControl != null)
                        volumeControl.setLevel(volume);
                }
                try { player.start(); }
                catch (Exception e) { }
                // Cleared even after a failed start, so a broken track is not retried.
                pendingTrack = -1;
            }
            else
            {
                try { wait(100L); }
                catch (InterruptedException e) { }
            }
        }
    }
}
