import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static helpers: wrapping, bit sets, big-endian ints, rect tests ({left, top, right, bottom})
 * and fixed-point trigonometry from the quarter-wave sine table in /res/cfg
 * (values in 1/4096, angles in 256ths of a turn, 0 = right, 64 = down).
 */
public class Geometry
{
    /** sin(i * 90deg / n) * 4096 for i = 0..n. */
    private static short[] sineTable;

    public static void load(DataInputStream in) throws IOException
    {
        int n = in.readShort();
        sineTable = new short[n + 1];
        for(int i = 0; i <= n; i++)
            sineTable[i] = in.readShort();
    }

    /** sin(angle) * 4096. */
    private static int sin(int angle)
    {
        int a = angle & 255;
        int n = sineTable.length - 1;
        int r = a & 63;
        switch(a >> 6)
        {
        case 0:
            return sineTable[r * n >> 6];
        case 1:
            return sineTable[(64 - r) * n >> 6];
        case 2:
            return -sineTable[r * n >> 6];
        default:
            return -sineTable[(64 - r) * n >> 6];
        }
    }

    public static int cosOf(int len, int angle)
    {
        return len * sin(angle + 64) >> 12;
    }

    public static int sinOf(int len, int angle)
    {
        return len * sin(angle) >> 12;
    }

    /** Angle (0..255) of the vector (dx, dy); the flag is not used. */
    public static int angleTo(int dx, int dy, boolean unused)
    {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int r = 0;
        // first angle of the quadrant whose tangent reaches ay / ax
        while(r < 64 && sin(r) * ax < sin(r + 64) * ay)
            r++;
        if(dx < 0)
            r = 128 - r;
        if(dy < 0)
            r = 256 - r;
        return r & 255;
    }

    public static int distance(int dx, int dy)
    {
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }

    public static int wrap(int v, int n)
    {
        v %= n;
        return v < 0 ? v + n : v;
    }

    public static int wrapRange(int v, int lo, int hi)
    {
        return lo + wrap(v - lo, hi - lo);
    }

    public static int[] readInts(DataInputStream in, int bits) throws IOException
    {
        int[] a = new int[(bits + 31) / 32];
        for(int i = 0; i < a.length; i++)
            a[i] = in.readInt();
        return a;
    }

    public static boolean testBit(int[] a, int n)
    {
        return (a[n >> 5] >>> (n & 31) & 1) != 0;
    }

    public static void putInt(byte[] buf, int off, int v)
    {
        buf[off] = (byte)(v >> 24);
        buf[off + 1] = (byte)(v >> 16);
        buf[off + 2] = (byte)(v >> 8);
        buf[off + 3] = (byte)v;
    }

    public static int getInt(byte[] buf, int off)
    {
        return buf[off] << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
    }

    public static boolean contains(int[] r, int x, int y)
    {
        return r[0] <= x && x < r[2] && r[1] <= y && y < r[3];
    }

    /** The interiors intersect. */
    public static boolean overlaps(int[] a, int[] b)
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The rects intersect or share an edge. */
    public static boolean touches(int[] a, int[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Orders the sides so left <= right (sides & 1) and top <= bottom (sides & 2); the flag is not used. */
    public static void applyFlags(int[] r, int sides, boolean unused)
    {
        int t;
        if((sides & 1) != 0 && r[0] > r[2])
        {
            t = r[0];
            r[0] = r[2];
            r[2] = t;
        }
        if((sides & 2) != 0 && r[1] > r[3])
        {
            t = r[1];
            r[1] = r[3];
            r[3] = t;
        }
    }
}
