/**
 * Player-controlled sprite whose heading and stamina drive its own movement. Each update eases an
 * anchor angle toward the steered offset and adjusts stamina, which serves as the length of the
 * move vector. It then moves and clamps the position, asks the game for more rows ahead and checks
 * the goal. step runs at fixed intervals once refresh has set selected; it reads the game's
 * direction input or steers toward the middle, and may spawn Timer sprites beside the player.
 * updateCell charges stamina for moving into higher cells and trades cell changes against
 * cooldown.
 */
final class Player extends Sprite
{
    private int offset;
    private int anchor;
    private int stamina;
    int cooldown;
    private boolean finished;

    boolean isFinished()
    {
        return finished;
    }

    int getOffset()
    {
        return offset;
    }

    int getAnchor()
    {
        return anchor;
    }

    int getStamina()
    {
        return stamina;
    }

    public void refresh()
    {
        super.refresh();
        super.selected = true;
    }

    public void onDeactivate()
    {
    }

    public final void update()
    {
        if (cooldown > 0) {
            cooldown = Main.max(0, (cooldown - 15));
        }
        followAnchor();
        if (finished) {
            stamina -= 102;
            if (stamina < 0) {
                stamina = 0;
            }
        } else if (
            Main.unpackY(super.game.pacer.position) < Main.unpackY(position)
        ) {
            // Once the player's y is beyond the pacer's, the game ends (only the first time) and
            // stamina drains by 102 per update.
            if (!super.game.isGameOver()) {
                super.game.endGame();
            }
            stamina -= 102;
            if (stamina < 0) {
                stamina = 0;
            }
        } else {
            stamina += (
                Main.fromFixed(
                    Main.angleTerm(anchor, 358)
                )
            );
            // when not on cooldown, stamina loss depends on distance between anchor and offset
            if (cooldown <= 0 && offset != anchor) {
                stamina -= Main.fromFixed(
                    Main.offsetTerm(offset - anchor, 665)
                );
            }
            if (stamina < 768) {
                stamina = 768;
            }
            if (stamina > 1792) {
                stamina = 1792;
            }
        }
        long target = Main.fromPolar(
            (anchor - 90), stamina
        );
        long pos = Main.addPositions(position, target);
        int x = Main.unpackX(pos);
        // Columns are 512 wide and x is kept between column 1 and column columnCount-1, e.g. with
        // 10 columns an x of 5200 (column 10) becomes 4608.
        int col = x / 512;
        // keep the player inside the playable columns
        if (col < 1) {
            x = 512;
        }
        if (col > Main.columnCount - 1) {
            x = 512 * (Main.columnCount - 1);
        }
        int y = Main.unpackY(pos);
        long modified = Main.packPosition(x, y);
        if (modified != position) {
            updatePosition(modified);
            updateCell();
        }
        if (finished) {
            return;
        }
        int rows = super.game.getGeneratedRows();
        // Generates rows until their count reaches the player's row y/512; each generateRow call
        // must raise getGeneratedRows, or this loop never ends.
        while (rows < y / 512) {
            super.game.generateRow();
            rows = super.game.getGeneratedRows();
        }
        if (checkHit()) {
            finished = true;
            super.game.onFinish();
        } else {
            // Removes pending gates from the front while they lie above the player's y.
            for (
                Sprite gate = super.game.firstPending();
                gate != null && Main.unpackY(gate.position) < y;
                gate = super.game.firstPending()
            ) {
                super.game.removePending();
            }
        }
    }

    private final boolean checkHit()
    {
        Sprite goal = super.game.getGoal();
        if (goal == null) {
            return false;
        }
        int px = getX();
        int py = getY();
        int tolerance = Main.toFixed(4);
        if (py < Main.unpackY(goal.position)) {
            return false;
        }
        if (px >= Main.unpackX(goal.position) - tolerance &&
            px <= Main.unpackX(goal.position) + tolerance) {
            return true;
        }
        // Reached on every update in which the player is at or past the goal's y but outside the
        // toFixed(4) window, so onMiss can run repeatedly.
        super.game.onMiss();
        return false;
    }

    public final void step()
    {
        if (finished) {
            return;
        }
        // Direction input only applies while the game runs and the player's y is at least 20480
        // less than the pacer's; otherwise the player steers itself.
        if (!(super.game.isGameOver()) &&
            getY() <= super.game.pacer.getY() - 20480)
        {
            switch (super.game.getDirection()) {
            case 2:
                adjustOffset(getStepSize());
                return;

            case 8:
                adjustOffset(-getStepSize());
                return;
            }

            recenter();
            // With no input the offset drifts back to zero, and a Timer is spawned when not on
            // cooldown and Main.random(10) returns 0.
            if (cooldown <= 0 && Main.random(10) == 0) {
                spawnAt(Main.random(2) - 1);
            }

            return;
        }

        // steer back towards the middle
        int x = Main.unpackX(position);

        if (x < ScreenScale.fixedWidth / 2 - 7680) {
            adjustOffset(getStepSize());
        } else if (x > ScreenScale.fixedWidth / 2 + 7680) {
            adjustOffset(-getStepSize());
        } else {
            recenter();
        }
    }

    public int getSize()
    {
        return 1792;
    }

    void updateCell()
    {
        int old = cell;
        super.updateCell();

        // Moving to a higher cell costs 15 stamina per cell and lowers cooldown by the same count,
        // while moving lower raises cooldown; e.g. going from cell 4 to 6 costs 30 stamina and 2
        // cooldown.
        if (cell > old) {
            stamina -= (cell - old) * 15;
        }

        cooldown += (old - cell);

        if (cooldown < 0) {
            cooldown = 0;
        }
    }

    private final int getStepSize()
    {
        return (cooldown > 0) ? 17 : 13;
    }

    final void refillStamina()
    {
        stamina = 1792;
    }

    final void reset()
    {
        anchor = 30;
        offset = anchor;
        stamina = 896;
        finished = false;
        cooldown = 0;
        updateCell();
    }

    final int getColumn()
    {
        // Offset stays within -71..71, so this yields columns 0 to 8, e.g. offset 30 gives 102/16
        // = 6.
        return (offset + 72) / 16;
    }

    private final void spawnAt(int dx)
    {
        int shift = Main.sign(dx) * 512;
        Timer.create(
            super.game, 0,
            Main.packPosition(Main.unpackX(position) + shift, Main.unpackY(position)));
    }

    private final void adjustOffset(int dx)
    {
        offset += dx;
        if (offset < -71) {
            offset = -71;
        } else if (offset > 71) {
            offset = 71;
        }
        if (Main.random(2) == 0) {
            spawnAt(dx);
        }
    }

    private final void recenter()
    {
        if (offset > 0) {
            offset = Main.max(offset - 6, 0);
        } else if (offset < 0) {
            offset = Main.min((offset + 6), 0);
        }
    }

    private final void followAnchor()
    {
        if (cooldown > 0) {
            return;
        }
        if (offset < anchor) {
            // Anchor closes half the gap, at most 35, e.g. anchor 30 and offset -40 give -5, then
            // -22; nothing moves during cooldown.
            anchor = Main.max(
                offset,
                anchor - Main.min(35, (anchor - offset) / 2)
            );
        } else if (offset > anchor) {
            anchor = Main.min(
                offset,
                anchor + Main.min(35, (offset - anchor) / 2)
            );
        }
    }
}
