/*
 * Timer task that calls GameCanvas.tick and ignores any exception so the timer keeps running.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
    private GameCanvas canvas;

    RepaintTask(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        try {
            canvas.tick();
        } catch (Exception e) { }
    }
}
