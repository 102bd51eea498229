import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The pool of world entities (Unit extends it): position, animation, movement with collision,
 * and the current level's live list.
 */
public class Entity
{
    /** Collision bits (from Unit.mergeFlags and Unit.mask) that stop a collidable entity. */
    private static final int BLOCKING = 0x80 | 0x100 | 0x1000 | 0x200 | 0x400;

    private static Entity[] pool;
    /** Per type: sprite index and speed (1/256 px per frame). */
    private static byte[] templateSprites;
    private static short[] templateSpeeds;
    /** Bounds handed to the next create (the level loader's), or null. */
    static int[] nextBounds;

    static Entity headEntity;
    Entity nextEntity;

    int type;
    int facing;
    int tag;
    int posX;
    int posY;
    int gridX;
    int gridY;
    int moveX;
    int moveY;
    int angleA;
    int angleB;
    int speed;
    int stuck;
    int cell;
    boolean flipped;
    Sprite sprite;
    boolean alive;
    boolean visible;
    boolean selectable;
    boolean enabled;
    boolean hidden;
    boolean pickable;
    boolean solid;
    boolean collidable;
    boolean blocking;
    final int[] goal = new int[3];
    final int[] hitRect = new int[4];
    final int[] bounds = new int[4];

    private boolean inUse;
    private boolean live;
    private int anim = -1;
    private int animTick;
    private boolean loop;

    public static void allocate(int slots, int n)
    {
        pool = new Entity[slots];
        headEntity = null;
    }

    public static void setUnit(int i, Entity e)
    {
        pool[i] = e;
    }

    public static void loadTemplates(DataInputStream in)
        throws IOException
    {
        int n = in.readShort();
        templateSprites = new byte[n];
        templateSpeeds = new short[n];
        for(int i = 0; i < n; i++)
        {
            templateSprites[i] = in.readByte();
            templateSpeeds[i] = in.readShort();
        }
    }

    public static int spriteIndex(int type)
    {
        return templateSprites[type];
    }

    /** Takes a free slot and sets it up as a new entity of this type; it is not in the level. */
    public static Entity create(int type, int facing, int x, int y)
    {
        Entity e = null;
        for(int i = 0; i < pool.length && e == null; i++)
            if(!pool[i].inUse)
                e = pool[i];
        e.inUse = true;
        e.live = false;
        e.type = type;
        e.tag = type;
        e.facing = -1;
        e.anim = -1;
        e.flipped = false;
        e.speed = 0;
        e.visible = true;
        e.selectable = true;
        for(int i = 0; i < 4; i++)
            e.bounds[i] = nextBounds != null ? nextBounds[i] : 0;
        int s = spriteIndex(type);
        e.sprite = s >= 0 ? GameCanvas.sprites[s] : null;
        if(e.sprite != null)
            GameCanvas.loadImage(e.sprite.imageIndex);
        e.placeAt(x, y, true);
        e.setMotion(facing < 0 ? 0 : facing, 3);
        e.reset();
        return e;
    }

    /** Creates an entity and puts it into the current level. */
    public static Entity spawnEntity(int type, int facing, int x, int y)
    {
        Entity e = create(type, facing, x, y);
        e.initialize();
        return e;
    }

    public static Entity entityAt(int tag)
    {
        for(Entity e = headEntity; e != null; e = e.nextEntity)
            if(e.tag == tag)
                return e;
        return null;
    }

    public static Entity findEntity(int type, int facing)
    {
        for(Entity e = headEntity; e != null; e = e.nextEntity)
            if(e.type == type && e.facing == facing)
                return e;
        return null;
    }

    public void reset()
    {
    }

    public void update()
    {
    }

    public int cursorFor(int x, int y)
    {
        return 0;
    }

    public int mergeFlags(int slot, int time, int newFlags, int flag, int oldFlags)
    {
        return oldFlags | flag;
    }

    public int mask(Entity other)
    {
        return 0;
    }

    /** Puts the entity at x, y; b also stops its motion. */
    public final void placeAt(int x, int y, boolean stop)
    {
        setGridPos(x << 8, y << 8, stop);
    }

    public final void setGridPos(int gx, int gy, boolean stop)
    {
        gridX = gx;
        gridY = gy;
        posX = gx >> 8;
        posY = gy >> 8;
        if(stop)
        {
            setVelocityX(0);
            setVelocityY(0);
        }
        refresh();
    }

    /**
     * Turns to facing f and plays its animation. 0x400 keeps the running animation when the facing
     * is unchanged; 1|2 take the velocity of that facing from the type's speed (facings 4-7 walk
     * left, right, down, up).
     */
    public final void setMotion(int f, int flags)
    {
        if((flags & 0x400) == 0 || f != facing)
            startAnimation(f);
        facing = f;
        if((flags & 3) != 0)
        {
            int s = speed > 0 ? speed : templateSpeeds[type];
            setVelocityX(f == 4 ? -s : f == 5 ? s : 0);
            setVelocityY(f == 6 ? s : f == 7 ? -s : 0);
        }
    }

    private void startAnimation(int index)
    {
        anim = sprite != null && index >= 0 && index < sprite.animCount() ? index : -1;
        loop = anim >= 0 && sprite.animLoops(anim);
        cell = 0;
        animTick = 0;
        alive = false;
        refresh();
    }

    public final void setFlip(boolean flip, int flags)
    {
        flipped = flip;
        refresh();
    }

    public final void setLoop(boolean loops)
    {
        loop = loops;
    }

    public final void setVelocityX(int v)
    {
        angleA = v;
        moveX = v / 256;
    }

    public final void setVelocityY(int v)
    {
        angleB = v;
        moveY = v / 256;
    }

    public final void setBounds(int l, int t, int r, int b)
    {
        bounds[0] = l;
        bounds[1] = t;
        bounds[2] = r;
        bounds[3] = b;
    }

    /** An effect: a type-39 entity playing anim at this entity; it removes itself when done. */
    public final void startAnim(int motion, int arg, boolean loops)
    {
        Entity e = spawnEntity(39, 0, posX, posY);
        e.setMotion(motion, 0);
        e.loop = loops;
    }

    /** Enters the current level's live list (at its end); harmless when already in it. */
    public final void initialize()
    {
        if(!inUse || live)
            return;
        live = true;
        nextEntity = null;
        if(headEntity == null)
        {
            headEntity = this;
            return;
        }
        Entity e = headEntity;
        while(e.nextEntity != null)
            e = e.nextEntity;
        e.nextEntity = this;
    }

    /** Moves to the head of the live list, so it is updated before the level's entities. */
    final void toFront()
    {
        unlink();
        live = true;
        nextEntity = headEntity;
        headEntity = this;
    }

    /** Leaves the live list; the slot stays allocated. */
    final void unlink()
    {
        if(!live)
            return;
        live = false;
        if(headEntity == this)
        {
            headEntity = nextEntity;
            return;
        }
        for(Entity e = headEntity; e != null; e = e.nextEntity)
            if(e.nextEntity == this)
            {
                e.nextEntity = nextEntity;
                return;
            }
    }

    final boolean isLive()
    {
        return live;
    }

    public final void onActivate()
    {
        visible = true;
        selectable = true;
    }

    /** A unit joined the party: the view goes to the camera's focus at once. */
    public final void onSelect()
    {
        Camera.jumpToFocus();
    }

    /** An entity given no area acts at once. */
    public final boolean canAct()
    {
        return bounds[2] <= bounds[0] || bounds[3] <= bounds[1];
    }

    /** The last pointer press hit this entity. */
    public final boolean isOnScreen()
    {
        return Geometry.contains(hitRect, Device.pointerX + Camera.viewX, Device.pointerY + Camera.viewY);
    }

    /** Frees the entity: it leaves the level and its slot can be handed out again. */
    public final void halt(boolean unused)
    {
        unlink();
        inUse = false;
        visible = false;
        selectable = false;
    }

    public final void draw(Graphics g, int ox, int oy)
    {
        paintFrame(g, posX + ox, posY + oy);
        advance();
    }

    public final void paintFrame(Graphics g, int x, int y)
    {
        if(anim >= 0)
            sprite.drawPart(g, sprite.animFrame(anim, cell), x, y, flipped);
    }

    /** Steps the animation; alive tells that it reached its end (a looping one: a pass ended). */
    public final void advance()
    {
        if(anim < 0)
            return;
        int n = sprite.animLength(anim);
        if(++animTick < sprite.animTicks(anim, cell))
        {
            if(loop)
                alive = false;
            return;
        }
        animTick = 0;
        if(cell + 1 < n)
        {
            cell++;
            alive = false;
            refresh();
        }
        else if(loop)
        {
            cell = 0;
            alive = true;
            refresh();
        }
        else
        {
            animTick = sprite.animTicks(anim, cell);
            alive = true;
        }
    }

    /** Recomputes goal and hitRect from the current frame. */
    private void refresh()
    {
        int f = anim >= 0 ? sprite.animFrame(anim, cell) : -1;
        if(f < 0 || f >= sprite.frameCount())
        {
            goal[0] = goal[2] = hitRect[0] = hitRect[2] = posX;
            goal[1] = hitRect[1] = hitRect[3] = posY;
            return;
        }
        short[] d = sprite.frames;
        int k = f * 13;
        int sign = flipped ? -1 : 1;
        hitRect[0] = posX + (flipped ? -d[k + 8] : d[k + 6]);
        hitRect[1] = posY + d[k + 7];
        hitRect[2] = posX + (flipped ? -d[k + 6] : d[k + 8]);
        hitRect[3] = posY + d[k + 9];
        goal[0] = posX + sign * d[k + 10];
        goal[1] = posY + d[k + 11];
        goal[2] = posX + sign * d[k + 12];
    }

    /** One frame of movement; a collidable entity is stopped, per axis, by what blocks it. */
    final void move()
    {
        if(angleA == 0 && angleB == 0)
            return;
        int nx = gridX + angleA;
        int ny = gridY + angleB;
        if(collidable)
        {
            stuck = 0;
            int f = blockedAt((nx >> 8) - posX, 0);
            if(f != 0)
            {
                nx = gridX;
                stuck |= f;
            }
            f = blockedAt((nx >> 8) - posX, (ny >> 8) - posY);
            if(f != 0)
            {
                ny = gridY;
                stuck |= f;
            }
        }
        setGridPos(nx, ny, false);
    }

    /** The blocking flags met by the hit rect moved by dx, dy. */
    private int blockedAt(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
            return 0;
        int[] r = new int[]{hitRect[0] + dx, hitRect[1] + dy, hitRect[2] + dx, hitRect[3] + dy};
        int flags = 0;
        int size = Camera.cellSize;
        for(int cy = cellOf(r[1], size); cy <= cellOf(r[3] - 1, size); cy++)
            for(int cx = cellOf(r[0], size); cx <= cellOf(r[2] - 1, size); cx++)
            {
                int c = cursorFor(cx * size, cy * size);
                if((c & 8) != 0)
                    flags = mergeFlags(cy * 256 + cx, 0, c, 8, flags);
                if((c & 16) != 0)
                    flags = mergeFlags(cy * 256 + cx, 0, c, 16, flags);
            }
        for(Entity e = headEntity; e != null; e = e.nextEntity)
            if(e != this && e.visible && Geometry.overlaps(r, e.hitRect) && !Geometry.overlaps(hitRect, e.hitRect))
                flags |= mask(e);
        return flags & BLOCKING;
    }

    private static int cellOf(int v, int size)
    {
        return v >= 0 ? v / size : (v - size + 1) / size;
    }
}
