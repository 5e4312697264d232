final class ScreenScale
{
    /**
     * View width shifted left 8 bits, e.g. 200 becomes 51200.
     */
    static final int fixedWidth = ScreenMetrics.viewWidth << 8;
}
