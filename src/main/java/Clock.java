/**
 * Game time in ms. It follows the real time, but stands still between pause() and restart().
 */
final class Clock
{
    private int time;
    private long last = System.currentTimeMillis();
    private boolean paused;

    final int getTime()
    {
        return time;
    }

    final void tick()
    {
        update();
    }

    /**
     * Adds the real time since the last update unless paused.
     */
    final void update()
    {
        long now = System.currentTimeMillis();
        if (!paused) {
            time += (int) (now - last);
        }
        last = now;
    }

    final void pause()
    {
        update();
        paused = true;
    }

    final void restart()
    {
        update();
        paused = false;
    }
}
