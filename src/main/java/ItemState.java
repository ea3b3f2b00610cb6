/**
 * Mutable per-item score, timing and counter record that GameProgress resets and ranks.
 */
class ItemState
{
    int score;
    int hits;
    int misses;
    int timeLeft;
    int average;
    int level;
    boolean active;
    int speed;

    ItemState()
    {
    }
}
