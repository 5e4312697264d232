/*
 * Full-screen canvas that forwards paint, show, hide and key events to Main and holds static
 * drawing helpers. A timer calls tick, which first keeps the backlight on and then runs the game's
 * timer step. drawTile shows one cell of a sheet by narrowing the clip and drawing the whole image
 * shifted. Both drawTile and AnimatedImage end in drawSprite, which draws either an Image or a raw
 * short[] pixel array whose size is in its last two entries.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas
{
    private final Main game;
    private long lastKeyTime = 0;

    GameCanvas(Main game)
    {
        this.game = game;
    }

    final void tick()
    {
        keepBacklightOn();
        game.onTimer();
    }

    protected final void paint(Graphics g)
    {
        game.paint(g, getWidth(), getHeight());
    }

    protected final void showNotify()
    {
        game.onShow();
    }

    protected final void hideNotify()
    {
        game.onHide();
    }

    protected final void keyPressed(int keyCode)
    {
        lastKeyTime = GameFlow.now();
        game.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        game.keyReleased(keyCode);
    }

    final boolean handleSoftKey(int keyCode)
    {
        // Codes -6 and -7 map to slots 0 and 1; any other key returns false so the caller can
        // handle it.
        if (keyCode == -6) {
            GameFlow.activateSlot(0);
            return true;
        } else if (keyCode == -7) {
            GameFlow.activateSlot(1);
            return true;
        } else {
            return false;
        }
    }

    final void onActivity()
    {
    }

    private final void keepBacklightOn()
    {
        long now = GameFlow.now();
        // Skips while a key was pressed, or the light refreshed, less than 5000 ago, so the light
        // call repeats at most once per 5000.
        if (now - lastKeyTime < 5000) {
            return;
        }
        long sessionStart = game.getSessionStart();
        // Once a session has run 60000 or more, the light is no longer refreshed; a session start
        // of zero or less counts as no session.
        if (sessionStart > 0 && now - sessionStart >= 60000) {
            return;
        }
        DeviceControl.setLights(0, 100);
        lastKeyTime = now;
    }

    static final void drawSprite(
        Graphics g,
        Object image,
        int x, int y,
        int anchor, int flags)
    {
        // The low two bits count quarter turns (3 gives 270). Bits 4 and 8 become 8192 and 16384,
        // which drawTile treats as horizontal and vertical mirroring.
        int rotation = (flags & 3) * 90 | (flags & 12) << 11;

        if (image instanceof short[]) {
            // raw pixel data carries its width and height in the last two entries
            short[] data = (short[]) image;
            short w = data[data.length - 2];
            short h = data[data.length - 1];
            // drawPixels takes a top-left corner, so the anchor is turned into an offset here;
            // anchor 0 leaves the point as the top left.
            if (anchor != 0) {
                if ((anchor & Graphics.RIGHT) > 0) {
                    x -= w;
                } else if ((anchor & Graphics.HCENTER) > 0) {
                    x -= w / 2;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    y -= h;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    y -= h / 2;
                }
            }
            DirectUtils.getDirectGraphics(g).drawPixels(data, true, 0, w, x, y, w, h, rotation, 4444);
        } else {
            Image img = (Image) image;
            if (rotation == 0) {
                g.drawImage(img, x, y, anchor);
            } else {
                DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, rotation);
            }
        }
    }

    static final Image loadImage(byte[] data, int length)
    {
        return DirectUtils.createImage(data, 0, length);
    }

    static final void drawTile(
        Graphics g,
        int x, int y,
        int tileW, int tileH,
        Object image,
        int tileIndex, int flags)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int imgW = AnimatedImage.getImageWidth(image);
        int imgH = AnimatedImage.getImageHeight(image);
        // Tiles are numbered row by row, e.g. a 64-wide sheet of 16-wide tiles has 4 columns, so
        // tile 6 sits at srcX 32 and one tile height down.
        int srcX = (tileIndex % (imgW / tileW)) * tileW;
        int srcY = (tileIndex / (imgW / tileW)) * tileH;

        int tempX = Main.max(x, clipX);
        int tempY = Main.max(y, clipY);
        int right = Main.min(x + tileW, clipX + clipW);
        int bottom = Main.min(y + tileH, clipY + clipH);
        // The clip shrinks to the tile's screen rectangle inside the old clip, so only the chosen
        // cell of the whole image shows.
        g.setClip(tempX, tempY, right - tempX, bottom - tempY);

        // map the tile's source position into the rotated image
        switch (flags & 3) {
            case 1:
                tempX = srcX;
                srcX = srcY;
                srcY = imgW - tempX - tileW;
                break;
            case 2:
                srcX = imgW - srcX - tileW;
                srcY = imgH - srcY - tileH;
                break;
            case 3:
                tempX = srcX;
                srcX = imgH - srcY - tileH;
                srcY = tempX;
                break;
            default:
                break;
        }
        // a quarter turn swaps the sheet's width and height for the flips below
        if ((flags & 1) != 0) {
            tempX = imgW;
            imgW = imgH;
            imgH = tempX;
        }

        // Shifts the draw origin so that the cell's mirrored position lands on x,y; when
        // unflipped, the image moves back by srcX and srcY.
        switch (flags & 12) {
            case 4:
                x -= (imgW - (srcX + tileW));
                y -= srcY;
                break;
            case 8:
                x -= srcX;
                y -= (imgH - (srcY + tileH));
                break;
            case 12:
                x -= (imgW - (srcX + tileW));
                y -= (imgH - (srcY + tileH));
                break;
            default:
                x -= srcX;
                y -= srcY;
        }

        drawSprite(g, image, x, y, Graphics.TOP | Graphics.LEFT, flags);
        // Puts back the caller's clip, which was saved before being narrowed.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
