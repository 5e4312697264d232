import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2 to 6: the screens outside the run, through the MIDlet in MicroEmulator.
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
        assertEquals(176, Main.getDisplayWidth(0));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet()
    {
        Emulator.softKey(1);
        assertEquals(24, GameFlow.getState());
        assertEquals("Yes", GameFlow.getSlotText(0));
        Emulator.softKey(1);
        assertEquals(1, GameFlow.getState());
        Emulator.softKey(1);
        Emulator.softKey(0);
        assertNotSame(Emulator.main, MIDletBridge.getCurrentMIDlet());
        assertTrue(!Emulator.main.isActive());
    }
}
