import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level and the view: loads a level (/res/l<n>: map, collision layer, entities), runs the
 * world update, moves the view (follow, pan, lock, limits) and draws the map and its entities.
 */
final class Camera
{
    static int viewX;
    static int viewY;
    static Entity focus;
    static boolean active;
    static boolean finished;
    static int exitTarget;
    /** Pan speed in pixels per frame, and above 0 while a pan is still running. */
    static int scrollA;
    static int scrollB;
    static int cellSize = 24;

    private static int viewW;
    private static int viewH;
    private static int mapW;
    private static int mapH;
    private static byte[] tiles;
    private static byte[] cells;
    private static Sprite tileSprite;
    private static final int[] limit = new int[4];
    private static boolean locked;
    private static int panX;
    private static int panY;

    static void setViewport(int w, int h)
    {
        viewW = w;
        viewH = h;
    }

    static void loadLevel(DataInputStream in)
        throws IOException
    {
        freeLevel();
        mapW = in.readShort();
        mapH = in.readShort();
        cellSize = in.readByte();
        int s = in.readByte();
        tileSprite = s >= 0 ? GameCanvas.sprites[s] : null;
        if(tileSprite != null)
            GameCanvas.loadImage(tileSprite.imageIndex);
        tiles = new byte[mapW * mapH];
        cells = new byte[mapW * mapH];
        in.readFully(tiles);
        in.readFully(cells);
        clear();
        locked = false;
        focus = null;
        scrollA = 0;
        scrollB = 0;
        finished = false;
        active = false;
        int n = in.readShort();
        int[] b = new int[4];
        for(int i = 0; i < n; i++)
        {
            int type = in.readByte();
            int facing = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int tag = in.readShort();
            for(int k = 0; k < 4; k++)
                b[k] = in.readShort();
            Entity.nextBounds = b;
            Entity e = Entity.spawnEntity(type, facing, x, y);
            Entity.nextBounds = null;
            if(tag != -1000)
                e.tag = tag;
        }
    }

    /** After loading: the party is set up, the view goes to it, and the world runs. */
    static void startLevel()
    {
        Unit.resumeBattle();
        // the party reads the keys first: a hero still standing in the level takes no press from them
        for(int i = Unit.unitCounts[0] - 1; i >= 0; i--)
            Unit.unitGroups[0][i].toFront();
        // a party carried through a door is not enlisted again: the view follows its leader anyway
        focus = Unit.player;
        jumpToFocus();
        finished = false;
        active = true;
    }

    /** Leaves the level: its entities are freed; party members stay allocated. */
    static void endLevel()
    {
        freeLevel();
        active = false;
    }

    private static void freeLevel()
    {
        Entity e = Entity.headEntity;
        while(e != null)
        {
            Entity next = e.nextEntity;
            if(isPartyMember(e))
                e.unlink();
            else
                e.halt(false);
            e = next;
        }
        Entity.headEntity = null;
    }

    private static boolean isPartyMember(Entity e)
    {
        for(int i = 0; i < Unit.unitCounts[0]; i++)
            if(Unit.unitGroups[0][i] == e)
                return true;
        return false;
    }

    static void exitTo(int n)
    {
        exitTarget = n;
        finished = true;
    }

    static void centerOn(int x, int y)
    {
        panX = x;
        panY = y;
        int tx = clampX(x - (viewW >> 1));
        int ty = clampY(y - (viewH >> 1));
        if(scrollA <= 0)
        {
            viewX = tx;
            viewY = ty;
        }
        // still panning only while the view is not there yet, so a caller waiting on scrollB ends
        scrollB = viewX == tx && viewY == ty ? 0 : scrollA;
    }

    static void jumpToFocus()
    {
        if(focus != null)
        {
            viewX = clampX(focus.posX - (viewW >> 1));
            viewY = clampY(focus.posY - (viewH >> 1));
        }
    }

    static void lockView(boolean lock)
    {
        locked = lock;
    }

    static void setRect(int l, int t, int r, int b, int unused)
    {
        limit[0] = l;
        limit[1] = t;
        limit[2] = r;
        limit[3] = b;
    }

    /** The view is kept within the map. */
    static void clear()
    {
        setRect(0, 0, mapW * cellSize, mapH * cellSize, 0);
    }

    /** Layer 0: the collision value of the cell at world x, y; outside the map a wall (3). */
    static int cellFlags(int layer, int x, int y)
    {
        if(x < 0 || y < 0 || x >= mapW * cellSize || y >= mapH * cellSize)
            return 3;
        return cells[(y / cellSize) * mapW + x / cellSize];
    }

    private static int clampX(int x)
    {
        return clamp(x, limit[0], limit[2] - viewW);
    }

    private static int clampY(int y)
    {
        return clamp(y, limit[1], limit[3] - viewH);
    }

    /** A range smaller than the view centres it. */
    private static int clamp(int v, int lo, int hi)
    {
        if(hi < lo)
            return (lo + hi) >> 1;
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static int step(int from, int to, int by)
    {
        return from < to ? Math.min(from + by, to) : Math.max(from - by, to);
    }

    static void draw(Graphics g)
    {
        if(active)
            for(Entity e = Entity.headEntity; e != null; )
            {
                Entity next = e.nextEntity;
                if(e.isLive() && e.visible)
                {
                    e.update();
                    if(e.isLive())
                        e.move();
                }
                e = next;
            }
        if(scrollB > 0)
        {
            int tx = clampX(panX - (viewW >> 1));
            int ty = clampY(panY - (viewH >> 1));
            viewX = step(viewX, tx, scrollA);
            viewY = step(viewY, ty, scrollA);
            if(viewX == tx && viewY == ty)
                scrollB = 0;
        }
        else if(!locked && focus != null)
        {
            jumpToFocus();
        }
        viewX = clampX(viewX);
        viewY = clampY(viewY);
        Device.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, Device.width, Device.height);
        if(tileSprite != null)
        {
            int cx0 = Math.max(0, viewX / cellSize);
            int cy0 = Math.max(0, viewY / cellSize);
            for(int cy = cy0; cy < mapH && cy * cellSize < viewY + viewH; cy++)
                for(int cx = cx0; cx < mapW && cx * cellSize < viewX + viewW; cx++)
                    tileSprite.drawPart(g, tiles[cy * mapW + cx], cx * cellSize - viewX, cy * cellSize - viewY, false);
        }
        for(Entity e = Entity.headEntity; e != null; e = e.nextEntity)
            if(e.selectable)
                e.draw(g, -viewX, -viewY);
            else if(e.visible)
                e.advance();
    }
}
