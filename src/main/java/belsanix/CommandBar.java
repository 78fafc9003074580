/*
 * A bottom bar for a canvas, with left, center and right labels and an optional pop-up menu of
 * string items. handleKey and handlePointer open the pop-up, move within it or close it, or report
 * the chosen label to the listener through onMenuItem. Each change of the pop-up asks the listener
 * to repaint through markDirty. The bar height comes from the background image, so setBackground
 * must be called before the bar is used.
 */
package belsanix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//底部命令栏：左、中、右三个标签，左键弹出菜单项
public class CommandBar {

    public interface CommandBarListener {
        void markDirty(int x, int y, int w, int h);

        void onMenuItem(String label);
    }

    public boolean active = false; // 菜单弹出中
    private Canvas canvas;
    private CommandBarListener listener;
    private String leftLabel = "";
    private String centerLabel = "";
    private String rightLabel = "";
    private Vector items = new Vector();
    /**
     * Indexes items, and is reset to 0 whenever the left key toggles the pop-up.
     */
    private int selected;
    private Image background;

    public CommandBar(Canvas canvas, CommandBarListener listener) {
        this.canvas = canvas;
        this.listener = listener;
    }

    public void setLeftLabel(String label) {
        leftLabel = label;
    }

    public void setCenterLabel(String label) {
        centerLabel = label;
    }

    public void setRightLabel(String label) {
        rightLabel = label;
    }

    public void setBackground(Image image) {
        background = image;
    }

    public void addItem(String label) {
        items.addElement(label);
    }

    public void insertItem(int index, String label) {
        items.insertElementAt(label, index);
    }

    public void removeItem(String label) {
        items.removeElement(label);
    }

    public boolean contains(String label) {
        return items.contains(label);
    }

    public int indexOf(String label) {
        return items.indexOf(label);
    }

    public int getBarHeight() {
        return background.getHeight();
    }

    /**
     * Soft keys always belong to the bar; while the pop-up is open every key does. Returns whether
     * the key was used.
     */
    public boolean handleKey(int keyCode) {
        int act = 0;
        try {
            act = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // A game action is compared when there is one; otherwise the raw key code is compared.
        int key = (act > 0 ? act : keyCode);
        if (key == Settings.KEY_SOFT_LEFT) {
            return leftKey();
        } else if (key == Settings.KEY_SOFT_RIGHT) {
            return rightKey();
        } else if (!active) {
            // With the pop-up closed only fire is used, and it reports the center label; an empty
            // center label leaves fire to the canvas.
            return act == Settings.KEY_FIRE && report(centerLabel);
        }
        if (act == Settings.KEY_UP) {
            // Adding items.size() before subtracting keeps the index non-negative, so 0 of 6 items
            // wraps to 5.
            selected = (selected + items.size() - 1) % items.size();
            changed();
        } else if (act == Settings.KEY_DOWN) {
            selected = (selected + 1) % items.size();
            changed();
        } else if (act == Settings.KEY_FIRE) {
            return pick();
        }
        // While the pop-up is open, every other key is consumed too.
        return true;
    }

    public boolean handlePointer(int x, int y) {
        int top = canvas.getHeight() - getBarHeight();
        if (active) {
            // The pop-up sits directly above the bar with one row per item.
            int popupTop = top - items.size() * rowHeight();
            if (x < popupWidth() && y >= popupTop && y < top) {
                // The row comes from the pointer's offset: popupTop 200, row height 22 and y 250
                // give item 2.
                selected = (y - popupTop) / rowHeight();
                return pick();
            } else if (y < top) {
                // A press above the bar but outside the pop-up only closes it.
                active = false;
                changed();
                return true;
            }
        }
        if (y < top) {
            return false;
        } else if (x < canvas.getWidth() / 3) {
            return leftKey();
        } else if (x > canvas.getWidth() * 2 / 3) {
            return rightKey();
        }
        return report(centerLabel);
    }

    private boolean leftKey() {
        // With no items, the left label acts as a plain command.
        if (items.size() == 0) {
            return report(leftLabel);
        }
        active = !active;
        selected = 0;
        changed();
        return true;
    }

    private boolean rightKey() {
        if (active) {
            active = false;
            changed();
            return true;
        }
        return report(rightLabel);
    }

    private boolean pick() {
        active = false;
        changed();
        // The pop-up is closed before the label is reported, so the listener sees the bar in its
        // closed state.
        return report((String) items.elementAt(selected));
    }

    // An empty label reports nothing and leaves the key to the canvas.
    private boolean report(String label) {
        if (label.length() == 0) {
            return false;
        }
        listener.onMenuItem(label);
        return true;
    }

    private void changed() {
        // The dirty area runs from the top of the pop-up to the bottom of the screen, covering the
        // bar and any pop-up.
        int y = canvas.getHeight() - getBarHeight() - items.size() * rowHeight();
        listener.markDirty(0, y, canvas.getWidth(), canvas.getHeight() - y);
    }

    private int rowHeight() {
        return Globals.lineHeight + 2;
    }

    private int popupWidth() {
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            w = Math.max(w, Globals.font.stringWidth((String) items.elementAt(i)));
        }
        // The extra 12 pixels leave room for the 6-pixel text inset on each side.
        return w + 12;
    }

    public void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int w = canvas.getWidth();
        int top = canvas.getHeight() - getBarHeight();
        // The clip widens to the whole canvas so the bar and pop-up draw even inside a smaller
        // repaint clip; the caller's clip is restored at the end.
        g.setClip(0, 0, w, canvas.getHeight());
        Utils.drawImage(g, background, 0, top, w, -1, Graphics.TOP | Graphics.LEFT);
        g.setFont(Globals.font);
        g.setColor(0);
        int ty = top + (getBarHeight() - Globals.font.getHeight()) / 2;
        g.drawString(leftLabel, 4, ty, Graphics.TOP | Graphics.LEFT);
        g.drawString(centerLabel, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        g.drawString(rightLabel, w - 4, ty, Graphics.TOP | Graphics.RIGHT);
        if (active) {
            int rh = rowHeight();
            int pw = popupWidth();
            int py = top - items.size() * rh;
            g.setColor(0xFFFFFF);
            g.fillRect(0, py, pw, items.size() * rh);
            g.setColor(0);
            g.drawRect(0, py, pw - 1, items.size() * rh - 1);
            for (int i = 0; i < items.size(); i++) {
                g.setColor(0);
                if (i == selected) {
                    g.setColor(0xBAD3FC);
                    g.fillRect(1, py + i * rh + 1, pw - 2, rh - 2);
                    g.setColor(0xFF0000);
                }
                g.drawString((String) items.elementAt(i), 6, py + i * rh + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // A repaint already queued may still paint the bar after this.
    public void dispose() {
        items.removeAllElements();
        active = false;
    }
}
