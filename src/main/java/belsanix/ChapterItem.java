/*
 * A list row that keeps its own rectangle, id, index, color and display text, and draws itself
 * clipped to that rectangle. BookItem extends it, so these fields serve both chapter rows and book
 * rows.
 */
package belsanix;

import javax.microedition.lcdui.Graphics;

//列表中的一行：章节
public class ChapterItem {
    public String id = "";
    public String name = "";
    public int index;
    public int color;
    public int x;
    public int y;
    public int width;
    public int height;
    protected String text = ""; // 行中显示的文字

    public ChapterItem(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setItem(String id, int index, int color, String name) {
        this.id = id;
        this.index = index;
        this.color = color;
        this.name = name;
        text = name;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The selected row is highlighted; its text, when wider than the row, scrolls with tick.
     */
    public void draw(Graphics g, int scrollY, int selectedIndex, int tick) {
        int top = y - scrollY;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so scrolled text cannot spill outside the
        // row; the saved clip is restored at the end.
        g.clipRect(x, top, width, height);
        g.setFont(Globals.font);
        int textX = x + 4;
        if (index == selectedIndex) {
            g.setColor(0xBAD3FC);
            g.fillRect(x, top, width, height);
            // over is how far the text runs past the row, allowing 4 pixels of padding on each
            // side.
            int over = Globals.font.stringWidth(text) - (width - 8);
            if (over > 0) {
                // The text moves left 4 pixels per tick and starts over after over + 8 pixels. For
                // example, over 20 gives a 28-pixel cycle, so tick 8 shifts it by 32 % 28 = 4.
                textX -= (tick * 4) % (over + 8);
            }
        }
        g.setColor(color);
        g.drawString(text, textX, top + (height - Globals.font.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
