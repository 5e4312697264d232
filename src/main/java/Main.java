import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game: GameFlow's tables, strings, effects, conditions and screens, the
 * records, the sprite list and the run.
 */
public class Main extends MIDlet
{
    /**
     * Table 0, one row per state: entry effect, time limit, repaint every frame, default action,
     * kind, load, tick and exit effect. Table 1, one row per action: its kind. Table 2: condition,
     * result if true, if false, effect if true, if false. Table 3: state, action, result, effect,
     * condition.
     */
    private static final short[][][] TABLES = {
        {
            {0, 0, 0, -1, 0, 0, 0, 0},
            {0, 0, 0, 5, 0, 0, 0, 0},
            {0, 200, 0, -1, 0, 1, 0, 0},
            {0, 0, 0, 4, 0, 0, 0, 0},
            {0, 0, 0, -1, 1, 17, 0, 0},
            {0, 0, 0, -1, 1, 15, 0, 0},
            {0, 0, 0, -1, 1, 12, 0, 0},
            {0, 0, 0, 4, 1, 13, 0, 0},
            {0, 0, 0, -1, 1, 16, 0, 0},
            {0, 0, 0, -1, 2, 0, 0, 0},
            {0, 0, 0, 4, 0, 0, 0, 0},
            {0, 0, 0, 4, 1, 14, 0, 0},
            {0, 0, 1, 22, 0, 0, 2, 0},
            {0, 0, 0, 24, 2, 0, 0, 0},
            {0, 1500, 1, -1, 0, 0, 0, 0},
            {23, 500, 1, -1, 0, 0, 2, 0},
            {7, 1500, 1, -1, 0, 0, 2, 0},
            {0, 0, 0, 18, 1, 20, 0, 0},
            {0, 0, 0, 18, 1, 20, 0, 0},
            {0, 0, 0, -1, 1, 19, 0, 0},
            {0, 0, 1, 22, 0, 0, 2, 0},
            {0, 0, 0, 23, 1, 4, 0, 5},
            {0, 1500, 1, -1, 0, 0, 2, 0},
            {0, 1000, 0, -1, 0, 0, 0, 0},
            {0, 0, 0, -1, 1, 18, 0, 0},
            {0, 0, 0, 25, 1, 21, 0, 0},
            {0, 0, 0, 25, 1, 22, 0, 0},
            {0, 0, 0, 18, 1, 20, 0, 0},
            {0, 1000, 1, -1, 0, 0, 2, 0},
            {0, 1500, 1, -1, 0, 0, 2, 0},
            {0, 1500, 1, -1, 0, 0, 2, 0},
        },
        {
            {0}, {1}, {0}, {1}, {0}, {0}, {1}, {3}, {1}, {2}, {2}, {2}, {2}, {2}, {2}, {2},
            {0}, {1}, {0}, {1}, {0}, {1}, {3}, {0}, {0}, {0}, {3},
        },
        {
            {3, 9, 8, 0, 0},
            {2, 2, 5, 0, 0},
            {1, 12, 20, 0, 0},
            {4, 16, 22, 0, 0},
            {9, 28, 36, 0, 0},
            {1, 27, 37, 0, 0},
            {5, 30, 38, 0, 0},
            {6, 29, 17, 0, 0},
            {1, 27, 25, 0, 0},
        },
        {
            {1, 5, 3, 0, 0}, {1, 8, 24, 0, 0},
            {2, 26, 23, 0, 0},
            {3, 4, -2, 0, 0}, {3, 6, 1, 0, 0}, {3, 9, 13, 10, 0}, {3, 10, 13, 11, 0},
            {3, 11, 10, 0, 0}, {3, 12, 31, 0, 0}, {3, 13, 6, 0, 0},
            {4, 2, 8, 8, 0}, {4, 3, 9, 0, 0},
            {5, 6, 13, 0, 0},
            {6, 6, 3, 0, 0},
            {7, 4, 3, 0, 0}, {7, 6, 10, 0, 0},
            {8, 6, 3, 0, 0},
            {9, 16, 4, 0, 0}, {9, 6, 3, 0, 0},
            {10, 4, -2, 0, 0}, {10, 6, 3, 0, 0}, {10, 14, 7, 0, 0}, {10, 15, 11, 0, 0},
            {11, 4, 3, 0, 0}, {11, 6, 10, 0, 0},
            {12, 0, 21, 0, 0}, {12, 6, 3, 9, 0}, {12, 22, 0, 3, 7}, {12, 7, 34, 0, 0},
            {13, 24, 32, 0, 0}, {13, 6, 3, 0, 0},
            {14, 26, 15, 0, 0},
            {15, 26, 33, 0, 0},
            {16, 26, 35, 0, 0},
            {17, 18, 2, 6, 8}, {17, 19, 2, 0, 0},
            {18, 18, 2, 6, 8}, {18, 17, 9, 9, 0},
            {19, 20, 3, 9, 0}, {19, 21, 21, 0, 0},
            {20, 0, 21, 0, 0}, {20, 1, 2, 0, 0}, {20, 22, 0, 3, 7}, {20, 7, 34, 0, 0},
            {21, 23, 33, 0, 0}, {21, 8, 19, 0, 0},
            {22, 26, 39, 0, 0},
            {23, 26, 14, 0, 0},
            {24, 2, -1, 0, 0}, {24, 3, 1, 0, 0},
            {25, 25, 2, 0, 0}, {25, 8, 3, 9, 0},
            {26, 25, 2, 0, 0}, {26, 8, 3, 9, 0},
            {27, 18, 2, 6, 8}, {27, 19, 2, 0, 0},
            {28, 26, 36, 0, 0},
            {29, 26, 18, 0, 0},
            {30, 26, 26, 0, 0},
        },
    };
    private static final String[] LABELS = {
        "Menu", "Restart", "Yes", "No", "OK", "Start", "Back", "", "Exit", "Race", "Practice",
        "Help", "Records", "About", "Controls", "Rules", "Reset", "Records", "Next", "Retry",
        "Quit", "Cancel", "Push", "Resume", "Go", "Retry", "",
    };
    private static final int COURSES = 5;
    /**
     * A cell is 512 world units (2 pixels) square.
     */
    private static final int CELL = 512;
    private static final int START_Y = 4096;
    /**
     * Half the width of a gate, 12 pixels.
     */
    private static final int GATE = 3072;
    private static final int TEXT_COLOR = 0x000000;
    private static final int HIGHLIGHT_COLOR = 0x0040C0;
    /**
     * Goal flag frames (tile, flags, x offset, y offset): as drawn, then flipped by flag 4.
     */
    private static final byte[] FLAG_FRAMES = {0, 0, 0, 0, 0, 4, 0, 0};
    private static final Random generator = new Random();
    private static GameCanvas canvas;
    static int columnCount;

    private java.util.Timer timer;
    private boolean active;
    private TextBlock textBlock;
    private int barHeight;
    private Graphics g;
    private RecordStore records;
    private int unlocked = 1;
    final int[] best = new int[COURSES];
    /**
     * Step of the key being handled: UP -1, DOWN +1, any other 0.
     */
    private int keyStep;
    private int direction;
    private AnimatedImage playerImage;
    private AnimatedImage puffImage;
    private AnimatedImage flagImage;

    private int course;
    private boolean practice;
    private int sessionStart;
    /**
     * Head of the sprite list, the sprite with the largest key.
     */
    private Sprite head;
    Player player;
    private Sprite goal;
    Sprite pacer;
    private Marker[] gates;
    private int gateCount;
    private int nextGate;
    byte[] cells;
    private int length;
    private int generatedRows;
    private boolean gameOver;
    private boolean overSent;
    private int pushes;
    private int runTime;
    private boolean newRecord;

    /**
     * The canvas comes first: Sprite and ScreenMetrics read the display size when they load.
     */
    protected final void startApp()
    {
        active = true;
        if (textBlock != null) {
            GameFlow.restartClock();
            GameFlow.requestRedraw(true);
            return;
        }
        canvas = new GameCanvas(this);
        columnCount = ScreenScale.fixedWidth / CELL;
        barHeight = getFontHeight(getFont(1)) + 4;
        textBlock = new TextBlock();
        textBlock.configure(4, barHeight + 2, getDisplayWidth(0) - 8,
            getDisplayHeight(0) - 2 * barHeight - 4, 0, TEXT_COLOR, HIGHLIGHT_COLOR);
        loadRecords();
        playerImage = new AnimatedImage(loadArt("/player.png"), 0, 0, 16, 16,
            Graphics.HCENTER | Graphics.VCENTER, 1, null);
        puffImage = new AnimatedImage(loadArt("/puff.png"), 0, 0, 8, 8,
            Graphics.HCENTER | Graphics.VCENTER, 25, null);
        flagImage = new AnimatedImage(loadArt("/flag.png"), 0, 0, 0, 0,
            Graphics.HCENTER | Graphics.BOTTOM, 300, FLAG_FRAMES);
        GameFlow.setup(this, canvas);
        Display.getDisplay(this).setCurrent(canvas);
        timer = new java.util.Timer();
        timer.schedule(new RepaintTask(canvas), 50, 50);
    }

    protected final void pauseApp()
    {
        GameFlow.pauseClock();
        active = false;
    }

    protected final void destroyApp(boolean unconditional)
    {
        active = false;
        timer.cancel();
        try {
            records.closeRecordStore();
        } catch (Exception e) { }
    }

    final boolean isActive()
    {
        return active;
    }

    /**
     * Flow result -1 ends the MIDlet.
     */
    final void onReset()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    final synchronized void onTimer()
    {
        if (!active) {
            return;
        }
        GameFlow.tickClock();
        GameFlow.checkTimeout();
        if (GameFlow.needsRedraw()) {
            canvas.repaint();
        }
    }

    final synchronized void paint(Graphics g, int w, int h)
    {
        GameFlow.paint(g);
    }

    final void beginPaint(Graphics g)
    {
        this.g = g;
    }

    /**
     * Draws the soft-key labels of slots 0 and 1 at the bottom.
     */
    final void endPaint()
    {
        int w = getDisplayWidth(0);
        int h = getDisplayHeight(0);
        g.setColor(0x203050);
        g.fillRect(0, h - barHeight, w, barHeight);
        g.setColor(0xFFFFFF);
        g.setFont((Font) getFont(1));
        String left = GameFlow.getSlotText(0);
        String right = GameFlow.getSlotText(1);
        if (left != null) {
            g.drawString(left, 3, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, w - 3, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    final synchronized void onShow()
    {
        GameFlow.restartClock();
        GameFlow.requestRedraw(true);
    }

    final synchronized void onHide()
    {
        GameFlow.pauseClock();
        GameFlow.requestRedraw(true);
    }

    /**
     * A default action may change the screen without changing the state.
     */
    final void onDefaultAction()
    {
        GameFlow.requestRedraw(false);
    }

    /**
     * Soft keys go to their slots. UP and DOWN move a list's selection, wrapping, or else turn the
     * text page and step the scroll position; LEFT, RIGHT and FIRE go to the flow, and LEFT and
     * RIGHT held steer.
     */
    final synchronized void keyPressed(int keyCode)
    {
        if (canvas.handleSoftKey(keyCode)) {
            return;
        }
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            keyStep = action == Canvas.UP ? -1 : 1;
            int count = GameFlow.getItemCount();
            if (count > 0) {
                GameFlow.setSelection((GameFlow.getSelection() + keyStep + count) % count);
            } else {
                // -1 has no table row, so only the page and the scroll position move
                GameFlow.activateAction(-1);
            }
            keyStep = 0;
            return;
        }
        if (action == Canvas.RIGHT) {
            direction = 2;
        } else if (action == Canvas.LEFT) {
            direction = 8;
        }
        GameFlow.handleKey(action);
    }

    final synchronized void keyReleased(int keyCode)
    {
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            direction = 0;
        }
    }

    /**
     * 2 steers to larger x, 8 to smaller x, 0 none.
     */
    final int getDirection()
    {
        return direction;
    }

    /**
     * Clock time at which the current run started, 0 when there is none.
     */
    final int getSessionStart()
    {
        return sessionStart;
    }

    final int getTime()
    {
        return GameFlow.now();
    }

    final String getString(int action)
    {
        return LABELS[action];
    }

    static final int getTableValue(int table, int row, int column)
    {
        return TABLES[table][row][column];
    }

    static final int getTableSize(int table)
    {
        return TABLES[table].length;
    }

    /**
     * The argument is not read.
     */
    static final int getDisplayWidth(int key)
    {
        return canvas.getWidth();
    }

    static final int getDisplayHeight(int key)
    {
        return canvas.getHeight();
    }

    // ---- math: positions pack x in the low and y in the high 32 bits; world units are pixels << 8

    static final long packPosition(int x, int y)
    {
        return (long) y << 32 | (x & 0xFFFFFFFFL);
    }

    static final int unpackX(long position)
    {
        return (int) position;
    }

    static final int unpackY(long position)
    {
        return (int) (position >> 32);
    }

    static final long addPositions(long a, long b)
    {
        return packPosition(unpackX(a) + unpackX(b), unpackY(a) + unpackY(b));
    }

    /**
     * (len cos deg, -len sin deg): angle -90 points to larger y.
     */
    static final long fromPolar(int degrees, int length)
    {
        double radians = Math.toRadians(degrees);
        return packPosition((int) (length * Math.cos(radians)), (int) (-length * Math.sin(radians)));
    }

    /**
     * k cos a, 8.8 fixed.
     */
    static final int angleTerm(int degrees, int k)
    {
        return (int) (toFixed(k) * Math.cos(Math.toRadians(degrees)));
    }

    /**
     * k |sin d|, 8.8 fixed.
     */
    static final int offsetTerm(int degrees, int k)
    {
        return (int) (toFixed(k) * Math.abs(Math.sin(Math.toRadians(degrees))));
    }

    static final int toWorld(int pixels)
    {
        return pixels << 8;
    }

    static final int toFixed(int value)
    {
        return value << 8;
    }

    static final int fromFixed(int value)
    {
        return value >> 8;
    }

    /**
     * 0 to n - 1.
     */
    static final int random(int n)
    {
        return generator.nextInt(n);
    }

    static final int sign(int value)
    {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    static final int min(int a, int b)
    {
        return a < b ? a : b;
    }

    static final int max(int a, int b)
    {
        return a > b ? a : b;
    }

    // ---- text

    /**
     * A small system font; fontStyle is its style (0 plain, 1 bold).
     */
    static final Object getFont(int fontStyle)
    {
        return Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_SMALL);
    }

    static final int getFontHeight(Object font)
    {
        return ((Font) font).getHeight();
    }

    /**
     * Fills the line starts and returns the line count. A line ends after '|', or else at the last
     * space or '_' that lets it fit (a '_' there is drawn as '-'); '*', '|' and '_' take no room,
     * and a space may overhang the edge.
     */
    static final int wrapText(
        char[] chars, int length, int width, short[] starts, Object font, int linesPerPage)
    {
        Font f = (Font) font;
        int count = 0;
        int start = 0;
        while (start < length) {
            starts[count++] = (short) start;
            int end = length;
            int lastBreak = -1;
            int w = 0;
            for (int i = start; i < length; i++) {
                char c = chars[i];
                if (c == '|') {
                    end = i + 1;
                    break;
                }
                if (c != '*' && c != '_') {
                    w += f.charWidth(c);
                }
                if (c == ' ') {
                    lastBreak = i + 1;
                } else if (w > width && i > start) {
                    end = lastBreak > start ? lastBreak : i;
                    break;
                } else if (c == '_' && w + f.charWidth('-') <= width) {
                    lastBreak = i + 1;
                }
            }
            start = end;
        }
        return count;
    }

    final TextBlock getTextBlock()
    {
        return textBlock;
    }

    /**
     * Steps by the key's direction, wrapping or clamping to 0..count - 1.
     */
    final int scrollPage(int page, int count, boolean wrap)
    {
        page += keyStep;
        if (wrap) {
            return (page + count) % count;
        }
        return max(0, min(page, count - 1));
    }

    final int scrollIndex(int index, int count, boolean wrap)
    {
        return scrollPage(index, count, wrap);
    }

    final int getScrollLimit()
    {
        return COURSES;
    }

    final int getScrollOffset()
    {
        return course;
    }

    final void onScrollChanged(int offset)
    {
        course = offset;
    }

    private static final String formatTime(int ms)
    {
        return ms / 1000 + "." + ms / 100 % 10 + " s";
    }

    // ---- records: the count of open courses and the best time per course, in one record

    private final void loadRecords()
    {
        try {
            records = RecordStore.openRecordStore("records", true);
            if (records.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
                unlocked = in.readInt();
                for (int i = 0; i < COURSES; i++) {
                    best[i] = in.readInt();
                }
            }
        } catch (Exception e) { }
    }

    private final void saveRecords()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlocked);
            for (int i = 0; i < COURSES; i++) {
                out.writeInt(best[i]);
            }
            byte[] data = bytes.toByteArray();
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) { }
    }

    private final Object loadArt(String name)
    {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read()) {
                bytes.write(c);
            }
            byte[] data = bytes.toByteArray();
            return GameCanvas.loadImage(data, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the sprite list: keys never rise from head to tail

    /**
     * Links a new sprite in order, then activates it.
     */
    final void placeSprite(Sprite s)
    {
        insertSprite(s, head, null);
        s.activate();
    }

    /**
     * Keeps the order; the player's moves also move the view.
     */
    final void moveSprite(Sprite s, long old)
    {
        s.reorder();
        if (s == player) {
            Sprite[] sprites = listSprites();
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].updateBounds();
            }
        }
    }

    final void unlinkSprite(Sprite s)
    {
        Sprite next = s.nextActive();
        Sprite prev = s.prevActive();
        Sprite.link(next, prev);
        if (head == s) {
            head = next;
        }
        s.setPrev(null);
        s.setNext(null);
    }

    /**
     * Links s in order, searching from its old neighbours: toward the head while the previous key
     * is smaller, toward the tail while the next key is larger.
     */
    final void insertSprite(Sprite s, Sprite next, Sprite prev)
    {
        int key = s.getSortKey();
        while (prev != null && prev.getSortKey() < key) {
            next = prev;
            prev = prev.prevActive();
        }
        while (next != null && next.getSortKey() > key) {
            prev = next;
            next = next.nextActive();
        }
        Sprite.link(s, prev);
        Sprite.link(next, s);
        if (prev == null) {
            head = s;
        }
    }

    /**
     * A spray Timer past its time leaves the list.
     */
    final void spriteChanged(Sprite s)
    {
        unlinkSprite(s);
        s.deactivate();
    }

    private final Sprite[] listSprites()
    {
        int count = 0;
        for (Sprite s = head; s != null; s = s.nextActive()) {
            count++;
        }
        Sprite[] sprites = new Sprite[count];
        count = 0;
        for (Sprite s = head; s != null; s = s.nextActive()) {
            sprites[count++] = s;
        }
        return sprites;
    }

    /**
     * x the middle of the world, y a quarter screen below the player (or its start).
     */
    final long getViewCenter()
    {
        int y = player != null ? player.getY() : START_Y;
        return packPosition(ScreenScale.fixedWidth / 2, y + Sprite.height / 4);
    }

    // ---- the course: rows of snow heights, gates, the goal and the pacer

    /**
     * Snow height of the cell at a position, 0 outside the course.
     */
    final int cellAt(long position)
    {
        int column = unpackX(position) / CELL;
        int row = unpackY(position) / CELL;
        if (cells == null || unpackX(position) < 0 || unpackY(position) < 0
            || column >= columnCount || row >= length) {
            return 0;
        }
        return cells[row * columnCount + column];
    }

    final int getGeneratedRows()
    {
        return generatedRows;
    }

    /**
     * Fills the row a screen ahead of the player: now and then a bump (a cone up to 60 high) or
     * a ramp that rises to 30 and then drops back to 0, both reaching forward from that row.
     */
    final void generateRow()
    {
        int row = generatedRows++ + Sprite.height / CELL;
        if (random(12) == 0) {
            int radius = 4 + random(7);
            int height = 20 + random(41);
            int center = random(columnCount);
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int d = Math.abs(dx) + Math.abs(dy);
                    if (d < radius) {
                        raise(row + radius + dy, center + dx, height * (radius - d) / radius);
                    }
                }
            }
        } else if (random(150) == 0) {
            int left = random(columnCount / 2);
            for (int dy = 0; dy <= 15; dy++) {
                for (int dx = 0; dx < columnCount / 2; dx++) {
                    raise(row + dy, left + dx, 2 * dy);
                }
            }
        }
    }

    private final void raise(int row, int column, int height)
    {
        if (row < length && column >= 0 && column < columnCount) {
            int i = row * columnCount + column;
            cells[i] = (byte) max(cells[i], height);
        }
    }

    private final int randomX()
    {
        return (8 + random(columnCount - 16)) * CELL;
    }

    final Sprite firstPending()
    {
        return nextGate < gateCount ? gates[nextGate] : null;
    }

    /**
     * Decides the front gate: the player within its half-width passes through it.
     */
    final void removePending()
    {
        Marker gate = gates[nextGate++];
        if (Math.abs(player.getX() - gate.getX()) <= GATE) {
            gate.hits++;
        }
        gate.dirty = true;
    }

    private final int passedGates()
    {
        int passed = 0;
        for (int i = 0; i < gateCount; i++) {
            if (gates[i].hits > 0) {
                passed++;
            }
        }
        return passed;
    }

    final Sprite getGoal()
    {
        return goal;
    }

    final boolean isGameOver()
    {
        return gameOver;
    }

    final void endGame()
    {
        gameOver = true;
        runTime = getTime() - sessionStart;
    }

    final void onFinish()
    {
        runTime = getTime() - sessionStart;
    }

    /**
     * The run goes on after a miss: the goal still counts until the pacer ends the game.
     */
    final void onMiss()
    {
    }

    // ---- effects

    /**
     * Builds the course: cells, a gate every screen and a half, the goal and the pacer.
     */
    final void runEffect1()
    {
        head = null;
        player = null;
        length = 600 + 400 * course;
        cells = new byte[length * columnCount];
        generatedRows = 0;
        gameOver = false;
        overSent = false;
        pushes = 3;
        runTime = 0;
        int screen = Sprite.height;
        int goalY = (length - 150) * CELL;
        gates = new Marker[goalY / screen + 1];
        gateCount = 0;
        nextGate = 0;
        for (int y = 2 * screen; y < goalY - screen; y += screen + screen / 2) {
            Marker gate = new Marker(this, gateCount);
            gate.setPosition(packPosition(randomX(), y));
            gates[gateCount++] = gate;
        }
        goal = new Sprite();
        goal.game = this;
        goal.setPosition(packPosition(randomX(), goalY));
        pacer = new Sprite();
        pacer.game = this;
        pacer.setPosition(packPosition(ScreenScale.fixedWidth / 2, (length - 25) * CELL));
    }

    /**
     * Ticks every sprite; once the player has hit the goal or the game is over and it has
     * stopped, fires action 7, once.
     */
    final void runEffect2()
    {
        Sprite[] sprites = listSprites();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active) {
                sprites[i].tick();
            }
        }
        if (player != null && !overSent && (player.isFinished() || gameOver)
            && player.getStamina() == 0) {
            overSent = true;
            GameFlow.activateAction(7);
        }
    }

    final void runEffect3()
    {
        pushes--;
        player.refillStamina();
    }

    final void runEffect4()
    {
        GameFlow.pauseClock();
        textBlock.setText("*Paused|The run stands still. Resume goes on, Exit quits the run.");
    }

    final void runEffect5()
    {
        GameFlow.restartClock();
    }

    final void runEffect6()
    {
        course++;
    }

    /**
     * Takes the result of a won race: a better time is the course's best, and the next course
     * opens.
     */
    final void runEffect7()
    {
        newRecord = false;
        if (practice) {
            return;
        }
        if (best[course] == 0 || runTime < best[course]) {
            best[course] = runTime;
            newRecord = true;
        }
        unlocked = max(unlocked, min(course + 2, COURSES));
        saveRecords();
    }

    final void runEffect8()
    {
        unlocked = 1;
        for (int i = 0; i < COURSES; i++) {
            best[i] = 0;
        }
        saveRecords();
    }

    final void runEffect9()
    {
        sessionStart = 0;
    }

    final void runEffect10()
    {
        practice = false;
    }

    final void runEffect11()
    {
        practice = true;
    }

    final void runEffect12()
    {
        textBlock.setText("*Program|A downhill race on snow for Nokia phones.||Version 1.0");
    }

    final void runEffect13()
    {
        textBlock.setText("*Steering|Hold LEFT or RIGHT to turn your skis; turns cost "
            + "speed.|*Pushing|FIRE pushes off at full speed, three times a "
            + "run.|*Menus|UP and DOWN move through lists and turn pages; OK, RIGHT or FIRE "
            + "choose, Back or LEFT go back. Menu pauses a run at any mo_ment; the soft "
            + "keys do what their labels say.");
    }

    final void runEffect14()
    {
        textBlock.setText("*The race|Ski down the course from the start to the goal flag. Pass "
            + "the flag within four pixels to finish; the time from the Go sign to the flag is "
            + "your result.|*Gates|Pairs of posts mark the gates on the way. A gate counts when "
            + "you ski between its posts. Pass every gate for the All gates banner.|*Snow|"
            + "Bumps slow you down when you climb them. A ramp ends in a drop that throws you "
            + "into the air, where you cannot turn but steer faster when you land.|*Speed|You "
            + "run fastest straight down the fall line; turning and climbing cost speed. FIRE "
            + "pushes you back to full speed, three times a run.|*Courses|There are five "
            + "courses. Win a race to open the next one, and beat your best time for a new "
            + "record. Practice runs any course and keeps no records.|*Missing|Miss the flag "
            + "and the run goes on to the finish line, where it ends without a time.|*Pausing|"
            + "Menu pauses the run. Resume goes on where you were; Exit asks before it quits "
            + "the run. Restart builds the course anew. The phone's back_light stays on for "
            + "the first minute of a run.");
    }

    final void runEffect15()
    {
        textBlock.setText("*Locked|Win the race on the course before this one to open it.");
    }

    final void runEffect16()
    {
        textBlock.setText("*No records|Finish a race to set a best time.");
    }

    final void runEffect17()
    {
        textBlock.setText("Clear all best times and lock the courses again?");
    }

    final void runEffect18()
    {
        textBlock.setText("Exit the game?");
    }

    final void runEffect19()
    {
        textBlock.setText("Quit this run?");
    }

    /**
     * Result: hit or missed, the time, the gates and the course's best.
     */
    final void runEffect20()
    {
        String text = player != null && player.isFinished()
            ? "*Finished!|Time " + formatTime(runTime) + "|" : "*Missed!|";
        textBlock.setText(text + "Gates " + passedGates() + "/" + gateCount + "|Best "
            + (best[course] > 0 ? formatTime(best[course]) : "none"));
    }

    final void runEffect21()
    {
        textBlock.setText("*Missed!|The goal flag was missed. Gates " + passedGates() + "/"
            + gateCount + ".|Retry the course, or Exit to the menu.");
    }

    final void runEffect22()
    {
        textBlock.setText("*All courses won!|Time " + formatTime(runTime) + "|Best "
            + formatTime(best[course]) + "|Every course is open for new records.");
    }

    /**
     * Starts the run: the player at the top middle, and the run clock.
     */
    final void runEffect23()
    {
        player = new Player();
        player.game = this;
        player.reset();
        player.setPosition(packPosition(ScreenScale.fixedWidth / 2, START_Y));
        sessionStart = getTime();
    }

    final void runEffect24()
    {
    }

    final void runEffect25()
    {
    }

    final void runEffect26()
    {
    }

    // ---- conditions

    final boolean checkCondition1()
    {
        return practice;
    }

    /**
     * The course is open: practice, or below the count of open courses.
     */
    final boolean checkCondition2()
    {
        return practice || course < unlocked;
    }

    final boolean checkCondition3()
    {
        for (int i = 0; i < COURSES; i++) {
            if (best[i] > 0) {
                return true;
            }
        }
        return false;
    }

    final boolean checkCondition4()
    {
        return player != null && player.isFinished();
    }

    final boolean checkCondition5()
    {
        return course == COURSES - 1;
    }

    final boolean checkCondition6()
    {
        return newRecord;
    }

    /**
     * A push is left and the run is not over.
     */
    final boolean checkCondition7()
    {
        return pushes > 0 && player != null && !player.isFinished() && !gameOver;
    }

    final boolean checkCondition8()
    {
        return course < COURSES - 1 && (practice || course + 1 < unlocked);
    }

    final boolean checkCondition9()
    {
        return passedGates() == gateCount;
    }

    final boolean checkCondition10()
    {
        return false;
    }

    final boolean checkCondition11()
    {
        return false;
    }

    final boolean checkCondition12()
    {
        return false;
    }

    // ---- screens

    /**
     * Clears the screen and draws a title bar.
     */
    private final void paintFrame(String title)
    {
        int w = getDisplayWidth(0);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, getDisplayHeight(0));
        g.setColor(0x203050);
        g.fillRect(0, 0, w, barHeight);
        g.setColor(0xFFFFFF);
        g.setFont((Font) getFont(1));
        g.drawString(title, 3, 2, Graphics.TOP | Graphics.LEFT);
    }

    private final void paintTitle()
    {
        paintFrame("");
        g.setColor(HIGHLIGHT_COLOR);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("Program", getDisplayWidth(0) / 2, getDisplayHeight(0) / 3,
            Graphics.TOP | Graphics.HCENTER);
        g.setColor(TEXT_COLOR);
        g.setFont((Font) getFont(0));
        g.drawString("a downhill race", getDisplayWidth(0) / 2, getDisplayHeight(0) / 2,
            Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Row i of a list under the title bar, the selected one on a bar; returns its y.
     */
    private final int paintRow(int i, boolean selected)
    {
        int lineHeight = getFontHeight(getFont(0)) + 6;
        int y = barHeight + 8 + i * lineHeight;
        if (selected) {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(4, y - 3, getDisplayWidth(0) - 8, lineHeight);
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(TEXT_COLOR);
        }
        return y;
    }

    /**
     * The state's list items.
     */
    private final void paintMenu(String title)
    {
        paintFrame(title);
        g.setFont((Font) getFont(0));
        for (int i = 0; i < GameFlow.getItemCount(); i++) {
            int y = paintRow(i, i == GameFlow.getSelection());
            g.drawString(GameFlow.getItemLabel(i), getDisplayWidth(0) / 2, y,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The text page, with page n/m in the title bar.
     */
    private final void paintText(String title)
    {
        paintFrame(title);
        int pages = textBlock.getPageCount();
        if (pages > 1) {
            g.drawString(textBlock.getPage() + 1 + "/" + pages, getDisplayWidth(0) - 3, 2,
                Graphics.TOP | Graphics.RIGHT);
        }
        textBlock.draw(g);
    }

    /**
     * The five courses, open or locked, with their best times.
     */
    private final void paintCourses(String title)
    {
        paintFrame(title);
        g.setFont((Font) getFont(0));
        for (int i = 0; i < COURSES; i++) {
            int y = paintRow(i, i == course);
            boolean open = practice || i < unlocked;
            g.drawString("Course " + (i + 1), 8, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(!open ? "locked" : best[i] > 0 ? formatTime(best[i]) : "open",
                getDisplayWidth(0) - 8, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The world seen from the view centre: snow heights as shaded cells, the sprites from the top
     * of the screen down, a HUD and a banner line when there is one.
     */
    private final void paintRun(String banner)
    {
        int w = getDisplayWidth(0);
        int h = getDisplayHeight(0);
        int top = unpackY(getViewCenter()) - Sprite.height / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        for (int row = max(0, top / CELL); row < min(length, (top + Sprite.height) / CELL + 1); row++) {
            int y = (row * CELL - top) >> 8;
            for (int column = 0; column < columnCount; column++) {
                int height = cells[row * columnCount + column];
                if (height > 0) {
                    g.setColor(0xFFFFFF - height * 0x030302);
                    g.fillRect(column * CELL >> 8, y, CELL >> 8, CELL >> 8);
                }
            }
        }
        Sprite[] sprites = listSprites();
        for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite s = sprites[i];
            int x = s.getX() >> 8;
            int y = (s.getY() - top) >> 8;
            if (s == player) {
                playerImage.drawFrame(g, x, y, player.getColumn());
            } else if (s == goal) {
                flagImage.drawFrame(g, x, y, getTime());
            } else if (s == pacer) {
                g.setColor(0xC00000);
                g.drawLine(0, y, w, y);
            } else if (s instanceof Timer) {
                puffImage.drawFrame(g, x, y, ((Timer) s).getProgressPercent());
            } else if (s instanceof Marker) {
                Marker gate = (Marker) s;
                g.setColor(!gate.dirty ? 0x0000C0 : gate.hits > 0 ? 0x00A000 : 0x909090);
                g.fillRect(x - (GATE >> 8) - 1, y - 8, 3, 10);
                g.fillRect(x + (GATE >> 8) - 1, y - 8, 3, 10);
            }
        }
        int time = player == null ? 0
            : player.isFinished() || gameOver ? runTime : getTime() - sessionStart;
        g.setColor(0x203050);
        g.fillRect(0, 0, w, barHeight);
        g.setColor(0xFFFFFF);
        g.setFont((Font) getFont(0));
        g.drawString(formatTime(time) + "  v" + (player == null ? 0 : player.getStamina() >> 4)
            + "  x" + pushes + "  " + passedGates() + "/" + gateCount, 3, 2,
            Graphics.TOP | Graphics.LEFT);
        if (banner != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(HIGHLIGHT_COLOR);
            g.drawString(banner, w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    final void paintState1() {
        paintTitle();
    }

    final void paintState2() {
        paintRun("Loading");
    }

    final void paintState3() {
        paintMenu("Menu");
    }

    final void paintState4() {
        paintText("Reset");
    }

    final void paintState5() {
        paintText("Locked");
    }

    final void paintState6() {
        paintText("About");
    }

    final void paintState7() {
        paintText("Controls");
    }

    final void paintState8() {
        paintText("Records");
    }

    final void paintState9() {
        paintCourses("Records");
    }

    final void paintState10() {
        paintMenu("Help");
    }

    final void paintState11() {
        paintText("Rules");
    }

    final void paintState12() {
        paintRun(null);
    }

    final void paintState13() {
        paintCourses(practice ? "Practice" : "Race");
    }

    /**
     * Counts down 3, 2, 1 over the state's 1500 ms.
     */
    final void paintState14() {
        paintRun(String.valueOf(GameFlow.remaining() / 500 + 1));
    }

    final void paintState15() {
        paintRun("Go!");
    }

    final void paintState16() {
        paintRun("Finished!");
    }

    final void paintState17() {
        paintText("Course complete");
    }

    final void paintState18() {
        paintText("New record");
    }

    final void paintState19() {
        paintText("Quit");
    }

    final void paintState20() {
        paintRun(null);
    }

    final void paintState21() {
        paintText("Paused");
    }

    final void paintState22() {
        paintRun("Missed!");
    }

    final void paintState23() {
        paintRun("Course " + (course + 1));
    }

    final void paintState24() {
        paintText("Exit");
    }

    final void paintState25() {
        paintText("Missed");
    }

    final void paintState26() {
        paintText("All done");
    }

    final void paintState27() {
        paintText("Practice");
    }

    final void paintState28() {
        paintRun("All gates!");
    }

    final void paintState29() {
        paintRun("New record!");
    }

    final void paintState30() {
        paintRun("All done!");
    }
}
