/*
 * A full-screen canvas that downloads one page of a chapter, wraps its text into rows and scrolls
 * through them. A command bar sits at the bottom, and an optional audio player can be drawn over
 * the text. load resets the page and starts a thread whose run fills the title, audio URL, page
 * count and rows, and paint reads the same fields on the UI thread. A timer raises tick every 300
 * ms and repaints while audio plays or the player controls show. dispose stops the player and the
 * timer when the page is left.
 */
package belsanix;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import control.PlayerController;

//章节阅读页面，可收听本页的语音
public class ChapterPage extends Canvas implements PlayerController,
        CommandBar.CommandBarListener, Runnable {
    public Displayable parentScreen;
    private Display display;
    private BookItem book;
    private CommandBar menu;
    private OnlinePlayer player;
    private Timer timer;
    private int tick;
    private boolean playing = false;
    private boolean loading = false;
    private int chapterId;
    private int page;
    private int totalPages = 1;
    private int offset; // 显示的第一行
    private String chapterTitle = "";
    private String audioUrl = "";
    /**
     * rows is only ever replaced, never changed in place, so a paint that runs during a download
     * sees the old, empty or finished list.
     */
    private Vector rows = new Vector();

    public ChapterPage(Displayable parent, Display display, BookItem book) {
        setFullScreenMode(true);
        parentScreen = parent;
        this.display = display;
        this.book = book;
        menu = new CommandBar(this, this);
        menu.setLeftLabel("选项");
        menu.setRightLabel("返回");
        menu.addItem("上一页");
        menu.addItem("下一页");
        menu.addItem("章节列表");
        menu.addItem("收听");
        menu.addItem("书签");
        menu.addItem("返回");
        menu.setBackground(Globals.bottomBarImage);
        timer = new Timer();
        // The timer runs on its own thread, so player is copied to a local before the check, and
        // tick keeps counting even when nothing repaints.
        timer.schedule(new TimerTask() {
            public void run() {
                tick++;
                OnlinePlayer p = player;
                if (playing || (p != null && !p.hidden)) {
                    repaint();
                }
            }
        }, 300, 300);
    }

    //下载章节的一页，显示时从第offset行开始
    public void load(int chapterId, int page, int offset) {
        // Stops any player from the previous page, since its audio URL belongs to that page.
        onCommand("关闭");
        this.chapterId = chapterId;
        this.page = page;
        this.offset = offset;
        // While loading is true and rows is empty, paint shows the downloading message.
        loading = true;
        rows = new Vector();
        new Thread(this).start();
        repaint();
    }

    public void run() {
        byte[] data = new HttpClient().request(Globals.serverUrl + "/chapter.asp?chapterid="
                + chapterId + "&page=" + page, "GET", null, null, null, false);
        String xml = "";
        try {
            // When the request fails, data is null and new String throws, so xml stays empty and
            // the lookups below run on an empty string.
            xml = new String(data, "UTF-8");
        } catch (Exception e) {
        }
        chapterTitle = Utils.getTagValue(xml, "chaptertitle");
        audioUrl = Utils.getTagValue(xml, "audiourl");
        String total = Utils.getTagValue(xml, "totalpage");
        // An empty page count falls back to 1, which keeps next page disabled.
        totalPages = total.length() > 0 ? Integer.parseInt(total) : 1;
        // Rows are wrapped to the canvas width less 4 pixels on each side, matching the x of 4
        // used in paint.
        rows = Utils.wrapText(Utils.getTagValue(xml, "content"), getWidth() - 8);
        loading = false;
        // scroll(0) clamps the requested offset to the new rows. For example, offset 50 with 30
        // rows and 10 visible becomes 20.
        scroll(0);
        repaint();
    }

    public void show() {
        display.setCurrent(this);
    }

    public void dispose() {
        onCommand("关闭");
        timer.cancel();
        menu.dispose();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        repaint();
    }

    public void onCommand(String command) {
        // Only 关闭 is handled. player is cleared before stop so that the timer, paint and keys stop
        // using it at once.
        if (command.equals("关闭")) {
            OnlinePlayer p = player;
            player = null;
            if (p != null) {
                p.stop();
            }
            playing = false;
            repaint();
        }
    }

    public void markDirty(int x, int y, int w, int h) {
        repaint();
    }

    public void onMenuItem(String label) {
        // Paging stays within 1 and totalPages, and the view restarts at the first row.
        if (label.equals("上一页") && page > 1) {
            load(chapterId, page - 1, 0);
        } else if (label.equals("下一页") && page < totalPages) {
            load(chapterId, page + 1, 0);
        } else if (label.equals("章节列表")) {
            BookPage.openChapters(this, display, book);
        } else if (label.equals("收听")) {
            listen();
        } else if (label.equals("书签")) {
            // Saves the chapter, page and first visible row in the same form load takes them.
            book.setProgress(chapterId, page, chapterTitle, offset);
            BookPage.showSaved(display, book.saveFavorite(), this);
        } else if (label.equals("返回")) {
            display.setCurrent(parentScreen);
            // Switches away first, then stops the player, the timer and the bar.
            dispose();
        }
    }

    //显示播放控件：第一次收听时创建并开始播放，隐藏的控件重新显示
    private void listen() {
        if (player == null) {
            player = new OnlinePlayer(this, this, display);
            // The controls sit directly above the command bar across the full width.
            player.setArea(0, getHeight() - menu.getBarHeight() - player.getAreaHeight(),
                    getWidth(), -1);
            player.setUrl(audioUrl);
            player.start();
        } else if (player.hidden) {
            // A hidden player is shown again through reload instead of a second player being
            // created.
            player.reload();
        }
    }

    protected void keyPressed(int keyCode) {
        OnlinePlayer p = player;
        // A key goes first to visible player controls, then to the command bar, and only then
        // scrolls the text.
        if (p != null && !p.hidden && p.handleKeyAction(keyCode)) {
            repaint();
            return;
        }
        if (menu.handleKey(keyCode)) {
            repaint();
            return;
        }
        int act = 0;
        try {
            act = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (act == Settings.KEY_UP) {
            scroll(-1);
        } else if (act == Settings.KEY_DOWN) {
            scroll(1);
        } else if (act == Settings.KEY_LEFT) {
            // Left and right move by a screenful of rows.
            scroll(-visibleRows());
        } else if (act == Settings.KEY_RIGHT) {
            scroll(visibleRows());
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        OnlinePlayer p = player;
        if (p == null || p.hidden || !p.handlePointer(x, y)) {
            menu.handlePointer(x, y);
        }
        repaint();
    }

    //显示的播放控件盖住的行不算
    private int visibleRows() {
        OnlinePlayer p = player;
        int playerHeight = p != null && !p.hidden ? p.getAreaHeight() : 0;
        // Example: height 320, title 30, bar 30, no player and lineHeight 20 give (320 - 60) / 20
        // = 13 rows.
        return (getHeight() - Globals.titleBarImage.getHeight() - menu.getBarHeight() - playerHeight)
                / Globals.lineHeight;
    }

    private void scroll(int rowsToMove) {
        // Math.max is applied last, so when there are fewer rows than fit the offset is 0.
        offset = Math.max(0, Math.min(offset + rowsToMove, rows.size() - visibleRows()));
    }

    //听词效果：按播放进度标出的行，没有时为-1
    int markedRow() {
        OnlinePlayer p = player;
        if (p == null || !playing || !p.wordSync || p.duration <= 0) {
            return -1;
        }
        // The mark moves in proportion to playback: 40 rows at position 30 of duration 120 mark
        // row 10. min keeps position == duration on the last row.
        return (int) Math.min(rows.size() - 1, rows.size() * p.playPosition / p.duration);
    }

    protected void paint(Graphics g) {
        int titleHeight = Globals.titleBarImage.getHeight();
        int bottom = getHeight() - menu.getBarHeight();
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        Utils.drawImage(g, Globals.titleBarImage, 0, 0, getWidth(), -1,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(Globals.font);
        g.setColor(0);
        g.drawString(chapterTitle + " (" + page + "/" + totalPages + ")", getWidth() / 2,
                (titleHeight - Globals.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        if (rows.size() == 0) {
            g.setColor(Utils.contrastColor(Globals.backgroundColor));
            g.drawString(loading ? "正在下载中..." : "[没有内容]", getWidth() / 2,
                    getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        int mark = markedRow();
        int y = titleHeight + 2;
        // Drawing starts at offset and stops once a row would begin at or below the top of the
        // bar.
        for (int i = offset; i < rows.size() && y < bottom; i++) {
            if (i == mark) {
                g.setColor(0xBAD3FC);
                g.fillRect(0, y, getWidth(), Globals.lineHeight);
            }
            g.setColor(i == mark ? 0xFF0000 : 0);
            g.drawString((String) rows.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
            y += Globals.lineHeight;
        }
        menu.paint(g);
        OnlinePlayer p = player;
        if (p != null && !p.hidden) {
            // The player controls are painted last so they cover the text rows.
            p.paintControls(g, tick);
        }
    }
}
