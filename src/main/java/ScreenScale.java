final class ScreenScale
{
    /**
     * View height shifted left 8 bits, e.g. 200 becomes 51200.
     */
    static final int fixedWidth = ScreenMetrics.viewHeight << 8;
}
