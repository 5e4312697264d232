/**
 * Base for objects placed in the world at a packed x/y position and kept by the game in a doubly
 * linked list. Active sprites keep the list ordered by sort key through reorder, which asks the
 * game to unlink and reinsert them. They also track whether their square of half-size getSize
 * overlaps a view rectangle centred on the game's view centre. tick calls update every time and,
 * for selected sprites, runs step at a fixed interval to catch up with game time. Moves go through
 * updatePosition, so the game learns the old position.
 */
public class Sprite
{
    int cell;
    boolean active;
    boolean selected;
    protected Main game;
    private Sprite next;
    private Sprite prev;
    private int lastTick;
    static final int width = Main.toWorld(Main.getDisplayWidth(950372));
    static final int height = Main.toWorld(Main.getDisplayHeight(950372));
    // packed x/y coordinates
    long position;
    boolean onScreen;

    final int getCell()
    {
        return cell;
    }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    public int getSize()
    {
        return 0;
    }

    public void refresh()
    {
        updateCell();
    }

    public void onDeactivate()
    {
    }

    public int getSortKey()
    {
        return getY();
    }

    public final int getInterval()
    {
        return 60;
    }

    public void update()
    {
    }

    public void step()
    {
    }

    void updateCell()
    {
        cell = game.cellAt(position);
    }

    final void setPrev(Sprite p)
    {
        prev = p;
    }

    final void setNext(Sprite n)
    {
        next = n;
    }

    /**
     * Skips inactive neighbours recursively, returning null when no active sprite follows.
     */
    final Sprite nextActive()
    {
        if (next == null) {
            return null;
        } else if (next.active) {
            return next;
        } else {
            return next.nextActive();
        }
    }

    final Sprite prevActive()
    {
        if (prev == null) {
            return null;
        } else if (prev.active) {
            return prev;
        } else {
            return prev.prevActive();
        }
    }

    final void notifyGame()
    {
        game.spriteChanged(getSelf());
    }

    final void activate()
    {
        active = true;
        lastTick = currentTime();
        refresh();
        updateBounds();
    }

    final void deactivate()
    {
        active = false;
        next = null;
        onDeactivate();
    }

    final void tick()
    {
        update();
        int now = currentTime();
        if (!selected) {
            lastTick = now;
        } else {
            // run fixed-interval steps to catch up with the elapsed time
            int interval = getInterval();
            // Catches up in steps of 60, e.g. lastTick 1000 and now 1130 run two steps and leave
            // lastTick at 1120.
            while (now - lastTick > interval) {
                step();
                lastTick += interval;
                interval = getInterval();
                // Stops early if step deselected or deactivated the sprite.
                if (!selected || !active) {
                    break;
                }
            }
        }
    }

    final Sprite getSelf()
    {
        return this;
    }

    final int currentTime()
    {
        return game.getTime();
    }

    protected final void reorder()
    {
        Sprite n = nextActive();
        Sprite p = prevActive();
        int y = getSortKey();
        // Order holds when the previous key is not less and the next key not greater than this
        // one; only otherwise is the sprite moved.
        if (p == null || p.getSortKey() >= y) {
            if (n == null || n.getSortKey() <= y) {
                return;
            }
        }
        game.unlinkSprite(getSelf());
        game.insertSprite(getSelf(), n, p);
    }

    /**
     * Makes b the predecessor of a; either one may be null at an end of the list.
     */
    static final void link(Sprite a, Sprite b)
    {
        if (a != null) {
            a.setPrev(b);
        }
        if (b != null) {
            b.setNext(a);
        }
    }

    protected final int getX()
    {
        return Main.unpackX(position);
    }

    protected final int getY()
    {
        return Main.unpackY(position);
    }

    public final void updateBounds()
    {
        long pos = game.getViewCenter();
        int x = Main.unpackX(pos);
        int y = Main.unpackY(pos);
        x -= width / 2;
        y -= height / 2;
        updateVisibility(x, y, x + width, y + height);
    }

    final void setPosition(long p)
    {
        updatePosition(p);
        game.placeSprite(getSelf());
    }

    final void updatePosition(long p)
    {
        // An unchanged position does nothing, and an inactive sprite only stores the new one
        // without telling the game.
        if (position == p) {
            return;
        }
        long old = position;
        position = p;
        if (active) {
            game.moveSprite(getSelf(), old);
            updateBounds();
        }
    }

    final void updateVisibility(int left, int top, int right, int bottom)
    {
        int r = getSize();
        boolean wasVisible = onScreen;
        // Overlap test between the square of half-size r around the position and the view
        // rectangle, with right and bottom exclusive.
        onScreen = (
            Main.unpackX(position) + r - 1 >= left &&
            Main.unpackY(position) + r - 1 >= top && 
            Main.unpackX(position) - r < right && 
            Main.unpackY(position) - r < bottom
        );
        if (wasVisible != onScreen) {
            if (!onScreen)
                onHide();
            else
                onShow();
            if (active)
                reorder();
        }
    }
}
