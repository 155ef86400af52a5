/*
 * Decodes image bytes once into a 16-bit 4444 pixel array and redraws that copy through the Nokia
 * DirectGraphics API. The constructor fills pixels, width, height and stride, and setTransform
 * picks the flip or rotate flags that every later draw applies. drawAt and drawAnchored both go
 * through drawRegion, which shifts the point by the anchor and draws the whole frame from offset
 * zero.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame{

    private short[] pixels;
    private boolean ready = false;
    public int width;
    public int height;
    private int stride;
    private int transform = 0;
    public int transformIndex;
    // DirectGraphics flip/rotate flags, indexed by transform number
    private static final int[] transformTable = new int[]{0, 0x4000, 0x2000, 0x6000, 0x405a, 0x605a, 0x5a, 0x205a};

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    protected SpriteFrame(byte[] data) {
        Image image = DirectUtils.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
        ready = false;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        pixels = new short[width * height];
        stride = width;
        // Copies the whole image row by row into pixels with a stride equal to the width, so
        // drawing can start at offset 0.
        directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
    }

    public final void setTransform(int transform) {
        transformIndex = transform;
        // The index must lie from 0 to 7, or the table lookup throws; the chosen flags stay in
        // effect for every later draw.
        this.transform = transformTable[transform];
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        drawAnchored(graphics, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAnchored(Graphics graphics, int x, int y, int anchor) {
        drawRegion(graphics, 0, x, y, width, height, anchor);
    }


    private void drawRegion(Graphics graphics, int offset, int x, int y, int regionWidth, int regionHeight, int anchor) {
        // Anchor bits follow Graphics; TOP and LEFT need no shift. Example: a 16 px wide frame
        // anchored at HCENTER starts 8 px left of x.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd widths round down: 15 >> 1 gives 7.
            x -= regionWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= regionWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= regionHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= regionHeight;
        }
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, offset, stride, x, y, regionWidth, regionHeight, transform, 4444);
    }
}
