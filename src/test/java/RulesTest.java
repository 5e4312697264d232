/*
 * Checks the game's rules directly on the live MIDlet that Emulator.start brings up once for the
 * whole class: line starts from Main.wrapText, the order of the active-sprite list, cell lookups
 * with stamina and cooldown, gate hits, and tile drawing through GameCanvas.drawTile. Tests that
 * touch game state hold the lock on main, the same monitor Emulator.waitFor takes, so the running
 * game cannot change sprites in the middle of a check. Several tests call runEffect1 and
 * runEffect23 first to set up the scene they read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game rests on: text wrapping, the sprite list, cells and cooldown, gates and tiles.
 * Each builds on the running MIDlet's title screen, where no sprite ticks.
 */
public class RulesTest
{
    /**
     * Runs once for the class, so every test shares one MIDlet and must set up whatever state it
     * reads.
     */
    @BeforeClass
    public static void start()
    {
        Emulator.start();
    }

    @Test
    public void wrapTextBreaksAfterBarsAtSpacesAndAtSoftHyphens()
    {
        Object font = Main.getFont(0);
        int width = ((Font) font).stringWidth("one two") + 1;
        // The width fits "one two" with one pixel to spare. "*Head|" is 6 characters, so the
        // second line starts at 6; "one two " spans 6 to 13, so "three" starts at 14.
        assertArrayEquals(new short[] {0, 6, 14}, wrap("*Head|one two three", width, font));
        // '*', '|' and '_' take no room: the heading fits although the string is longer
        assertArrayEquals(new short[] {0}, wrap("*one_two|", width, font));
        // at a '_' the line ends after it, where TextBlock shows '-'
        width = ((Font) font).stringWidth("one-") + 1;
        assertArrayEquals(new short[] {0, 4}, wrap("one_two", width, font));
        // a word with no break that is too long is cut where it overflows
        width = ((Font) font).stringWidth("one");
        // With the width exactly that of "one", "onetwo" has no break point and is cut at index 3.
        assertArrayEquals(new short[] {0, 3}, wrap("onetwo", width, font));
    }

    private static short[] wrap(String text, int width, Object font)
    {
        short[] starts = new short[10];
        // The 10 is the capacity of starts; the returned count is how many line starts were
        // written there.
        int count = Main.wrapText(text.toCharArray(), text.length(), width, starts, font, 10);
        short[] lines = new short[count];
        System.arraycopy(starts, 0, lines, 0, count);
        return lines;
    }

    @Test
    public void theSpriteListKeepsKeysFallingFromHeadToTailThroughMovesAndRemovals()
    {
        Main main = Emulator.main;
        synchronized (main) {
            main.runEffect1();
            Sprite goal = main.getGoal();
            // Takes the list's size before adding anything, walking from the goal, which the test
            // expects to be in the list already.
            int count = assertOrdered(goal);
            // The y values go in out of order (1000, 200000, 100), and the test expects each
            // placed sprite to join the list in sorted position.
            Sprite a = place(main, 1000);
            Sprite b = place(main, 200000);
            Sprite c = place(main, 100);
            assertEquals(count + 3, assertOrdered(goal));
            // The moves reorder the list: b goes far down and must become the head, and a goes to
            // -5 and must become the tail, as the two assertSame checks confirm.
            b.updatePosition(Main.packPosition(0, 10000000));
            c.updatePosition(Main.packPosition(0, 150000));
            a.updatePosition(Main.packPosition(0, -5));
            assertEquals(count + 3, assertOrdered(goal));
            assertSame(null, b.prevActive());
            assertSame(null, a.nextActive());
            // After spriteChanged, c is expected to be out of the list, so the walk starts from b
            // rather than from c.
            main.spriteChanged(c);
            assertFalse(c.active);
            assertEquals(count + 2, assertOrdered(b));
            main.spriteChanged(b);
            assertEquals(count + 1, assertOrdered(a));
        }
    }

    private static Sprite place(Main main, int y)
    {
        Sprite s = new Sprite();
        s.game = main;
        s.setPosition(Main.packPosition(0, y));
        return s;
    }

    /**
     * Walks from any sprite to the head, then to the tail; returns the count.
     */
    private static int assertOrdered(Sprite any)
    {
        Sprite s = any;
        while (s.prevActive() != null) {
            s = s.prevActive();
        }
        int count = 0;
        int key = Integer.MAX_VALUE;
        for (; s != null; s = s.nextActive()) {
            // Keys must never rise from head to tail; equal keys are allowed.
            assertTrue(s.getSortKey() <= key);
            key = s.getSortKey();
            count++;
        }
        return count;
    }

    @Test
    public void cellsCostStaminaUphillAndADropThrowsThePlayerIntoTheAir()
    {
        Main main = Emulator.main;
        synchronized (main) {
            main.runEffect1();
            main.runEffect23();
            Player player = main.player;
            // Outside the grid, both at column -1 and 1000 rows down, cellAt yields 0.
            assertEquals(0, main.cellAt(Main.packPosition(-1, 0)));
            assertEquals(0, main.cellAt(Main.packPosition(0, 1000 * 512)));
            // a plateau 30 high over the player's rows, flat snow below
            int rows = player.getY() / 512 + 2;
            // rows covers the player's own row and two more, so for example y 5000 gives 5000 /
            // 512 + 2 = 11 rows filled.
            for (int i = 0; i < rows * Main.columnCount; i++) {
                main.cells[i] = 30;
            }
            int stamina = player.getStamina();
            player.updateCell();
            assertEquals(30, player.getCell());
            // Stepping from flat snow onto the 30-high plateau costs exactly 450 stamina and sets
            // no cooldown.
            assertEquals(stamina - 450, player.getStamina());
            assertEquals(0, player.cooldown);
            // This loop updates until the player leaves the plateau for the flat snow below, so it
            // ends only if update moves the player down. The drop then sets cooldown to 30, which
            // falls by 15 on each update to 0.
            while (player.getCell() == 30) {
                player.update();
            }
            assertEquals(30, player.cooldown);
            player.update();
            assertEquals(15, player.cooldown);
            player.update();
            assertEquals(0, player.cooldown);
        }
    }

    @Test
    public void aGateCountsOnlyWhenThePlayerPassesBetweenItsPosts()
    {
        Main main = Emulator.main;
        synchronized (main) {
            main.onScrollChanged(1);
            main.runEffect1();
            main.runEffect23();
            Player player = main.player;
            Marker first = (Marker) main.firstPending();
            // Places the player one unit above the first marker at its x, so the next update
            // passes between its posts.
            player.updatePosition(Main.packPosition(first.getX(), first.getY() - 1));
            assertFalse(first.dirty);
            player.update();
            // firstPending is read after the pass, when it is expected to have moved on to the
            // next marker.
            Marker second = (Marker) main.firstPending();
            assertTrue(first.dirty);
            assertEquals(1, first.hits);
            // Puts the player 6144 units to the side of the second marker. The marker is still
            // marked dirty, but hits stays 0, and checkCondition9 then reports false.
            player.updatePosition(Main.packPosition(second.getX() - 6144, second.getY() - 1));
            player.update();
            assertTrue(second.dirty);
            assertEquals(0, second.hits);
            assertFalse(main.checkCondition9());
        }
    }

    @Test
    public void aTurnedAndFlippedTileShowsItsOwnCellOfAWideSheet()
    {
        int[] sheet = new int[32 * 16];
        for (int i = 0; i < sheet.length; i++) {
            sheet[i] = i % 32 < 16 ? 0xFFFF0000 : 0xFF0000FF;
        }
        Image target = Image.createImage(16, 16);
        // tile 0 (red) turned a quarter and flipped across
        GameCanvas.drawTile(target.getGraphics(), 0, 0, 16, 16,
            Image.createRGBImage(sheet, 32, 16, false), 0, 1 | 4);
        int[] pixel = new int[1];
        target.getRGB(pixel, 0, 16, 8, 8, 1, 1);
        // Alpha is masked off so that only the colour is compared.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }
}
