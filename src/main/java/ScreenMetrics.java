final class ScreenMetrics
{
    static final int screenWidth = Main.getDisplayHeight(950372);
    static final int screenHeight = Main.getDisplayWidth(950372);
    /**
     * The view is 18 units wider than the screen.
     */
    static final int viewWidth = 18 + screenWidth;
    static final int viewHeight = screenHeight;
}
