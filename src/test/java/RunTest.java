/*
 * Drives whole runs on course 0 through key presses on the canvas, with a fresh MIDlet before each
 * test. It checks GameFlow's state numbers as the game passes through the result, pause, practice
 * and records screens. Each wait polls through Emulator.waitFor, so an expected state must last
 * long enough for 5 ms polling to catch it. The in-memory record store outlives restarts within
 * the same JVM, and the records test depends on that.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs on the first course with the real Player, through the MIDlet.
 */
public class RunTest
{
    /**
     * The first call boots the emulator; later calls restart the MIDlet through initMIDlet, so
     * each test begins on the title screen.
     */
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
        // Holds LEFT until the player is 1024 units left of the start; after that the player's
        // anchor is expected to be negative.
        Emulator.waitFor(() -> Emulator.main.player.getX() < startX - 1024);
        Emulator.release(Canvas.LEFT);
        assertTrue(Emulator.main.player.getAnchor() < 0);
        Emulator.steerToGoal();
        // States 16 and then 18 must be seen in that order; on 18 the left slot reads "Next" and
        // the result fits on one page.
        Emulator.waitFor(() -> GameFlow.getState() == 16);
        Emulator.waitFor(() -> GameFlow.getState() == 18);
        assertEquals("Next", GameFlow.getSlotText(0));
        assertTrue(Emulator.main.getTextBlock().getPageCount() == 1);
        Emulator.softKey(0);
        Emulator.waitFor(() -> GameFlow.getState() == 20);
        // "Next" advances the course-select offset from 0 to 1, the same offset startRun compares
        // with the course index.
        assertEquals(1, Emulator.main.getScrollOffset());
    }

    @Test
    public void aMissedGoalThenThePacerGivesTheMissedResult()
    {
        Emulator.startRun("Race", 0);
        // 27 pixels from the middle, on the side away from the goal: the player steers itself
        // back to the middle near the pacer, and that must not cross the goal's x
        int middle = ScreenScale.fixedWidth / 2;
        Emulator.steerTo(middle + (Emulator.main.getGoal().getX() < middle ? 7000 : -7000));
        Emulator.waitFor(() -> GameFlow.getState() == 22);
        // checkCondition4 is false here in state 22, while after a practice run that reaches the
        // goal (state 27) it is true.
        assertFalse(Emulator.main.checkCondition4());
        Emulator.waitFor(() -> GameFlow.getState() == 25);
        assertEquals("Retry", GameFlow.getSlotText(0));
        assertEquals("Exit", GameFlow.getSlotText(1));
    }

    @Test
    public void pauseStopsTheRunClockAndResumeGoesOn()
    {
        Emulator.startRun("Race", 0);
        Emulator.softKey(0);
        assertEquals(21, GameFlow.getState());
        // The game clock is sampled right after pausing. After 300 ms of real time, both the clock
        // and the player's y must be unchanged.
        int paused = GameFlow.now();
        int y = Emulator.main.player.getY();
        letTimePass();
        assertEquals(paused, GameFlow.now());
        assertEquals(y, Emulator.main.player.getY());
        Emulator.softKey(0);
        assertEquals(20, GameFlow.getState());
        // Once resumed, a rising y shows that the run is moving again.
        Emulator.waitFor(() -> Emulator.main.player.getY() > y);
        Emulator.softKey(0);
        // Pausing and then pressing slot 1 gives state 19. Slot 0 there leaves for state 3 and
        // sets the session start to 0.
        Emulator.softKey(1);
        assertEquals(19, GameFlow.getState());
        Emulator.softKey(0);
        assertEquals(3, GameFlow.getState());
        assertEquals(0, Emulator.main.getSessionStart());
    }

    /**
     * Lets the real time run on for 300 ms, for checks that the game time stands still.
     */
    private static void letTimePass()
    {
        long end = System.currentTimeMillis() + 300;
        Emulator.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aPracticeRunKeepsNoRecordAndBackQuits()
    {
        // best[0] is read before the run, so the test can show that practice leaves it untouched.
        int best = Emulator.main.best[0];
        Emulator.startRun("Practice", 0);
        assertEquals(12, GameFlow.getState());
        Emulator.steerToGoal();
        Emulator.waitFor(() -> GameFlow.getState() == 27);
        assertTrue(Emulator.main.checkCondition4());
        assertEquals(best, Emulator.main.best[0]);
        // From the practice end (27), slot 1 returns to state 12. There slot 1 is labelled "Back"
        // and leads to state 3.
        Emulator.softKey(1);
        Emulator.waitFor(() -> GameFlow.getState() == 12);
        assertEquals("Back", GameFlow.getSlotText(1));
        Emulator.softKey(1);
        assertEquals(3, GameFlow.getState());
    }

    @Test
    public void recordsLastAcrossARestartUntilReset()
    {
        Emulator.startRun("Race", 0);
        Emulator.steerToGoal();
        // Either 17 or 18 is accepted as the finish, and best[0] must then be positive.
        Emulator.waitFor(() -> GameFlow.getState() == 17 || GameFlow.getState() == 18);
        int best = Emulator.main.best[0];
        assertTrue(best > 0);
        // The restart keeps the memory record store, so the best time survives it.
        Emulator.start();
        assertEquals(best, Emulator.main.best[0]);
        Emulator.press(Canvas.FIRE);
        Emulator.open("Records");
        assertEquals(9, GameFlow.getState());
        // On Records (9), slot 0 leads to 4 and slot 0 again to 8. After a restart, Records opens
        // straight in 8, showing that the reset persisted.
        Emulator.softKey(0);
        assertEquals(4, GameFlow.getState());
        Emulator.softKey(0);
        assertEquals(8, GameFlow.getState());
        Emulator.start();
        Emulator.press(Canvas.FIRE);
        Emulator.open("Records");
        assertEquals(8, GameFlow.getState());
    }

    @Test
    public void theClockStandsStillWhileTheCanvasIsHidden()
    {
        int hidden;
        // Hiding and reading the clock happen under main's lock, so no game tick can fall between
        // the two.
        synchronized (Emulator.main) {
            Emulator.canvas.hideNotify();
            hidden = GameFlow.now();
        }
        letTimePass();
        assertEquals(hidden, GameFlow.now());
        synchronized (Emulator.main) {
            Emulator.canvas.showNotify();
            // showNotify is expected to force a redraw, and after that the clock must start moving
            // again.
            assertTrue(GameFlow.isRedrawForced());
        }
        Emulator.waitFor(() -> GameFlow.now() > hidden);
    }
}
