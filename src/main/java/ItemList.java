import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A MenuPanel that, unless textMode, shows item rows (lineHeight tall): an icon (frame 39 of the
 * UI sprite, in the first `spacing` pixels), the item name, and at the right the count ("x n"),
 * the price ("n $") or the skill cost ("n"). The selected row gets a highlight bar.
 * new ItemList(capacity, uiSprite, numberRenderer, font): capacity is the maximum row count.
 */
public class ItemList extends MenuPanel
{
    boolean textMode;
    private Sprite sprite;
    private TextRenderer numbers;
    private int[] values;
    private int[] amounts;
    private int count;
    private int[] iconRect = new int[6];

    ItemList(int capacity, Sprite sprite, TextRenderer numbers, Font font)
    {
        super(capacity, 0, font);
        this.sprite = sprite;
        this.numbers = numbers;
        values = new int[capacity];
        amounts = new int[capacity];
    }

    void clear()
    {
        super.clear();
        count = 0;
    }

    /** A row for the itemData row at base; n > 0 a count, 0 nothing, -1 the price, -2 the skill cost. */
    void addItem(int base, int n)
    {
        values[count] = base;
        amounts[count++] = n;
    }

    /** Call after the rows or lines are added. */
    void layout()
    {
        update();
    }

    /** Selects row i (clamped) and scrolls it into view; no rows (or text mode) selects -1. */
    void select(int i, boolean unused)
    {
        if(textMode || count == 0)
        {
            selectedIndex = -1;
            return;
        }
        selectedIndex = i < 0 ? 0 : i >= count ? count - 1 : i;
        int y = selectedIndex * lineHeight;
        if(y < scrollOffset)
            scrollTo(y);
        else if(y + lineHeight > scrollOffset + window())
            scrollTo(y + lineHeight - window());
    }

    void moveSelection(int d)
    {
        if(textMode || count == 0)
            super.moveSelection(d);
        else
            select(selectedIndex + d, false);
    }

    /** Column 0: the row's itemData base; other columns: its count/price mode. */
    int getValue(int i, int column)
    {
        if(textMode)
            return super.getValue(i, column);
        return column == 0 ? values[i] : amounts[i];
    }

    int getSelectedValue(int column)
    {
        return selectedIndex < 0 ? -1 : getValue(selectedIndex, column);
    }

    /** Selects the row under x, y; true when there was one. */
    boolean hitTest(int x, int y)
    {
        if(textMode || x < left || x >= left + width || y < top || y >= top + window())
            return false;
        int i = (y - top + scrollOffset) / lineHeight;
        if(i >= count)
            return false;
        select(i, false);
        return true;
    }

    int rowCount()
    {
        return textMode ? super.rowCount() : count;
    }

    void paintRows(Graphics g)
    {
        if(textMode)
        {
            super.paintRows(g);
            return;
        }
        int colour = g.getColor();
        for(int i = scrollOffset / lineHeight; i < count; i++)
        {
            int y = top + i * lineHeight - scrollOffset;
            if(y >= top + height)
                break;
            if(i == selectedIndex)
            {
                g.setColor(0xffe090);
                g.fillRect(left, y, width, lineHeight);
            }
            iconRect[0] = left;
            iconRect[1] = y;
            iconRect[2] = spacing;
            iconRect[3] = lineHeight;
            g.clipRect(left, y, spacing, lineHeight);
            sprite.drawCell(g, 39, iconRect, Graphics.VCENTER | Graphics.HCENTER, null);
            g.setClip(left, top, width, window());
            g.setColor(0x6c3607);
            g.drawString(GameCanvas.getItemName(values[i]), left + spacing, y + 1, Graphics.TOP | Graphics.LEFT);
            int n = amounts[i];
            String s = null;
            if(n > 0)
                s = "x ".concat(String.valueOf(n));
            else if(n == -1)
                s = String.valueOf(Unit.itemData[values[i] + 7]).concat(" $");
            else if(n == -2)
                s = String.valueOf(Unit.itemData[values[i] + 7]);
            if(s != null)
                numbers.drawString(s, g, left + width - 6, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(colour);
    }
}
