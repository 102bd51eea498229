import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A clipped, scrollable box of wrapped text lines, drawn in the Graphics' current colour.
 * new MenuPanel(capacity, anchor, font): capacity is the initial line capacity, anchor the
 * default text anchor (HCENTER = centred, anything else = left), restored by clear().
 * Lines are font height + 2 pixels apart; spacing is the left indent of left-aligned text.
 */
public class MenuPanel
{
    int left;
    int top;
    int width;
    int height;
    int spacing;
    int lineHeight;
    int anchor;
    boolean showScrollbar = true;
    /** When > 0, at most this many pixels of the text are shown at a time. */
    int revealLimit;
    int scrollOffset;
    int maxScroll;
    int selectedIndex = -1;
    Font font;
    private Vector lines;
    private int defaultAnchor;

    MenuPanel(int capacity, int anchor, Font font)
    {
        lines = new Vector(capacity);
        this.anchor = defaultAnchor = anchor;
        this.font = font;
        lineHeight = font.getHeight() + 2;
    }

    void setBounds(int x, int y, int w, int h, int spacing)
    {
        left = x;
        top = y;
        width = w;
        height = h;
        this.spacing = spacing;
        update();
    }

    /** Removes the lines and restores scrolling, reveal window, scrollbar and anchor. */
    void clear()
    {
        lines.removeAllElements();
        scrollOffset = 0;
        maxScroll = 0;
        revealLimit = 0;
        showScrollbar = true;
        anchor = defaultAnchor;
    }

    /** Adds s, split on '\n' and wrapped to the width (at a space if there is one, else anywhere). */
    void addLine(String s)
    {
        int w = width - spacing - 4;
        int start = 0;
        while(true)
        {
            int nl = s.indexOf('\n', start);
            String p = s.substring(start, nl < 0 ? s.length() : nl);
            while(p.length() > 1 && font.stringWidth(p) > w)
            {
                int n = 1;
                while(n < p.length() && font.substringWidth(p, 0, n + 1) <= w)
                    n++;
                int sp = p.lastIndexOf(' ', n);
                if(sp > 0)
                {
                    lines.addElement(p.substring(0, sp));
                    p = p.substring(sp + 1);
                }
                else
                {
                    lines.addElement(p.substring(0, n));
                    p = p.substring(n);
                }
            }
            lines.addElement(p);
            if(nl < 0)
                break;
            start = nl + 1;
        }
        update();
    }

    void paint(Graphics g)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(left, top, width, window());
        g.setFont(font);
        paintRows(g);
        int total = rowCount() * lineHeight;
        if(showScrollbar && total > window())
        {
            int x = left + width - 3;
            g.drawLine(x + 1, top, x + 1, top + window() - 1);
            g.fillRect(x, top + scrollOffset * window() / total, 3, window() * window() / total);
        }
        g.setClip(cx, cy, cw, ch);
    }

    void scroll(int d)
    {
        scrollTo(scrollOffset + d);
    }

    void scrollTo(int y)
    {
        scrollOffset = y < 0 ? 0 : y > maxScroll ? maxScroll : y;
    }

    /** True when the last line is inside the shown window. */
    boolean isComplete()
    {
        return scrollOffset + window() >= rowCount() * lineHeight;
    }

    /** Text lines have no selection: moving it scrolls by lines. */
    void moveSelection(int d)
    {
        scroll(d * lineHeight);
    }

    /** Text lines carry no value. */
    int getValue(int i, int column)
    {
        return 0;
    }

    int rowCount()
    {
        return lines.size();
    }

    /** The visible height: revealLimit when set and smaller than the box. */
    int window()
    {
        return revealLimit > 0 && revealLimit < height ? revealLimit : height;
    }

    /** Recomputes maxScroll from the content and keeps scrollOffset within it. */
    void update()
    {
        maxScroll = Math.max(0, rowCount() * lineHeight - window());
        scrollTo(scrollOffset);
    }

    void paintRows(Graphics g)
    {
        for(int i = scrollOffset / lineHeight; i < lines.size(); i++)
        {
            int y = top + i * lineHeight - scrollOffset + 1;
            if(y >= top + height)
                break;
            String s = (String) lines.elementAt(i);
            if((anchor & Graphics.HCENTER) != 0)
                g.drawString(s, left + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
            else
                g.drawString(s, left + spacing, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
