final class ScreenMetrics
{
    static final int screenHeight = Main.getDisplayHeight(950372);
    static final int screenWidth = Main.getDisplayWidth(950372);
    /**
     * The view is 18 units taller than the screen.
     */
    static final int viewHeight = 18 + screenHeight;
    static final int viewWidth = screenWidth;
}
