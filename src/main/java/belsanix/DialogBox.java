/*
 * A modal dialog drawn onto a host canvas, with a title, a wrapped message and a row of buttons.
 * The host forwards painting, keys and pointer presses, and the box reports the chosen button
 * label through onDialogResult. show and hide set visible and repaint the canvas. paint works out
 * the box size from the wrapped message each time and stores it in area, so a pointer press is
 * judged against the last painted layout. setMessage clears the buttons, so addButton calls must
 * follow it.
 */
package belsanix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

//画在画布上的模态对话框：标题、消息和一排按钮
public class DialogBox {

    public interface DialogListener {
        void onDialogResult(String label);
    }

    public boolean visible = false;
    private Canvas canvas;
    private DialogListener listener;
    private String title = "";
    private String message = "";
    private Vector buttons = new Vector();
    private int selected;
    private Rect area = new Rect(0, 0, 0, 0); // 最近一次绘制的位置

    public DialogBox(Canvas canvas, DialogListener listener, Display display) {
        this.canvas = canvas;
        this.listener = listener;
    }

    //新的消息从没有按钮开始
    public void setMessage(String title, String message) {
        this.title = title;
        this.message = message;
        buttons.removeAllElements();
        selected = 0;
    }

    public void addButton(String label) {
        buttons.addElement(label);
    }

    public void selectButton(String label) {
        if (buttons.indexOf(label) >= 0) {
            // An unknown label leaves the selection as it is.
            selected = buttons.indexOf(label);
        }
    }

    public void show() {
        visible = true;
        canvas.repaint();
    }

    public void hide() {
        visible = false;
        canvas.repaint();
    }

    public void handleKey(int keyCode) {
        int act = 0;
        try {
            act = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Left and up move to the previous button, right and down to the next, with no wrap at
        // either end.
        if ((act == Settings.KEY_LEFT || act == Settings.KEY_UP) && selected > 0) {
            selected--;
        } else if ((act == Settings.KEY_RIGHT || act == Settings.KEY_DOWN)
                && selected < buttons.size() - 1) {
            selected++;
        } else if (act == Settings.KEY_FIRE && buttons.size() > 0) {
            listener.onDialogResult((String) buttons.elementAt(selected));
        }
        canvas.repaint();
    }

    public void handlePointer(int x, int y) {
        // The button strip is the bottom lineHeight + 4 pixels of the last painted box. Before the
        // first paint, area is all zeros, so no press can hit.
        int top = area.y + area.height - Globals.lineHeight - 4;
        if (buttons.size() > 0 && x >= area.x && x < area.x + area.width && y >= top
                && y < area.y + area.height) {
            // The buttons share the width evenly: width 200, 3 buttons and x 150 past area.x give
            // 450 / 200 = 2.
            selected = (x - area.x) * buttons.size() / area.width;
            listener.onDialogResult((String) buttons.elementAt(selected));
        }
    }

    public void paint(Graphics g) {
        int lh = Globals.lineHeight;
        area.x = 8;
        area.width = canvas.getWidth() - 16;
        Vector rows = Utils.wrapText(message, area.width - 8);
        // Room for the title row, the message rows, the button row and 8 pixels of padding; 3 rows
        // at lineHeight 20 give 108.
        area.height = (rows.size() + 2) * lh + 8;
        area.y = (canvas.getHeight() - area.height) / 2;
        g.setFont(Globals.font);
        g.setColor(0xFFFFFF);
        g.fillRect(area.x, area.y, area.width, area.height);
        g.setColor(0xBAD3FC);
        g.fillRect(area.x, area.y, area.width, lh);
        g.setColor(0);
        g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
        g.drawString(title, area.x + area.width / 2, area.y + 1, Graphics.TOP | Graphics.HCENTER);
        int y = area.y + lh + 2;
        for (int i = 0; i < rows.size(); i++) {
            g.drawString((String) rows.elementAt(i), area.x + 4, y, Graphics.TOP | Graphics.LEFT);
            y += lh;
        }
        // Math.max keeps the division defined when there are no buttons.
        int bw = area.width / Math.max(1, buttons.size());
        y = area.y + area.height - lh - 4;
        for (int i = 0; i < buttons.size(); i++) {
            g.setColor(i == selected ? 0xBAD3FC : 0xEEEEEE);
            g.fillRect(area.x + i * bw + 2, y, bw - 4, lh + 2);
            g.setColor(i == selected ? 0xFF0000 : 0);
            g.drawString((String) buttons.elementAt(i), area.x + i * bw + bw / 2, y + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
