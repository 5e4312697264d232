import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 7 to 10 and 12: runs on the first course with the real Player, through the MIDlet.
 */
public class RunTest
{
    @Before
    public void start()
    {
        Emulator.start();
    }

    @Test
    public void aWonRaceGivesTheResultAndOpensTheNextCourse()
    {
        Emulator.startRun("Race", 0);
        int startX = Emulator.main.player.getX();
        Emulator.hold(Canvas.LEFT);
        Emulator.waitFor(() -> Emulator.main.player.getX() < startX - 1024);
        Emulator.release(Canvas.LEFT);
        assertTrue(Emulator.main.player.getAnchor() < 0);
        Emulator.steerToGoal();
        Emulator.waitFor(() -> GameFlow.getState() == 16);
        Emulator.waitFor(() -> GameFlow.getState() == 18);
        assertEquals("Next", GameFlow.getSlotText(0));
        assertTrue(Emulator.main.getTextBlock().getPageCount() == 1);
        Emulator.softKey(0);
        Emulator.waitFor(() -> GameFlow.getState() == 20);
        assertEquals(1, Emulator.main.getScrollOffset());
    }
}
