/*
 * Drives a table-driven state machine: the state number selects rows read through
 * Main.getTableValue. Each action, whether from a key, menu item, slot or timeout, looks up a
 * transition row for the current state that can gate on a condition, run an effect and name a
 * result. A result changes state, resets to state 0, activates the selected item or branches
 * through a conditional row. Changing state runs the old state's exit work, then the new state's
 * load work, which rebuilds offered slots and items from per-action state masks and sets the time
 * limit. All data is static, and setup must run first.
 */
import javax.microedition.lcdui.Graphics;

final class GameFlow
{
    /**
     * One bit mask per action id 0 to 25; bit N set means the action is offered in state N, which
     * refreshAvailable tests with 1L << state.
     */
    private static long[] stateMasks;
    /**
     * Cursor position kept per state number 0 to 30. It is not reset on a state change, so a state
     * returns to its last selection, clamped by refreshAvailable.
     */
    private static int[] selections;
    private static Main main;
    private static GameCanvas canvas;
    private static final Clock clock;
    private static int state;
    /**
     * Action id per slot index, where the index is column 0 of the action's table 1 row; -1 marks
     * an empty slot.
     */
    private static int[] slots;
    /**
     * Actions of kind 2 in the order refreshAvailable finds them; only the first itemCount entries
     * are current, and at most 16 fit.
     */
    private static int[] items;
    private static int itemCount;
    private static int startTime;
    /**
     * Time after which checkTimeout fires action 26; Integer.MAX_VALUE means the state has no
     * limit.
     */
    private static int deadline;
    /**
     * redraw asks for the next paint; forceRedraw stays set until a paint completes, so several
     * requests combine by OR.
     */
    private static boolean redraw;
    private static boolean forceRedraw;
    private static TextBlock textBlock;
    /**
     * Non-zero only while a kind 2 state is loaded; activateAction then moves scrollOffset through
     * main.scrollIndex within this limit.
     */
    private static int scrollLimit;
    private static int scrollOffset;
    /**
     * entered records whether the state's entry effect has run during this visit, and painted
     * whether a paint has finished since load; loadState clears both.
     */
    private static boolean entered;
    private static boolean painted;
    
    static final int now() {
        return GameFlow.clock.getTime();
    }
    
    static final int elapsed() {
        // Time since the current state was loaded, measured from the startTime set in
        // updateDeadline.
        return now() - GameFlow.startTime;
    }
    
    static final int remaining() {
        // Negative once the deadline has passed; with no limit it is Integer.MAX_VALUE minus the
        // current time.
        return GameFlow.deadline - now();
    }
    
    static final int getState() {
        return GameFlow.state;
    }
    
    static final String getSlotText(final int index) {
        final int action = GameFlow.slots[index];
        // An empty slot has no text, so callers get null; otherwise the action id is used as the
        // string id.
        if (action == -1) {
            return null;
        }
        return GameFlow.main.getString(action);
    }
    
    static final void activateSlot(final int index) {
        final int action = GameFlow.slots[index];
        // Activating an empty slot does nothing.
        if (action == -1) {
            return;
        }
        activateAction(action);
    }
    
    static final int getItemCount() {
        return GameFlow.itemCount;
    }
    
    static final int getSelection() {
        // The selection is stored per state, so reads and writes always refer to the current
        // state's cursor.
        return GameFlow.selections[GameFlow.state];
    }
    
    static final void setSelection(final int sel) {
        GameFlow.selections[GameFlow.state] = sel;
        // Moving the selection needs only a partial redraw.
        requestRedraw(false);
    }
    
    static final String getItemLabel(final int index) {
        return GameFlow.main.getString(GameFlow.items[index]);
    }
    
    static final void requestRedraw(final boolean repaintAll) {
        GameFlow.redraw = true;
        // The OR keeps an earlier full-repaint request from being cancelled by a later partial one
        // until paint clears it.
        GameFlow.forceRedraw = (GameFlow.forceRedraw || repaintAll);
    }
    
    static final boolean needsRedraw() {
        // Column 2 of the state's table 0 row marks a state that repaints on every frame even
        // without a request.
        final boolean animated = Main.getTableValue(0, GameFlow.state, 2) != 0;
        return GameFlow.redraw || animated;
    }
    
    static final boolean isRedrawForced() {
        return GameFlow.forceRedraw;
    }
    
    static final void tickClock() {
        GameFlow.clock.tick();
    }
    
    static final void restartClock() {
        if (!GameFlow.main.isActive()) {
            return;
        }
        GameFlow.clock.restart();
    }
    
    static final void pauseClock() {
        if (!GameFlow.main.isActive()) {
            return;
        }
        GameFlow.clock.pause();
    }
    
    private static final void enterInitial() {
        // Called by setup only after the masks are filled, because loading state 1 reads them.
        changeState(1);
    }
    
    private static final void changeState(final int newState) {
        final int oldState = GameFlow.state;
        // exitState must run while state still holds the old number, since it reads the old
        // state's table row; loadState then reads the new one.
        exitState();
        GameFlow.state = newState;
        loadState();
        GameFlow.canvas.onActivity();
        // Re-entering the same state still runs the exit and load work but asks only for a partial
        // redraw.
        requestRedraw(oldState != newState);
    }
    
    private static final boolean useDefaultAction() {
        // Column 3 of the state's row names a default action; -1 means none.
        final int action = Main.getTableValue(0, GameFlow.state, 3);
        if (action != -1) {
            activateAction(action);
            GameFlow.main.onDefaultAction();
            return true;
        }
        return false;
    }
    
    static final boolean handleKey(final int key) {
        // Key 8 first tries the state's default action; if there is none it falls through to the
        // cases below, none of which handle key 8, so it is not consumed. The return value tells
        // the caller whether the key was used.
        if (key == 8 && useDefaultAction()) {
            return true;
        }
        // Each case maps a key code to an action id for that state; unlisted states and keys
        // return false. For example, key 5 gives action 4 in states 3, 7, 10 and 11, action 5 in
        // state 1 and action 24 in state 13, while key 2 gives action 6 in most listed states.
        switch (GameFlow.state) {
            case 1: {
                switch (key) {
                    case 5: {
                        activateAction(5);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 3: {
                switch (key) {
                    case 5: {
                        activateAction(4);
                        return true;
                    }
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 5: {
                switch (key) {
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 6: {
                switch (key) {
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 7: {
                switch (key) {
                    case 5: {
                        activateAction(4);
                        return true;
                    }
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 8: {
                switch (key) {
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 9: {
                switch (key) {
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 10: {
                switch (key) {
                    case 5: {
                        activateAction(4);
                        return true;
                    }
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 11: {
                switch (key) {
                    case 5: {
                        activateAction(4);
                        return true;
                    }
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 13: {
                switch (key) {
                    case 5: {
                        activateAction(24);
                        return true;
                    }
                    case 2: {
                        activateAction(6);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Runs one action: it first advances any open text page or scroll position, then finds the
     * current state's table 3 row for the action; a failing condition stops the rest, otherwise
     * the effect runs and the row's result is applied.
     */
    static final void activateAction(final int action) {
        if (!GameFlow.main.isActive()) {
            return;
        }
        if (GameFlow.textBlock != null) {
            GameFlow.textBlock.updatePage(GameFlow.main);
        }
        if (GameFlow.scrollLimit > 0) {
            final int oldOffset = GameFlow.scrollOffset;
            GameFlow.scrollOffset = GameFlow.main.scrollIndex(GameFlow.scrollOffset, GameFlow.scrollLimit, true);
            // Only an actual change of offset repaints and notifies main.
            if (GameFlow.scrollOffset != oldOffset) {
                requestRedraw(false);
                GameFlow.main.onScrollChanged(GameFlow.scrollOffset);
            }
        }
        // Captured before the effect runs, so a state change made by the effect can be detected.
        final int oldState = GameFlow.state;
        final int conditionId = getConditionParam(action);
        // Condition id 0 means unconditional; checkCondition would return false for it.
        if (conditionId != 0 && !checkCondition(conditionId)) {
            return;
        }
        final int effectId = getEffectParam(action);
        if (effectId != 0) {
            runEffect(effectId);
        }
        // If the effect moved to another state, the result meant for the old state is not applied
        // in the new one.
        if (oldState == GameFlow.state) {
            applyResult(getResultParam(action));
        }
    }
    
    /**
     * Maps effect ids 1 to 26 to Main's handlers; 0 and any other id do nothing, so table columns
     * can hold 0 for no effect.
     */
    private static final void runEffect(final int effectId) {
        switch (effectId) {
            case 1: {
                GameFlow.main.runEffect1();
                break;
            }
            case 2: {
                GameFlow.main.runEffect2();
                break;
            }
            case 3: {
                GameFlow.main.runEffect3();
                break;
            }
            case 4: {
                GameFlow.main.runEffect4();
                break;
            }
            case 5: {
                GameFlow.main.runEffect5();
                break;
            }
            case 6: {
                GameFlow.main.runEffect6();
                break;
            }
            case 7: {
                GameFlow.main.runEffect7();
                break;
            }
            case 8: {
                GameFlow.main.runEffect8();
                break;
            }
            case 9: {
                GameFlow.main.runEffect9();
                break;
            }
            case 10: {
                GameFlow.main.runEffect10();
                break;
            }
            case 11: {
                GameFlow.main.runEffect11();
                break;
            }
            case 12: {
                GameFlow.main.runEffect12();
                break;
            }
            case 13: {
                GameFlow.main.runEffect13();
                break;
            }
            case 14: {
                GameFlow.main.runEffect14();
                break;
            }
            case 15: {
                GameFlow.main.runEffect15();
                break;
            }
            case 16: {
                GameFlow.main.runEffect16();
                break;
            }
            case 17: {
                GameFlow.main.runEffect17();
                break;
            }
            case 18: {
                GameFlow.main.runEffect18();
                break;
            }
            case 19: {
                GameFlow.main.runEffect19();
                break;
            }
            case 20: {
                GameFlow.main.runEffect20();
                break;
            }
            case 21: {
                GameFlow.main.runEffect21();
                break;
            }
            case 22: {
                GameFlow.main.runEffect22();
                break;
            }
            case 23: {
                GameFlow.main.runEffect23();
                break;
            }
            case 24: {
                GameFlow.main.runEffect24();
                break;
            }
            case 25: {
                GameFlow.main.runEffect25();
                break;
            }
            case 26: {
                GameFlow.main.runEffect26();
            }
        }
    }
    
    static final void activateSelectedItem() {
        if (!GameFlow.main.isActive()) {
            return;
        }
        // The selection indexes items, which refreshAvailable built for this state.
        final int selection = GameFlow.selections[GameFlow.state];
        activateAction(GameFlow.items[selection]);
    }
    
    private static final void applyResult(final int result) {
        // Result codes: 0 and -3 do nothing, -2 activates the selected item, -1 resets to state 0,
        // 31 or more select table 2 row result minus 31, and other values go to changeState. For
        // example, 33 uses table 2 row 2, and 7 enters state 7.
        if (result == 0) {
            return;
        }
        if (result == -3) {
            return;
        }
        if (result == -2) {
            activateSelectedItem();
        }
        else if (result == -1) {
            resetToStart();
        }
        else if (result >= 31) {
            applyNested(result);
        }
        else {
            changeState(result);
        }
    }
    
    private static final void resetToStart() {
        // Sets state 0 directly, bypassing exitState and loadState, so no exit, load or entry
        // effect runs and the deadline and text or scroll fields keep their values.
        GameFlow.state = 0;
        clearSlots();
        GameFlow.main.onReset();
    }
    
    private static final void applyNested(final int idx) {
        // Table 2 rows hold the condition id in column 0, results for true and false in columns 1
        // and 2, and effects for true and false in columns 3 and 4. With result 32, row 1 is read;
        // if its condition fails, column 4's effect runs and column 2's result is applied.
        final int i = idx - 31;
        // Condition id 0 counts as false here.
        final boolean condition = checkCondition(Main.getTableValue(2, i, 0));
        final int effectId = Main.getTableValue(2, i, condition ? 3 : 4);
        runEffect(effectId);
        final int result = Main.getTableValue(2, i, condition ? 1 : 2);
        // Unlike activateAction, the result is applied even if the effect changed the state, and
        // it can lead to another nested row, so rows can chain.
        applyResult(result);
    }
    
    private static final boolean checkCondition(final int conditionId) {
        // Ids 1 to 12 map to Main's checks; any other id, including 0, is false.
        switch (conditionId) {
            case 1: {
                return GameFlow.main.checkCondition1();
            }
            case 2: {
                return GameFlow.main.checkCondition2();
            }
            case 3: {
                return GameFlow.main.checkCondition3();
            }
            case 4: {
                return GameFlow.main.checkCondition4();
            }
            case 5: {
                return GameFlow.main.checkCondition5();
            }
            case 6: {
                return GameFlow.main.checkCondition6();
            }
            case 7: {
                return GameFlow.main.checkCondition7();
            }
            case 8: {
                return GameFlow.main.checkCondition8();
            }
            case 9: {
                return GameFlow.main.checkCondition9();
            }
            case 10: {
                return GameFlow.main.checkCondition10();
            }
            case 11: {
                return GameFlow.main.checkCondition11();
            }
            case 12: {
                return GameFlow.main.checkCondition12();
            }
            default: {
                return false;
            }
        }
    }
    
    static final void paint(final Graphics g) {
        if (!GameFlow.main.isActive()) {
            return;
        }
        if (!needsRedraw()) {
            return;
        }
        // Cleared before drawing, so a redraw request made by the state's painters survives for
        // the next frame.
        GameFlow.redraw = false;
        GameFlow.main.beginPaint(g);
        // States 1 to 30 have painters; any other state, such as 0, only gets beginPaint and
        // endPaint.
        switch (GameFlow.state) {
            case 1: {
                GameFlow.main.paintState1();
                break;
            }
            case 2: {
                GameFlow.main.paintState2();
                break;
            }
            case 3: {
                GameFlow.main.paintState3();
                break;
            }
            case 4: {
                GameFlow.main.paintState4();
                break;
            }
            case 5: {
                GameFlow.main.paintState5();
                break;
            }
            case 6: {
                GameFlow.main.paintState6();
                break;
            }
            case 7: {
                GameFlow.main.paintState7();
                break;
            }
            case 8: {
                GameFlow.main.paintState8();
                break;
            }
            case 9: {
                GameFlow.main.paintState9();
                break;
            }
            case 10: {
                GameFlow.main.paintState10();
                break;
            }
            case 11: {
                GameFlow.main.paintState11();
                break;
            }
            case 12: {
                GameFlow.main.paintState12();
                break;
            }
            case 13: {
                GameFlow.main.paintState13();
                break;
            }
            case 14: {
                GameFlow.main.paintState14();
                break;
            }
            case 15: {
                GameFlow.main.paintState15();
                break;
            }
            case 16: {
                GameFlow.main.paintState16();
                break;
            }
            case 17: {
                GameFlow.main.paintState17();
                break;
            }
            case 18: {
                GameFlow.main.paintState18();
                break;
            }
            case 19: {
                GameFlow.main.paintState19();
                break;
            }
            case 20: {
                GameFlow.main.paintState20();
                break;
            }
            case 21: {
                GameFlow.main.paintState21();
                break;
            }
            case 22: {
                GameFlow.main.paintState22();
                break;
            }
            case 23: {
                GameFlow.main.paintState23();
                break;
            }
            case 24: {
                GameFlow.main.paintState24();
                break;
            }
            case 25: {
                GameFlow.main.paintState25();
                break;
            }
            case 26: {
                GameFlow.main.paintState26();
                break;
            }
            case 27: {
                GameFlow.main.paintState27();
                break;
            }
            case 28: {
                GameFlow.main.paintState28();
                break;
            }
            case 29: {
                GameFlow.main.paintState29();
                break;
            }
            case 30: {
                GameFlow.main.paintState30();
                break;
            }
        }
        GameFlow.main.endPaint();
        // Cleared only after the painters ran, so they can read isRedrawForced during this frame.
        GameFlow.forceRedraw = false;
        // Lets checkTimeout run the entry effect now that the state has been shown.
        GameFlow.painted = true;
    }
    
    static final void updateClock() {
        GameFlow.clock.update();
    }
    
    static final void checkTimeout() {
        // Strictly greater, so with Integer.MAX_VALUE it never fires. The timeout goes through the
        // normal transition table as action 26 and skips this check's tick effects.
        if (now() > GameFlow.deadline) {
            activateAction(26);
            return;
        }
        // Column 6 is a per-tick effect, run on every check before the deadline.
        runEffect(Main.getTableValue(0, GameFlow.state, 6));
        final int entryEffectId = Main.getTableValue(0, GameFlow.state, 0);
        // Column 0 is the entry effect, run at most once per visit and only after a paint has
        // finished.
        if (GameFlow.painted && !GameFlow.entered && entryEffectId != 0) {
            runEffect(entryEffectId);
            GameFlow.entered = true;
        }
    }
    
    static final void resetState() {
        // Rebuilds the offered slots and items for the current state without running exit, load or
        // entry effects; clearSlots comes first because addAvailable appends from itemCount.
        clearSlots();
        refreshAvailable();
        GameFlow.canvas.onActivity();
    }
    
    private static final void loadState() {
        // A new visit starts, so the entry effect must run again after the next paint.
        GameFlow.entered = false;
        GameFlow.painted = false;
        // Column 5 is the load effect; it runs before content is fetched and before availability
        // is rebuilt.
        runEffect(Main.getTableValue(0, GameFlow.state, 5));
        // Column 4 selects the content kind: 1 fetches a text block, 2 a scroll range, and other
        // values leave both as exitState cleared them.
        final int kind = Main.getTableValue(0, GameFlow.state, 4);
        if (kind == 1) {
            GameFlow.textBlock = GameFlow.main.getTextBlock();
        }
        else if (kind == 2) {
            GameFlow.scrollLimit = GameFlow.main.getScrollLimit();
            GameFlow.scrollOffset = GameFlow.main.getScrollOffset();
            // Clamps the offset to the last index: a limit of 4 with an offset of 6 gives 3.
            if (GameFlow.scrollOffset >= GameFlow.scrollLimit) {
                GameFlow.scrollOffset = GameFlow.scrollLimit - 1;
            }
        }
        // Rebuilt after the load effect, so conditions see its changes.
        refreshAvailable();
        updateDeadline();
    }
    
    private static final void exitState() {
        final int entryEffectId = Main.getTableValue(0, GameFlow.state, 0);
        // If the state is left before its entry effect ran, it runs now, so each visit that ends
        // runs it once.
        if (!GameFlow.entered && entryEffectId != 0) {
            runEffect(entryEffectId);
            GameFlow.entered = true;
        }
        // Column 7 is the exit effect, run after any pending entry effect.
        runEffect(Main.getTableValue(0, GameFlow.state, 7));
        GameFlow.textBlock = null;
        GameFlow.scrollLimit = 0;
        GameFlow.scrollOffset = 0;
        // clearSlots also resets itemCount, so loadState rebuilds items from zero.
        clearSlots();
    }
    
    private static final int findEntry(final int actionId) {
        // Linear scan of table 3 for the first row whose column 0 is the current state and whose
        // column 1 is the action; the three getters below each repeat it.
        for (int n = Main.getTableSize(3), i = 0; i < n; ++i) {
            if (Main.getTableValue(3, i, 0) == GameFlow.state && Main.getTableValue(3, i, 1) == actionId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Table 3 rows hold the result in column 2, the effect in column 3 and the condition in column
     * 4; a missing row gives 0 for each, meaning no result, no effect and no condition.
     */
    private static final int getResultParam(final int actionId) {
        final int idx = findEntry(actionId);
        if (idx == -1) {
            return 0;
        }
        return Main.getTableValue(3, idx, 2);
    }
    
    private static final int getEffectParam(final int actionId) {
        final int idx = findEntry(actionId);
        if (idx == -1) {
            return 0;
        }
        return Main.getTableValue(3, idx, 3);
    }
    
    private static final int getConditionParam(final int actionId) {
        final int idx = findEntry(actionId);
        if (idx == -1) {
            return 0;
        }
        return Main.getTableValue(3, idx, 4);
    }
    
    /**
     * Must run before any other call: it stores main and canvas, clears slots and sets the masks,
     * and only then enters state 1.
     */
    static void setup(final Main m, final GameCanvas c) {
        GameFlow.main = m;
        GameFlow.canvas = c;
        clearSlots();
        // bit N of stateMasks[action] makes the action available in state N
        // For example, 2L is bit 1, so action 5 is offered in state 1; 4096L is bit 12.
        GameFlow.stateMasks[5] |= 2L;
        GameFlow.stateMasks[8] |= 2L;
        // Several actions can share a state: actions 9 to 13, 6 and 4 all get bit 3, so each is
        // considered when state 3 loads.
        GameFlow.stateMasks[9] |= 8L;
        GameFlow.stateMasks[10] |= 8L;
        GameFlow.stateMasks[11] |= 8L;
        GameFlow.stateMasks[12] |= 8L;
        GameFlow.stateMasks[13] |= 8L;
        GameFlow.stateMasks[6] |= 8L;
        GameFlow.stateMasks[4] |= 8L;
        GameFlow.stateMasks[2] |= 16L;
        GameFlow.stateMasks[3] |= 16L;
        GameFlow.stateMasks[6] |= 32L;
        GameFlow.stateMasks[6] |= 64L;
        GameFlow.stateMasks[4] |= 128L;
        GameFlow.stateMasks[6] |= 128L;
        GameFlow.stateMasks[6] |= 256L;
        GameFlow.stateMasks[6] |= 512L;
        GameFlow.stateMasks[16] |= 512L;
        GameFlow.stateMasks[14] |= 1024L;
        GameFlow.stateMasks[15] |= 1024L;
        GameFlow.stateMasks[6] |= 1024L;
        GameFlow.stateMasks[4] |= 1024L;
        GameFlow.stateMasks[4] |= 2048L;
        GameFlow.stateMasks[6] |= 2048L;
        GameFlow.stateMasks[0] |= 4096L;
        GameFlow.stateMasks[6] |= 4096L;
        GameFlow.stateMasks[22] |= 4096L;
        GameFlow.stateMasks[24] |= 8192L;
        GameFlow.stateMasks[6] |= 8192L;
        // 131072L is bit 17, so actions 18 and 19 are offered in state 17.
        GameFlow.stateMasks[18] |= 131072L;
        GameFlow.stateMasks[19] |= 131072L;
        GameFlow.stateMasks[17] |= 262144L;
        GameFlow.stateMasks[18] |= 262144L;
        GameFlow.stateMasks[21] |= 524288L;
        GameFlow.stateMasks[20] |= 524288L;
        // An action can hold several bits: action 0 has bit 12 from above and bit 20 here, so it
        // is offered in states 12 and 20.
        GameFlow.stateMasks[0] |= 1048576L;
        GameFlow.stateMasks[1] |= 1048576L;
        GameFlow.stateMasks[22] |= 1048576L;
        GameFlow.stateMasks[23] |= 2097152L;
        GameFlow.stateMasks[8] |= 2097152L;
        GameFlow.stateMasks[2] |= 16777216L;
        GameFlow.stateMasks[3] |= 16777216L;
        GameFlow.stateMasks[25] |= 33554432L;
        GameFlow.stateMasks[8] |= 33554432L;
        GameFlow.stateMasks[25] |= 67108864L;
        GameFlow.stateMasks[8] |= 67108864L;
        GameFlow.stateMasks[18] |= 134217728L;
        GameFlow.stateMasks[19] |= 134217728L;
        enterInitial();
    }
    
    private static final void refreshAvailable() {
        // Scans action ids 0 to 25, one per mask, so action 26 is never offered here.
        for (int i = 0; i < 26; ++i) {
            if ((GameFlow.stateMasks[i] & 1L << GameFlow.state) != 0x0L) {
                final int conditionId = getConditionParam(i);
                // An action whose transition row for this state has a failing condition is left
                // out.
                if (conditionId == 0 || checkCondition(conditionId)) {
                    addAvailable(i);
                }
            }
        }
        final int selection = GameFlow.selections[GameFlow.state];
        // Clamps a stale cursor: selection 5 with 3 items becomes 2, while selection 0 is left as
        // is; with no items a positive selection becomes -1.
        if (selection > 0) {
            if (selection > GameFlow.itemCount - 1) {
                GameFlow.selections[GameFlow.state] = GameFlow.itemCount - 1;
            }
        }
    }
    
    static final void addAvailable(final int actionId) {
        // Column 0 of the action's table 1 row is its kind: 2 appends to items, and any other
        // value is used as the slot index, so it must be 0 to 3.
        final int kind = Main.getTableValue(1, actionId, 0);
        if (kind == 2) {
            GameFlow.items[GameFlow.itemCount++] = actionId;
        }
        else {
            GameFlow.slots[kind] = actionId;
        }
    }
    
    private static final void updateDeadline() {
        // Refreshes the clock before reading it, so startTime reflects the moment of loading.
        GameFlow.clock.update();
        GameFlow.startTime = now();
        // Action 26 is the timeout action; its condition in the current state decides whether a
        // new deadline is set, and if it fails the previous deadline stays in force.
        final int conditionId = getConditionParam(26);
        if (conditionId == 0 || checkCondition(conditionId)) {
            final int limit = Main.getTableValue(0, GameFlow.state, 1);
            if (limit > 0) {
                // For example, a start of 1000 and a limit of 3000 give a deadline of 4000; a
                // limit of 0 or less means no limit.
                GameFlow.deadline = GameFlow.startTime + limit;
            }
            else {
                GameFlow.deadline = Integer.MAX_VALUE;
            }
        }
    }
    
    private static final void clearSlots() {
        GameFlow.itemCount = 0;
        for (int i = 0; i < GameFlow.slots.length; ++i) {
            GameFlow.slots[i] = -1;
        }
    }
    
    static {
        // Sizes are 26 action masks, 31 per-state selections, 4 slots and 16 items; the deadline
        // starts at Integer.MAX_VALUE, so no timeout fires before the first state loads.
        GameFlow.stateMasks = new long[26];
        GameFlow.selections = new int[31];
        clock = new Clock();
        GameFlow.state = 0;
        GameFlow.slots = new int[4];
        GameFlow.items = new int[16];
        GameFlow.itemCount = 0;
        GameFlow.startTime = 0;
        GameFlow.deadline = Integer.MAX_VALUE;
        GameFlow.scrollLimit = 0;
        GameFlow.scrollOffset = 0;
        GameFlow.entered = false;
        GameFlow.painted = false;
    }
}
