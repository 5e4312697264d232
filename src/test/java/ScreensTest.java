/*
 * Walks through the screens outside a run by key presses, with a fresh MIDlet before each test,
 * and checks GameFlow's state, soft-key labels and list selection after each press. Presses go
 * straight to the canvas's keyPressed and keyReleased, and most assertions follow at once without
 * waiting. waitFor is used only where a screen moves on by itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screens outside the run, through the MIDlet in MicroEmulator.
 */
public class ScreensTest
{
    @Before
    public void start()
    {
        Emulator.start();
    }

    @Test
    public void startsOnTheTitleWithStartAndExit()
    {
        assertEquals(1, GameFlow.getState());
        assertEquals("Start", GameFlow.getSlotText(0));
        assertEquals("Exit", GameFlow.getSlotText(1));
        // A display width of 176 for index 0 matches the 176 by 220 image the text test draws
        // into.
        assertEquals(176, Main.getDisplayWidth(0));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet()
    {
        Emulator.softKey(1);
        assertEquals(24, GameFlow.getState());
        assertEquals("Yes", GameFlow.getSlotText(0));
        // Slot 1 on the exit question returns to the title (1). Asking again and answering slot 0
        // ("Yes") ends the MIDlet, so the current MIDlet changes and the old one is no longer
        // active.
        Emulator.softKey(1);
        assertEquals(1, GameFlow.getState());
        Emulator.softKey(1);
        Emulator.softKey(0);
        assertNotSame(Emulator.main, MIDletBridge.getCurrentMIDlet());
        assertTrue(!Emulator.main.isActive());
    }

    @Test
    public void menusWrapOpenTheirItemsAndGoBack()
    {
        Emulator.press(Canvas.FIRE);
        assertEquals(3, GameFlow.getState());
        assertEquals("OK", GameFlow.getSlotText(0));
        assertEquals("Back", GameFlow.getSlotText(1));
        // Moves to item 0 first. UP from there must wrap to the last item, "About", and DOWN must
        // wrap back to "Race".
        while (GameFlow.getSelection() != 0) {
            Emulator.press(Canvas.UP);
        }
        Emulator.press(Canvas.UP);
        assertEquals("About", GameFlow.getItemLabel(GameFlow.getSelection()));
        Emulator.press(Canvas.DOWN);
        assertEquals("Race", GameFlow.getItemLabel(GameFlow.getSelection()));
        Emulator.open("Help");
        assertEquals(10, GameFlow.getState());
        assertEquals(2, GameFlow.getItemCount());
        // LEFT acts as back from the two-item Help list to state 3. Later, RIGHT on the third item
        // opens it like FIRE would (state 6), and there the left soft key has no label.
        Emulator.press(Canvas.LEFT);
        assertEquals(3, GameFlow.getState());
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.RIGHT);
        assertEquals(6, GameFlow.getState());
        assertNull(GameFlow.getSlotText(0));
        Emulator.softKey(1);
        assertEquals(3, GameFlow.getState());
        Emulator.softKey(1);
        assertEquals(1, GameFlow.getState());
    }

    @Test
    public void textPagesWrapHighlightHeadingsAndTurn()
    {
        Emulator.press(Canvas.FIRE);
        Emulator.open("Help");
        Emulator.open("Rules");
        assertEquals(11, GameFlow.getState());
        TextBlock text = Emulator.main.getTextBlock();
        assertTrue(text.getPageCount() > 1);
        // UP on the first page stays on page 0, and DOWN on the last page stays on the last page.
        Emulator.press(Canvas.UP);
        assertEquals(0, text.getPage());
        Emulator.press(Canvas.DOWN);
        assertEquals(1, text.getPage());
        while (text.getPage() < text.getPageCount() - 1) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.DOWN);
        assertEquals(text.getPageCount() - 1, text.getPage());
        // a heading is drawn in the highlight colour, the body in black
        Image image = Image.createImage(176, 220);
        // Draws the current page off-screen so its colours can be counted.
        text.draw(image.getGraphics());
        assertTrue(count(image, 0x0040C0) > 0);
        assertTrue(count(image, 0x000000) > 0);
    }

    /**
     * Pixels near this colour.
     */
    private static int count(Image image, int color)
    {
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            int d = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                // Sums the absolute differences of the three colour channels, leaving alpha out
                // because shift stops below 24. A pixel counts when the sum is under 40; for
                // example 0x0048C0 against 0x0040C0 gives 8, so it counts.
                d += Math.abs((rgb[i] >> shift & 0xFF) - (color >> shift & 0xFF));
            }
            if (d < 40) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void courseSelectStepsWithWrapShowsLockedAndStartsTheBanners()
    {
        Emulator.press(Canvas.FIRE);
        Emulator.open("Race");
        assertEquals(13, GameFlow.getState());
        assertEquals("Go", GameFlow.getSlotText(0));
        assertEquals(0, Emulator.main.getScrollOffset());
        Emulator.press(Canvas.UP);
        // UP from course 0 wraps to 4. FIRE on course 4 gives state 5, the locked case, and slot 1
        // returns to course select (13).
        assertEquals(4, Emulator.main.getScrollOffset());
        Emulator.press(Canvas.FIRE);
        assertEquals(5, GameFlow.getState());
        Emulator.softKey(1);
        assertEquals(13, GameFlow.getState());
        Emulator.press(Canvas.DOWN);
        assertEquals(0, Emulator.main.getScrollOffset());
        Emulator.press(Canvas.FIRE);
        assertEquals(2, GameFlow.getState());
        // After "Go" the states run 2, 23, 14, 15 and then 20. Each wait starts only after the
        // previous state has been seen, so skipping any state would time out.
        Emulator.waitFor(() -> GameFlow.getState() == 23);
        Emulator.waitFor(() -> GameFlow.getState() == 14);
        Emulator.waitFor(() -> GameFlow.getState() == 15);
        Emulator.waitFor(() -> GameFlow.getState() == 20);
    }
}
