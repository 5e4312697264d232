import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet headless in MicroEmulator, as the phone would, and presses keys on its canvas.
 * Memory records last as long as the test JVM.
 */
final class Emulator
{
    static Main main;
    static GameCanvas canvas;

    /**
     * Starts the MIDlet the first time, and a new one after that; waits for the title screen.
     */
    static void start()
    {
        if (main == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(main).getCurrent() != null && GameFlow.getState() == 1);
        canvas = (GameCanvas) Display.getDisplay(main).getCurrent();
    }

    /**
     * Polls until the check holds, failing after 60 s.
     */
    static void waitFor(BooleanSupplier check)
    {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            synchronized (main) {
                if (check.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out in state " + GameFlow.getState(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Presses and releases the key of a game action, or a soft key (-6, -7).
     */
    static void press(int action)
    {
        hold(action);
        release(action);
    }

    static void hold(int action)
    {
        canvas.keyPressed(action < 0 ? action : canvas.getKeyCode(action));
    }

    static void release(int action)
    {
        canvas.keyReleased(action < 0 ? action : canvas.getKeyCode(action));
    }

    static void softKey(int slot)
    {
        press(-6 - slot);
    }

    /**
     * Moves a list's selection down to the item with this label and opens it with FIRE.
     */
    static void open(String label)
    {
        while (!GameFlow.getItemLabel(GameFlow.getSelection()).equals(label)) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /**
     * From the title, goes to course select for a race or practice and starts the course; waits
     * for the run.
     */
    static void startRun(String mode, int course)
    {
        press(Canvas.FIRE);
        open(mode);
        while (main.getScrollOffset() != course) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        waitFor(() -> GameFlow.getState() == 12 || GameFlow.getState() == 20);
    }

    static void steerToGoal()
    {
        steerTo(main.getGoal().getX());
    }

    /**
     * Steers for x until the player reaches the goal's y: the drift still to come grows with the
     * square of the offset, so a key is held while the place it leads to is off by 2 pixels.
     */
    static void steerTo(int x)
    {
        int held = 0;
        while (true) {
            int error;
            synchronized (main) {
                if (main.player.getY() >= main.getGoal().getY()) {
                    break;
                }
                int offset = main.player.getOffset();
                error = x - main.player.getX() - Main.sign(offset) * offset * offset * 7 / 3;
            }
            int want = error > 512 ? Canvas.RIGHT : error < -512 ? Canvas.LEFT : 0;
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    hold(want);
                }
                held = want;
            }
            Thread.yield();
        }
        if (held != 0) {
            release(held);
        }
    }
}
