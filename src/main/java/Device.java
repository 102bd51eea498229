import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The phone: screen size, the frame's Graphics, key and pointer input (codes 0x8000|a game
 * actions, 0x4000|i keypad codes, 63 the pointer), touch areas, images and record stores.
 * Input events arrive on the event thread; latch() makes them the current frame's state.
 */
public class Device
{
    static int width, height, centerX, centerY;
    static Font font;
    static boolean running = true;
    static Graphics graphics;
    static short[] touchLayout, savedTouchLayout;
    static int pointerX, pointerY;

    /** {host keyCode, keypad code} pairs from mapKey. */
    private static int[][] keyMap = new int[5][];
    /** Bit masks (see bitOf): went down since the last latch, went down this frame, down now. */
    private static int pending, pressed, held;
    /** The bits the current pointer press set through a touch area. */
    private static int touchBits;

    public static void setScreenSize(int w, int h)
    {
        width = w;
        height = h;
        centerX = w >> 1;
        centerY = h >> 1;
        if(font == null)
            font = Font.getDefaultFont();
    }

    public static void mapKey(int i, int[] pair)
    {
        keyMap[i] = pair;
    }

    /** One bit per code: game actions 0..4, keypad codes 8..14, the pointer 16. */
    private static int bitOf(int code)
    {
        if(code == 63)
            return 1 << 16;
        if((code & 0x8000) != 0)
            return 1 << (code & 7);
        if((code & 0x4000) != 0)
            return 1 << (8 + (code & 7));
        return 0;
    }

    /** A keypad code's bit plus, for 0x4000..0x4004, its game action's bit. */
    private static int bitsOf(int code)
    {
        int bits = bitOf(code);
        if(code >= 0x4000 && code <= 0x4004)
            bits |= bitOf(0x8000 | code & 7);
        return bits;
    }

    /** Type 0 press, 2 repeat (counts as a press), 4 release; pressed bits go into pending. */
    private static void apply(int type, int bits, boolean now)
    {
        if(type == 4)
        {
            held &= ~bits;
            return;
        }
        if(now)
            pressed |= bits;
        else
            pending |= bits;
        if(type == 0)
            held |= bits;
    }

    public static synchronized void keyEvent(int type, int keyCode, int gameAction)
    {
        int code = 0;
        if(keyCode == -6)
            code = 0x4005;
        else if(keyCode == -7)
            code = 0x4006;
        for(int i = 0; i < keyMap.length; i++)
            if(keyMap[i] != null && keyMap[i][0] == keyCode)
                code = keyMap[i][1];
        int bits = bitsOf(code);
        if(code < 0x4000 || code > 0x4004)
            switch(gameAction)
            {
            case Canvas.UP:
                bits |= bitOf(0x8000);
                break;
            case Canvas.DOWN:
                bits |= bitOf(0x8001);
                break;
            case Canvas.LEFT:
                bits |= bitOf(0x8002);
                break;
            case Canvas.RIGHT:
                bits |= bitOf(0x8003);
                break;
            case Canvas.FIRE:
                bits |= bitOf(0x8004);
                break;
            }
        apply(type, bits, false);
    }

    public static synchronized void pointerEvent(int type, int x, int y)
    {
        pointerX = x;
        pointerY = y;
        if(type == 0)
        {
            touchBits = 0;
            short[] t = touchLayout;
            for(int i = 0; t != null && i + 5 < t.length; i += 6)
                if(anchor(t[i] >> 12, t[i + 1]) <= x && x < anchor(t[i] >> 4, t[i + 3])
                        && anchor(t[i] >> 8, t[i + 2]) <= y && y < anchor(t[i], t[i + 4]))
                    touchBits |= bitsOf(t[i + 5]);
            apply(0, bitOf(63) | touchBits, false);
        }
        else if(type == 4)
        {
            apply(4, bitOf(63) | touchBits, false);
            touchBits = 0;
        }
    }

    /** v measured from the edge the anchor nibble names: 0 top/left, 1 width, 2 height, 3 centerX. */
    private static int anchor(int nibble, int v)
    {
        switch(nibble & 15)
        {
        case 1:
            return width + v;
        case 2:
            return height + v;
        case 3:
            return centerX + v;
        default:
            return v;
        }
    }

    /** Once per frame before update: what went down since the last call becomes this frame's presses. */
    public static synchronized void latch()
    {
        pressed = pending;
        pending = 0;
    }

    /** A press is handled once: the frame's first reader of the code takes it. */
    public static synchronized boolean isPressed(int code)
    {
        int bit = bitOf(code);
        boolean down = (pressed & bit) != 0;
        pressed &= ~bit;
        return down;
    }

    public static boolean isHeld(int code)
    {
        return (held & bitOf(code)) != 0;
    }

    public static synchronized void clearKeys()
    {
        pending = 0;
        pressed = 0;
        held = 0;
        touchBits = 0;
    }

    /** Injects an event for a keypad code; a press is seen by isPressed at once (this frame only). */
    public static synchronized void postKey(int type, int code)
    {
        apply(type, bitsOf(code), true);
    }

    /** The areas are resolved against the screen size when the pointer is pressed. */
    public static void initTouchAreas(short[][] layouts)
    {
    }

    public static boolean isPointerInBox(int x1, int y1, int x2, int y2)
    {
        return (pressed & bitOf(63)) != 0 && x1 <= pointerX && pointerX < x2 && y1 <= pointerY && pointerY < y2;
    }

    public static boolean isPointerIn(int[] r)
    {
        return isPointerInBox(r[0], r[1], r[2], r[3]);
    }

    public static boolean isTappedIn(int[] r)
    {
        return isPointerInBox(r[0], r[1], r[0] + r[2], r[1] + r[3]);
    }

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, width, height);
    }

    public static void clearScreen(int rgb)
    {
        resetClip(graphics);
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, width, height);
    }

    public static Image createImage(String path)
    {
        try
        {
            return Image.createImage(GameCanvas.openResource(Device.class, path));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /** Writes or reads record recordId of the store; returns the bytes moved (0 if none or on error). */
    public static int transferData(String store, boolean write, int recordId, byte[] buf, int off, int len)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store, write);
            if(write)
            {
                while(rs.getNextRecordID() <= recordId)
                    rs.addRecord(null, 0, 0);
                rs.setRecord(recordId, buf, off, len);
                return len;
            }
            byte[] data = rs.getRecord(recordId);
            int n = data == null ? 0 : Math.min(len, data.length);
            if(n > 0)
                System.arraycopy(data, 0, buf, off, n);
            return n;
        }
        catch(Exception e)
        {
            return 0;
        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception e)
            {
            }
        }
    }
}
