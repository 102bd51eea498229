import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite from /res/a: frames (rectangles of the image GameCanvas.images[imageIndex], with draw
 * offset, hit rect and reference point), animations over those frames, and the UI helpers that
 * build cells, bars, panels and bordered boxes out of frames.
 *
 * Panel layouts (drawPanel): {left, middle (tiled), right}.
 * Box layouts (drawFrame): {top-left, top-right, bottom-left, bottom-right, top, bottom, left,
 * right, centre (tiled)}; a 10th piece is ignored. Any piece may be -1 (none).
 * Rect arrays here are {x, y, w, h, w2, h2}; anchors are Graphics anchor constants.
 */
public class Sprite
{
    int imageIndex;
    /** 13 shorts per frame: sx, sy, w, h, dx, dy, hl, ht, hr, hb, r0, r1, r2. */
    short[] frames;
    private short[][] animFrames;
    private byte[][] animDelays;
    private boolean[] animLoop;

    public void load(DataInputStream in) throws IOException
    {
        imageIndex = in.readByte();
        frames = new short[in.readShort() * 13];
        for(int i = 0; i < frames.length; i++)
            frames[i] = in.readShort();
        int n = in.readShort();
        animFrames = new short[n][];
        animDelays = new byte[n][];
        animLoop = new boolean[n];
        for(int a = 0; a < n; a++)
        {
            animLoop[a] = in.readByte() == 1;
            int len = in.readShort();
            animFrames[a] = new short[len];
            animDelays[a] = new byte[len];
            for(int i = 0; i < len; i++)
            {
                animFrames[a][i] = in.readShort();
                animDelays[a][i] = in.readByte();
            }
        }
    }

    int frameCount()
    {
        return frames.length / 13;
    }

    int animCount()
    {
        return animFrames.length;
    }

    int animLength(int anim)
    {
        return animFrames[anim].length;
    }

    int animFrame(int anim, int pos)
    {
        return animFrames[anim][pos];
    }

    int animTicks(int anim, int pos)
    {
        return animDelays[anim][pos];
    }

    boolean animLoops(int anim)
    {
        return animLoop[anim];
    }

    /** Frame f drawn at (x + dx, y + dy); mirrored at (x - dx - w, y + dy) when flipH. */
    public void drawPart(Graphics g, int f, int x, int y, boolean flipH)
    {
        if(f < 0 || f >= frameCount())
            return;
        int k = f * 13;
        if(flipH)
            blit(g, f, x - frames[k + 4] - frames[k + 2], y + frames[k + 5], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
        else
            blit(g, f, x + frames[k + 4], y + frames[k + 5], 0);
    }

    /** Frame f anchored in rect; its size goes to rect[4], rect[5], its rectangle to out. */
    public void drawCell(Graphics g, int f, int[] rect, int anchor, int[] out)
    {
        int w = width(f);
        int h = height(f);
        int x = anchorX(rect, w, anchor);
        int y = anchorY(rect, h, anchor);
        blit(g, f, x, y, 0);
        rect[4] = w;
        rect[5] = h;
        setRect(out, x, y, w, h);
    }

    /**
     * A horizontal bar (left, tiled middle, right), rect[4] wide (0 = rect[2]), anchored in rect.
     * out receives its rectangle; carve takes its height off the top of rect (off the bottom for a
     * BOTTOM anchor). The int and boolean arguments marked unused are not needed by any caller.
     */
    public void drawPanel(Graphics g, int[] rect, int[] layout, int unused, int anchor, int[] unused2, int[] out, boolean carve, boolean unused3)
    {
        int lw = width(layout[0]);
        int rw = width(layout[2]);
        int h = Math.max(height(layout[0]), Math.max(height(layout[1]), height(layout[2])));
        int w = rect[4] != 0 ? rect[4] : rect[2];
        int x = anchorX(rect, w, anchor);
        int y = anchorY(rect, h, anchor);
        blit(g, layout[0], x, y, 0);
        tile(g, layout[1], x + lw, y, w - lw - rw, height(layout[1]));
        blit(g, layout[2], x + w - rw, y, 0);
        setRect(out, x, y, w, h);
        if(carve)
        {
            if((anchor & Graphics.BOTTOM) == 0)
                rect[1] += h;
            rect[3] -= h;
        }
    }

    /**
     * A bordered box rect[4] x rect[5] (0 = rect's own size) anchored in rect; out receives the
     * inner area (the box minus the top, bottom, left and right edge pieces). mode 1 takes the
     * box's height off the top of rect; any other mode leaves rect as it is.
     */
    public void drawFrame(Graphics g, int[] rect, int[] layout, int anchor, int[] unused, int[] out, int mode)
    {
        int w = rect[4] != 0 ? rect[4] : rect[2];
        int h = rect[5] != 0 ? rect[5] : rect[3];
        int x = anchorX(rect, w, anchor);
        int y = anchorY(rect, h, anchor);
        int t = height(layout[4]);
        int b = height(layout[5]);
        int l = width(layout[6]);
        int r = width(layout[7]);
        tile(g, layout[8], x + l, y + t, w - l - r, h - t - b);
        tile(g, layout[4], x + width(layout[0]), y, w - width(layout[0]) - width(layout[1]), t);
        tile(g, layout[5], x + width(layout[2]), y + h - b, w - width(layout[2]) - width(layout[3]), b);
        tile(g, layout[6], x, y + height(layout[0]), l, h - height(layout[0]) - height(layout[2]));
        tile(g, layout[7], x + w - r, y + height(layout[1]), r, h - height(layout[1]) - height(layout[3]));
        blit(g, layout[0], x, y, 0);
        blit(g, layout[1], x + w - width(layout[1]), y, 0);
        blit(g, layout[2], x, y + h - height(layout[2]), 0);
        blit(g, layout[3], x + w - width(layout[3]), y + h - height(layout[3]), 0);
        setRect(out, x + l, y + t, w - l - r, h - t - b);
        if(mode == 1)
        {
            rect[1] += h;
            rect[3] -= h;
        }
    }

    /** Frame f repeated across rect[2] pixels at rect[0], rect[1]; returns the frame's height. */
    public int drawBar(Graphics g, int f, int[] rect, boolean unused, boolean unused2, boolean unused3)
    {
        tile(g, f, rect[0], rect[1], rect[2], height(f));
        return height(f);
    }

    private int width(int f)
    {
        return f < 0 || f >= frameCount() ? 0 : frames[f * 13 + 2];
    }

    private int height(int f)
    {
        return f < 0 || f >= frameCount() ? 0 : frames[f * 13 + 3];
    }

    /** Frame f's image region with its top-left at x, y; nothing for a missing frame or image. */
    private void blit(Graphics g, int f, int x, int y, int transform)
    {
        Image img = GameCanvas.images[imageIndex];
        if(img == null || width(f) <= 0 || height(f) <= 0)
            return;
        int k = f * 13;
        g.drawRegion(img, frames[k], frames[k + 1], frames[k + 2], frames[k + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Frame f repeated over the area x, y, w, h (clipped to it). */
    private void tile(Graphics g, int f, int x, int y, int w, int h)
    {
        int fw = width(f);
        int fh = height(f);
        if(fw <= 0 || fh <= 0 || w <= 0 || h <= 0)
            return;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for(int j = 0; j < h; j += fh)
            for(int i = 0; i < w; i += fw)
                blit(g, f, x + i, y + j, 0);
        g.setClip(cx, cy, cw, ch);
    }

    private static int anchorX(int[] rect, int w, int anchor)
    {
        if((anchor & Graphics.HCENTER) != 0)
            return rect[0] + ((rect[2] - w) >> 1);
        if((anchor & Graphics.RIGHT) != 0)
            return rect[0] + rect[2] - w;
        return rect[0];
    }

    private static int anchorY(int[] rect, int h, int anchor)
    {
        if((anchor & Graphics.VCENTER) != 0)
            return rect[1] + ((rect[3] - h) >> 1);
        if((anchor & Graphics.BOTTOM) != 0)
            return rect[1] + rect[3] - h;
        return rect[1];
    }

    private static void setRect(int[] out, int x, int y, int w, int h)
    {
        if(out == null)
            return;
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }
}
