/*
 * Draws one frame of an animation whose frames come from a sheet cut into equal cells, from a
 * per-frame table, or from one whole image. The constructor stores the layout and counts the
 * frames once. drawFrame turns a time into a frame index and applies any table flags and offsets.
 * It then passes the result to GameCanvas.drawTile for sheets or to GameCanvas.drawSprite
 * otherwise. A source is either an Image or a short[] of pixels whose last two entries hold its
 * width and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedImage
{
    private int frameTime = 0;
    private int flags = 0;
    private Object source;
    /**
     * Time each frame is shown; zero or less freezes the animation on its first frame.
     */
    private final short frameDuration;
    private final byte alignment;
    private final byte offsetX;
    private final byte offsetY;
    private final byte cellWidth;
    private final byte cellHeight;
    private byte frameCount;
    /**
     * Four bytes per frame, read by drawFrame as tile index, draw flags, x offset and y offset.
     */
    private final byte[] frameTable;

    AnimatedImage(
        Object source,
        int offX, int offY,
        int cellW, int cellH,
        int align,
        int frameDuration,
        byte[] frameTable)
    {
        this.source = source;
        this.offsetX = (byte) offX;
        this.offsetY = (byte) offY;
        this.cellWidth = (byte) cellW;
        this.cellHeight = (byte) cellH;
        this.alignment = (byte) align;
        this.frameDuration = (short) frameDuration;
        this.frameTable = frameTable;
        // Must stay last, because computeFrameCount reads frameTable, cellWidth, cellHeight and
        // source, all set above.
        this.frameCount = (byte) computeFrameCount();
    }

    final int getDuration()
    {
        return frameCount * frameDuration;
    }

    final Object getSource(int flags)
    {
        return source;
    }

    static final int getImageWidth(Object source)
    {
        if (source instanceof short[]) {
            short[] pixels = (short[]) source;
            return pixels[pixels.length - 2];
        } else {
            return ((Image) source).getWidth();
        }
    }

    static final int getImageHeight(Object source)
    {
        if (source instanceof short[]) {
            short[] pixels = (short[]) source;
            return pixels[pixels.length - 1];
        } else {
            return ((Image) source).getHeight();
        }
    }

    private final int computeFrameCount()
    {
        if (frameTable != null) {
            return frameTable.length / 4;
        } else if (cellWidth == 0) {
            return 1;
        } else {
            // Columns times rows of whole cells, e.g. a 64x32 sheet with 16x16 cells gives 4*2 = 8
            // frames; leftover pixels are ignored.
            return (
                getImageWidth(getSource(0)) / cellWidth *
                (getImageHeight(getSource(0)) / cellHeight));
        }
    }

    final void draw(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, frameTime);
    }

    final void drawAligned(
        Graphics g, int x, int y, int w, int h, int frameTime)
    {
        // Moves the point to the matching edge or centre of the w by h box, so drawFrame's own
        // cell alignment then places the frame inside that box.
        if ((alignment & Graphics.RIGHT) > 0) {
            x += w;
        } else if ((alignment & Graphics.HCENTER) > 0) {
            x += w / 2;
        }
        if ((alignment & Graphics.BOTTOM) > 0) {
            y += h;
        } else if ((alignment & Graphics.VCENTER) > 0) {
            y += h / 2;
        }
        drawFrame(g, x, y, frameTime);
    }

    final void drawFrame(Graphics g, int x, int y, int frameTime)
    {
        int frame = 0;
        x += offsetX;
        y += offsetY;

        if (frameDuration > 0) {
            // Cycles through the frames, e.g. duration 100, 8 frames and time 950 give 9 % 8 =
            // frame 1.
            frame = (frameTime / frameDuration) % frameCount;
        }

        byte flags = 0;

        if (frameTable != null) {
            // each entry: tile index, draw flags, x offset, y offset
            int offset = frame * 4;
            flags = frameTable[offset + 1];
            x += frameTable[offset + 2];
            y += frameTable[offset + 3];
            frame = frameTable[offset];
        }

        // drawTile always draws from the top left, so the alignment is applied here using the cell
        // size; drawSprite handles alignment itself.
        if (cellWidth > 0) {
            if ((alignment & Graphics.RIGHT) > 0) {
                x -= cellWidth;
            } else if ((alignment & Graphics.HCENTER) > 0) {
                x -= cellWidth / 2;
            }
            if ((alignment & Graphics.BOTTOM) > 0) {
                y -= cellHeight;
            } else if ((alignment & Graphics.VCENTER) > 0) {
                y -= cellHeight / 2;
            }
            GameCanvas.drawTile(
                g,
                x, y,
                cellWidth, cellHeight,
                getSource(0),
                frame,
                flags);
        } else {
            GameCanvas.drawSprite(
                g,
                getSource(frame),
                x,
                y,
                alignment,
                flags);
        }
    }
}
