/*
 * Full-screen help page that turns a fixed FAQ text into colour-tagged wrapped lines once at
 * construction, then draws them under a title bar with a scroll offset and a bottom CommandBar.
 * Key and pointer input goes first to a visible About dialog, then to the command bar, and only
 * then to scrolling. The bar's left label and the calibrated soft-right key return to the parent
 * screen; the right label and the soft-left key open the About dialog. Returning releases the line
 * buffer and the bar.
 */
package belsanix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//帮助画布，展示常见问题列表
public class HelpCanvas extends Canvas implements CommandBar.CommandBarListener,
        DialogBox.DialogListener {

    private Displayable parent;
    private Display display;
    /**
     * Wrapped display lines, each stored as "<color>N</color>text" with N the decimal RGB value;
     * drawLines parses this format back out when painting.
     */
    private Vector lines;
    private CommandBar menu;
    private DialogBox dialog;
    /**
     * Set when only the menu bar needs repainting; the next renderAll consumes and clears it.
     */
    private boolean menuDirty = false;
    /**
     * The scroll methods keep this between 0 and lines.size() minus the number of visible rows.
     */
    private int scrollOffset; // 滚动偏移，表示从第几行开始显示

    public HelpCanvas(Displayable parent, Display display) {
        setFullScreenMode(true);
        this.parent = parent;
        this.display = display;
        lines = new Vector();
        menu = new CommandBar(this, this);
        menu.setLeftLabel("返回");
        menu.setCenterLabel("");
        menu.setRightLabel("关于");
        menu.setBackground(Globals.bottomBarImage);
        buildFaq();
    }

    /**
     * Fills lines with the intro paragraph, a blank spacer, a red heading and five numbered
     * question/answer pairs; number is incremented before each question, so numbering starts at 1.
     */
    private void buildFaq() {
        addWrappedLine(lines, "  “云读坊”又名“云端文苑”，是一款基于手机设备即可听阅小说的客户端软件，是目前国内唯一一款能真正跨越智能手机平台实现听书功能的软件，完美实现了“释放您的眼球，用心去听小说”的功能。",0);
        addWrappedLine(lines, " ",0); //换行
        addWrappedLine(lines, "  常见问题：", 0xFF0000);
        int number = 0;
        number++;
        addWrappedLine(lines, number+"、使用本软件是否需要联网？",0);
        addWrappedLine(lines,"   答：需要。",0);
        number++;
        addWrappedLine(lines, number+"、使用本软件联网产生的流量费怎么计算？",0);
        addWrappedLine(lines,"   答：中国移动会收取上网产生的流量费用，建议用户采用包月方式，具体请咨询当地10086。",0);
        number++;
        addWrappedLine(lines, number+"、为什么我的手机连不上网络？",0);
        addWrappedLine(lines,"   答：可能是您的网络接入点设置不正确，请选用“移动 cmwap”接入点方式。各机型的设置方法可能有异，具体请查看手机操作手册或咨询当地10086。",0);
        number++;
        addWrappedLine(lines, number+"、为什么我的手机频繁弹出联网提示？",0);
        addWrappedLine(lines,"   答：退出系统后，选中该应用程序后，选择“选项—应用软件接入—通讯—网络接入”设置为“仅第一次询问”即可。",0);
        number++;
        addWrappedLine(lines, number+"、使用“语音收听”时为何一直停留在“缓冲中...”？",0);
        addWrappedLine(lines,"   答：这是因为手机空闲内存过小的原因，建议退出系统，关闭其他程序后再试。",0);
    }

    /**
     * Splits the text with Utils.wrapText to the page width minus the 4-pixel margin that
     * drawLines also uses, then appends each piece with the colour tag in front. Negative colours
     * are stored as 0. For example, the heading coloured 0xFF0000 becomes entries starting with
     * "<color>16711680</color>".
     */
    public void addWrappedLine(Vector buffer, String line, int color) {
        if (color < 0) {
            color = 0;
        }
        Vector w = Utils.wrapText(line, getWidth() - 4);
        for (int i = 0; i < w.size(); i++) {
            buffer.addElement("<color>" + color + "</color>"
                    + w.elementAt(i));
        }
        w.removeAllElements();
        w = null;
    }

    /**
     * Only the confirm button closes the dialog; clearing the field sends key and pointer input
     * back to the menu and the page.
     */
    public void onDialogResult(String label) {
        if (label.equals("确定")) {
            dialog.hide();
            dialog = null;
            repaint();
        }
    }

    /**
     * The rectangle arguments are ignored; when full-screen repaint is off, the next paint redraws
     * only the bar.
     */
    public void markDirty(int x, int y, int w, int h) {
        if (!Globals.repaintFullScreen) {
            menuDirty = true;
        }
        repaint();

    }

    public void onMenuItem(String label) {
        if (label.equals("返回")) {
            goBack();
        } else if (label.equals("关于")) {
            showAbout();
        }
    }

    /**
     * Switches to the parent first, then releases the line buffer, the command bar and the dialog
     * reference; lines and menu are null afterwards, so this canvas must not be shown or scrolled
     * again.
     */
    private void goBack() {
        display.setCurrent(parent);
        if (lines != null) {
            lines.removeAllElements();
        }
        lines = null;
        menu.dispose();
        menu = null;
        dialog = null;
    }

    /**
     * Builds a new DialogBox with this canvas as listener on each call, replacing any earlier one;
     * the repaint lets renderAll draw it over the page.
     */
    private void showAbout() {
        dialog = null;
        String txt = "产品名：云读坊\r\n版本号：2.0.1\r\n提供商：云读坊工作室";
        dialog = new DialogBox(this, this, display);
        dialog.setMessage("关 于", txt);
        dialog.addButton("确定");
        dialog.show();
        repaint();
    }

    /**
     * Order matters: a visible dialog takes every key, then the command bar may consume it, and
     * scrolling runs only while the bar is not active.
     */
    public void keyPressed(int keyCode) {
        if (dialog != null && dialog.visible) {
            dialog.handleKey(keyCode);
            return;
        }

        if (menu.handleKey(keyCode)) {
            return;
        }

        if (!menu.active) {
            // getGameAction can throw for keys that have no mapping; act then stays 0 and the raw
            // keyCode is used for the soft-key checks.
            int act = 0;
            try {
                act = getGameAction(keyCode);
            } catch (Exception e) {
            }

            // Arrow game actions or keypad 2/8/4/6 scroll by one line or one page; fire and 5 do
            // nothing. The soft-key checks compare act, or keyCode when act is 0, with the values
            // SplashCanvas stored during calibration, which used the same rule.
            if (act == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                scrollUp();
            else if (act == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                scrollDown();
            else if (act == Settings.KEY_LEFT || keyCode == Canvas.KEY_NUM4)
                pageUp();
            else if (act == Settings.KEY_RIGHT || keyCode == Canvas.KEY_NUM6)
                pageDown();
            else if (act == Settings.KEY_FIRE || keyCode == Canvas.KEY_NUM5)
                ;
            else if ((act > 0 ? act : keyCode) == Settings.KEY_SOFT_LEFT)
                showAbout();
            else if ((act > 0 ? act : keyCode) == Settings.KEY_SOFT_RIGHT)
                goBack();
        }
    }

    public void scrollDown() {
        // Visible rows are the height between the title image and the bar, divided by the line
        // height. For example, (320 - 30 - 30) / 20 gives 13 rows, so with 20 lines the offset
        // stops at 7.
        int maxLines = (getHeight() - Globals.titleBarImage.getHeight() - menu
                .getBarHeight())
                / Globals.lineHeight;
        if (scrollOffset + maxLines < lines.size()) {
            scrollOffset++;
        }
        repaint();
    }

    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
        repaint();
    }

    public void pointerPressed(int x, int y) {
        if (dialog != null && dialog.visible) {
            dialog.handlePointer(x, y);
        } else {
            menu.handlePointer(x, y);
        }
    }

    /**
     * Steps back one row at a time for up to a page, stopping at 0.
     */
    public void pageUp() {
        int maxLines = (getHeight() - Globals.titleBarImage.getHeight() - menu
                .getBarHeight())
                / Globals.lineHeight;
        for (int i = 0; i < maxLines; i++) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        }
        repaint();
    }

    public void pageDown() {
        int maxLines = (getHeight() - Globals.titleBarImage.getHeight() - menu
                .getBarHeight())
                / Globals.lineHeight;
        // Each step rechecks the limit, so a page down from 0 with 13 visible rows and 20 lines
        // ends at 7, not 13.
        for (int i = 0; i < maxLines; i++) {
            if (scrollOffset + maxLines < lines.size()) {
                scrollOffset++;
            }
        }
        repaint();
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        repaint();
    }

    protected void paint(Graphics g) {
        renderAll(g);
    }

    public synchronized void renderAll(Graphics g) {
        // Set by markDirty when Globals.repaintFullScreen is false; that repaint redraws only the menu bar
        // and skips the page.
        if (menuDirty) {
            menu.paint(g);
            menuDirty = false;
            return;
        }
        // Colour and font are saved here and restored at the end, so the caller's Graphics state
        // is unchanged.
        int color = g.getColor();
        Font font = g.getFont();
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        Utils.drawImage(g, Globals.titleBarImage, 0, 0, getWidth(), -1,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(Globals.font);
        drawTitle(g, "帮  助");
        drawLines(g);
        menu.paint(g);
        // The dialog is painted last so that it sits above both the page and the bar.
        if (dialog != null && dialog.visible) {
            dialog.paint(g);
        }
        g.setColor(color);
        g.setFont(font);
    }



    public void drawTitle(Graphics g, String title) {
        // Centres the title horizontally and vertically inside the title image; the clip keeps it
        // within the bar and is reset to the full screen afterwards.
        int x = (getWidth() - Globals.font.stringWidth(title)) / 2;
        int y = (Globals.titleBarImage.getHeight() - Globals.font.getHeight()) / 2;
        g.setClip(0, 0, getWidth(), Globals.titleBarImage.getHeight());
        g.setColor(0x000000);
        g.drawString(title, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawLines(Graphics g) {
        int width = getWidth() - 4;
        int height = getHeight() - Globals.titleBarImage.getHeight()
                - Globals.bottomBarImage.getHeight();
        // Every line from scrollOffset to the end is drawn; the clip, inset 2 pixels from each
        // side, hides the rows that fall below the visible area.
        g.setClip(2, Globals.titleBarImage.getHeight(), width, height);
        int x = 3;
        int y = Globals.titleBarImage.getHeight() + 2;
        for (int i = scrollOffset; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Extracts the decimal colour between the tags and the text after the closing tag, the
            // format that addWrappedLine writes.
            int start = line.indexOf("<color>");
            int end = line.indexOf("</color>");
            String clrs = line.substring(start + "<color>".length(), end);
            String out = line.substring(end + "</color>".length());
            int c = Integer.parseInt(clrs);
            g.setColor(c);
            g.drawString(out, x, y, Graphics.TOP | Graphics.LEFT);
            y += Globals.lineHeight;
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
