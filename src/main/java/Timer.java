/**
 * Counts time from the last refresh: once more than 400 units have passed, every update calls
 * notifyGame. getProgressPercent scales elapsed time to that span, so 200 units give 50, and the
 * value passes 100 afterwards.
 */
final class Timer extends Sprite
{
    int tag;
    private int startTime;
    
    public final void refresh() {
        super.refresh();
        this.startTime = this.game.getTime();
    }
    
    public final void update() {
        if (this.game.getTime() - this.startTime > 400) {
            this.notifyGame();
        }
    }
    
    public final void step() {
    }
    
    static final void create(final Main main, final int tag, final long position) {
        final Timer timer = new Timer();
        timer.tag = tag;
        timer.game = main;
        timer.setPosition(position);
    }
    
    final int getStartTime() {
        return this.startTime;
    }
    
    final int getProgressPercent() {
        return 100 * (this.game.getTime() - this.startTime) / 400;
    }
}
