import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * One text style (a group from /res/cfg): characters with a glyph are drawn as frames of sprite,
 * every other character with Device.font in the group's colour (with a shadow if it has one).
 */
public class TextRenderer
{
    int[] spriteIds;
    Sprite sprite;
    private char[] glyphChars;
    private short[] glyphFrames;
    /** The text colour, and the colour of a 1-px shadow (-1 none). */
    private int colour;
    private int shadow;

    /** Reads one group; the sprites are set later with setSprite (the array is still empty here). */
    static TextRenderer read(DataInputStream in, Sprite[] sprites) throws IOException
    {
        TextRenderer t = new TextRenderer();
        t.spriteIds = new int[in.readByte()];
        for(int i = 0; i < t.spriteIds.length; i++)
            t.spriteIds[i] = in.readByte();
        int n = in.readShort();
        t.glyphChars = new char[n];
        t.glyphFrames = new short[n];
        for(int i = 0; i < n; i++)
        {
            t.glyphChars[i] = in.readChar();
            t.glyphFrames[i] = in.readShort();
        }
        t.colour = in.readInt();
        t.shadow = in.readInt();
        return t;
    }

    void setSprite(Sprite s)
    {
        sprite = s;
    }

    int getHeight()
    {
        int h = Device.font.getHeight();
        for(int i = 0; i < glyphFrames.length; i++)
            h = Math.max(h, sprite.frames[glyphFrames[i] * 13 + 3]);
        return h;
    }

    /** Draws s anchored at x, y (Graphics anchors; VCENTER is allowed). */
    void drawString(String s, Graphics g, int x, int y, int anchor)
    {
        g.setFont(Device.font);
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if(glyphChars.length == 0)
        {
            if(shadow >= 0)
            {
                g.setColor(shadow);
                g.drawString(s, x + 1, y + 1, anchor);
            }
            g.setColor(colour);
            g.drawString(s, x, y, anchor);
            return;
        }
        int w = 0;
        for(int i = 0; i < s.length(); i++)
            w += charWidth(s.charAt(i));
        if((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= getHeight();
        g.setColor(colour);
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int f = glyph(c);
            if(f >= 0)
                sprite.drawPart(g, f, x, y, false);
            else
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(c);
        }
    }

    private int glyph(char c)
    {
        for(int i = 0; i < glyphChars.length; i++)
            if(glyphChars[i] == c)
                return glyphFrames[i];
        return -1;
    }

    private int charWidth(char c)
    {
        int f = glyph(c);
        return f >= 0 ? sprite.frames[f * 13 + 2] : Device.font.charWidth(c);
    }
}
