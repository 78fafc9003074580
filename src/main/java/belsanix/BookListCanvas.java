/*
 * Shows a paged, scrollable list on a full-screen canvas. The rows are books or chapters parsed
 * from XML fetched over HTTP on a background thread, or favorites read from a record store. run
 * fetches the page at url and passes the text to parsePage, which builds positioned rows, page
 * counts and the soft-key labels; reloadRecords instead fills the rows from stored records,
 * pageSize at a time. Before a network next page, saveState pushes the visible page onto history
 * so refresh can pop and re-parse it. A timer task advances animTick every 200 ms and repaints the
 * selected row; dispose stops it and drops the shared state.
 */
package belsanix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class BookListCanvas extends Canvas implements CommandListener, Runnable, CommandBar.CommandBarListener, DialogBox.DialogListener {
    private Displayable parentScreen;
    private Display display;
    private Timer timer;
    private Thread loadThread;

    private BookItem book;
    /**
     * Id of the book whose row parsePage draws in highlightColor instead of the server's label
     * colour.
     */
    private String currentBookId = "";
    private String title = "";
    private String url = "";
    private Category category;
    /**
     * Last parsed response, kept so saveState can store it and restoreState can rebuild the list
     * without a new request.
     */
    private String pageXml = "";
    private Vector items;
    /**
     * Serialized page states (title, url, pageXml, selectedIndex, scrollY in that order), pushed
     * before each network next page and popped by restoreState.
     */
    private Stack history = new Stack();
    /**
     * True while a fetch runs: drawScreen then shows the cancel label and the right soft key
     * cancels instead of paging; it starts true so a new canvas reads as downloading.
     */
    private boolean loading = true;

    private int currentPage;
    private int totalPages;
    /**
     * Favorites records per page in reloadRecords; network lists take their paging from the
     * response instead.
     */
    private int pageSize = 10;

    private int selectedIndex;
    /**
     * Pixel offset subtracted from each row's absolute y, which already includes the title bar
     * height.
     */
    private int scrollY;
    private int margin = 6;
    private int highlightColor = 0xFF0000;
    private int lineGap = 5;
    /**
     * Advanced by RepaintTask; drives the loading dots and is passed to each row's draw, and is
     * reset whenever the selection moves.
     */
    private int animTick;

    private CommandBar menuBar;
    private DialogBox dialog;
    /**
     * When set, the next paint redraws only the menu bar instead of the whole screen.
     */
    private boolean menuDirty = false;

    public BookListCanvas(Displayable parent, Display display) {
        setFullScreenMode(true);
        parentScreen = parent;
        this.display = display;

        // Starts with room for 20 rows and grows by 20.
        items = new Vector(20, 20);
        menuBar = new CommandBar(this, this);
        menuBar.setLeftLabel("选项");
        menuBar.setRightLabel("下页");
        menuBar.addItem("返回");
        menuBar.setBackground(Globals.bottomBarImage);

        timer = new Timer();
        // First run after 200 ms, then every 200 ms; the task does nothing while another screen is
        // current.
        timer.schedule(new RepaintTask(this), 200, 200);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBook(BookItem book) {
        this.book = book;
    }

    public void startLoading() {
        display.setCurrent(this);
        // Kept in loadThread so run can tell whether it is still the current load when its
        // response arrives.
        loadThread = new Thread(this);
        loadThread.start();
    }

    public void showFavorites() {
        title = "收藏夹";
        // Not loading, so the right soft key pages instead of cancelling; page 1 is then clamped
        // by reloadRecords to the number of stored pages.
        loading = false;
        currentPage = 1;
        reloadRecords();
        display.setCurrent(this);
    }

    public void setUrl(String url) {
        this.url = url;
        // parsePage reads category.categoryId and nextPage asks category for the next URL, so
        // setUrl must come before either.
        category = new Category(url);
    }

    public void setCurrentBookId(String id) {
        currentBookId = id;
    }

    /**
     * Appends to items without clearing, so callers empty the list first. Rows start at the title
     * bar height and step down by itemHeight; with a 30 px bar and 25 px rows they sit at y 30,
     * 55, 80. Width is canvas width minus 10 minus margin, e.g. 240 - 10 - 6 = 224.
     */
    public void parsePage(String xml) {
        pageXml = xml;
        int itemX = 5;
        int itemY = Globals.titleBarImage.getHeight();
        int itemWidth = getWidth() - 10 - margin;
        int itemHeight = Globals.itemHeight;

        int start = xml.indexOf("<item>");
        while (start >= 0) {
            int end = xml.indexOf("</item>", start);
            String itemXml = xml.substring(start + "<item>".length(), end);
            // The row's position in items, which is what selectedIndex and pointer hits index.
            int itemIndex = items.size();

            // "-1" marks a list of books, anything else a list of chapters
            if (category.categoryId.equals("-1")) {
                String id = Utils.getTagValue(itemXml, "bookid");
                String name = Utils.getTagValue(itemXml, "bookname");
                int clicks = 0;

                // A missing tag leaves 0; a non-numeric value throws NumberFormatException out of
                // parsePage, which run's catch absorbs, keeping the rows added so far.
                String clicked = Utils.getTagValue(itemXml, "totalclicked");
                if (clicked.length() > 0) {
                    clicks = Integer.parseInt(clicked);
                }

                String label = Utils.getTagValue(itemXml, "booklabel") + " (" + clicks + "点击)";
                int labelColor = 0;

                String colorValue = Utils.getTagValue(itemXml, "labelcolor");
                if (colorValue.length() > 0) {
                    labelColor = Integer.parseInt(colorValue);
                }

                // The book currently being read overrides any colour sent by the server.
                if (id.equals(currentBookId)) {
                    labelColor = highlightColor;
                }

                String writer = Utils.getTagValue(itemXml, "author");
                String filePath = Utils.getTagValue(itemXml, "path");
                String picPath = filePath + "/" + id + "/pic.jpg";

                BookItem bookItem = new BookItem(itemX, itemY, itemWidth, itemHeight);
                bookItem.setBookInfo(id, itemIndex, labelColor, label, name, writer, picPath, clicks);
                items.addElement(bookItem);
            } else {
                String id = Utils.getTagValue(itemXml, "chapterid");
                String name = Utils.getTagValue(itemXml, "chaptertitle");

                ChapterItem chapterItem = new ChapterItem(itemX, itemY, itemWidth, itemHeight);
                chapterItem.setItem(id, itemIndex, 0x245EDC, name);
                items.addElement(chapterItem);
            }

            // The next search starts at this row's closing tag, so each <item> block is read once
            // and in document order.
            itemY += Globals.itemHeight;
            start = xml.indexOf("<item>", end);
        }

        // When the page tags are absent, the previous page values are kept.
        String page = Utils.getTagValue(xml, "currentpage");
        if (page.length() > 0) {
            currentPage = Integer.parseInt(page);
        }

        String total = Utils.getTagValue(xml, "totalpage");
        if (total.length() > 0) {
            totalPages = Integer.parseInt(total);
        }

        // Right soft key: empty for a single page, "上页" on the last of several pages, otherwise
        // "下页"; e.g. page 3 of 3 gives "上页", page 2 of 3 gives "下页".
        if (currentPage == totalPages || totalPages == 1) {
            if (totalPages == 1) {
                menuBar.setRightLabel("");
            } else {
                menuBar.setRightLabel("上页");
            }
        } else {
            menuBar.setRightLabel("下页");
        }

        // The "上页" menu entry exists only after page 1; the contains check stops a duplicate when
        // a page is parsed again.
        if (currentPage > 1) {
            if (!menuBar.contains("上页")) {
                menuBar.insertItem(0, "上页");
            }
        } else {
            menuBar.removeItem("上页");
        }

        String version = Utils.getTagValue(xml, "version");
        // String.compareTo compares character by character, so the prompt appears when the
        // server's version text sorts after Globals.version.
        if (version.length() > 0 && Globals.version.compareTo(version) < 0) {
            String updateURL = Utils.getTagValue(xml, "updateurl");
            if (updateURL.length() > 0) {
                Globals.updateUrl = updateURL;
                // Persisted so it survives a restart; onDialogResult later fills its placeholders.
                Settings.save(Settings.updateUrlRecord, updateURL.getBytes());
            }

            if (dialog == null) {
                // An existing dialog is reused.
                dialog = new DialogBox(this, this, display);
            }

            String message = "   " + "尊敬的用户，";
            if (Globals.userId.length() > 0) {
                message = new StringBuffer().append("   ").append("尊敬的").append(Globals.userId).append("，").toString();
            }

            String content = message
                    + "本系统已推出最新版本(V" + version + ")，为了您的使用不受影响，请立即更新（如“更新一”失败，请采用“更新二”）。\n" + "谨记：版本更新时，请选择保留现有数据。";
            dialog.setMessage("新版本", content);
            dialog.addButton("更新一");
            dialog.addButton("更新二");
            dialog.selectButton("更新一");
            dialog.show();
        }

    }

    /**
     * Scans ids from 1 below getNextRecordID because deleted records leave gaps; reading a missing
     * id throws, the inner catch skips it and the scan goes on. Each record holds a BookItem
     * followed by two ints and a UTF string, read here only to walk the layout. Only the first
     * matching record is removed, then a confirmation dialog is shown. Opening with create false
     * makes a missing store throw, so nothing is deleted.
     */
    public void deleteBook(String id) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(Globals.favoritesStoreName, false);

            int total = recordStore.getNextRecordID();
            for (int i = 1; i < total; ++i) {
                try {
                    byte[] data = recordStore.getRecord(i);
                    if (data != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        BookItem item = new BookItem();
                        item.read(dis);

                        dis.readInt();
                        dis.readInt();
                        dis.readUTF();

                        dis.close();
                        dis = null;
                        if (item.id.equals(id)) {
                            bais = null;
                            recordStore.deleteRecord(i);

                            dialog = new DialogBox(this, this, display);
                            dialog.setMessage("信息提示", "删除成功！");
                            dialog.addButton("确定");
                            dialog.show();
                            break;
                        }

                        data = null;
                    }

                    data = null;
                } catch (Exception error) {
                }
            }

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception error) {
        }

        // If this page showed one row and is not the first, step back a page, since that page is
        // empty once the row is gone.
        if (items.size() == 1 && currentPage > 1) {
            --currentPage;
        }

        reloadRecords();
    }

    /**
     * Rebuilds the visible rows from the favorites store. The page count is a ceiling division: 23
     * records with pageSize 10 give 2, plus 1 for the remainder, so 3. An empty store yields 0
     * pages and clamps currentPage to 0.
     */
    public void reloadRecords() {
        clearItems();

        int itemX = 5;
        int itemY = Globals.titleBarImage.getHeight();
        int itemWidth = getWidth() - 10 - margin;
        int itemHeight = Globals.itemHeight;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(Globals.favoritesStoreName, false);

            totalPages = recordStore.getNumRecords() / pageSize;
            if (recordStore.getNumRecords() % pageSize > 0) {
                ++totalPages;
            }

            if (currentPage > totalPages) {
                currentPage = totalPages;
            }

            int pageItemIndex = 0;
            int total = recordStore.getNextRecordID();
            for (int i = 1; i < total; ++i) {
                try {
                    byte[] data = recordStore.getRecord(i);
                    // pageItemIndex counts only ids that exist, because getRecord throws for gaps
                    // before the increment. Records below (currentPage - 1) * pageSize are
                    // skipped; on page 2 the first 10 are passed over, and rows 11 to 20 get the
                    // labels "11、" to "20、" since the counter has already been incremented.
                    if (pageItemIndex++ >= (currentPage - 1) * pageSize) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        BookItem item = new BookItem();
                        item.read(dis);
                        int chapterId = dis.readInt();
                        int pageNumber = dis.readInt();
                        String chapterTitle = dis.readUTF();
                        // A fourth int follows the chapter title; deleteBook does not read it.
                        item.setProgress(chapterId, pageNumber, chapterTitle, dis.readInt());
                        // Index within this page, matching the row's position in items.
                        item.setIndex(items.size());
                        item.setText(new StringBuffer().append(String.valueOf(pageItemIndex)).append("、").append(item.name)
                                .append("(").append(chapterTitle).append(")").toString());
                        item.setBounds(itemX, itemY, itemWidth, itemHeight);

                        items.addElement(item);

                        itemY += Globals.itemHeight;
                        item = null;

                        dis.close();
                        dis = null;
                        bais = null;

                        data = null;
                    }

                    data = null;
                    // Stops once the last record of this page has been counted, e.g. at 20 on page
                    // 2.
                    if (pageItemIndex >= currentPage * pageSize) {
                        break;
                    }
                } catch (Exception error) {
                }
            }

            // "删除" is placed just before "返回" while any records exist, and removed when the store
            // is empty.
            if (recordStore.getNumRecords() > 0) {
                if (!menuBar.contains("删除")) {
                    int index = menuBar.indexOf("返回");
                    menuBar.insertItem(index, "删除");
                }
            } else {
                menuBar.removeItem("删除");
            }

            recordStore.closeRecordStore();
        } catch (Exception error) {
        }

        repaint();
    }

    /**
     * Field order must match restoreState. If writeUTF fails, for example for text over 65535
     * encoded bytes, the catch leaves history unchanged.
     */
    public void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(title);
            dos.writeUTF(url);
            dos.writeUTF(pageXml);
            dos.writeInt(selectedIndex);
            dos.writeInt(scrollY);
            byte[] data = baos.toByteArray();
            history.push(data);
            dos.close();
            dos = null;
            baos.close();
            baos = null;
            data = null;
        } catch (Exception error) {
        }
    }

    /**
     * Popping an empty stack throws and is caught, leaving the current fields so the current page
     * is parsed again. setUrl runs before parsePage so the restored category decides between book
     * and chapter rows.
     */
    public void restoreState() {
        try {
            InputStream bais = new ByteArrayInputStream((byte[]) history.pop());
            DataInputStream dis = new DataInputStream(bais);
            title = dis.readUTF();
            url = dis.readUTF();
            pageXml = dis.readUTF();
            selectedIndex = dis.readInt();
            scrollY = dis.readInt();
            dis.close();
            dis = null;
            bais.close();
            bais = null;
        } catch (Exception error) {
        }

        setUrl(url);
        parsePage(pageXml);
    }

    /**
     * Update buttons pick a build by canvas width: at least 240 gives "b", at least 176 gives "m",
     * otherwise "s", so a 176 px screen gets "m". "更新一" asks for "jad" and "更新二" for "jar". These
     * replace %s and %f in the stored update URL before the platform opens it and the app quits.
     * Any other button just closes the dialog.
     */
    public void onDialogResult(String action) {
        if (action.equals("更新一") || action.equals("更新二")) {
            String model = "b";
            if (getWidth() >= 240) {
                model = "b";
            } else if (getWidth() >= 176) {
                model = "m";
            } else {
                model = "s";
            }

            String format = "jad";
            if (action.equals("更新一")) {
                format = "jad";
            } else {
                format = "jar";
            }

            String url = Utils.replace(Globals.updateUrl, "%s", model);
            url = Utils.replace(url, "%f", format);

            try {
                Settings.getInstance().platformRequest(url);
                Settings.quit();
            } catch (Exception error) {
            }
        } else {
            dialog.hide();
            dialog = null;
            repaint();
        }

    }

    public void markDirty(int x, int y, int width, int height) {
        if (!Globals.repaintFullScreen) {
            // With partial repainting, only the menu bar is redrawn on the next paint.
            menuDirty = true;
        }

        repaint();
    }

    public void onMenuItem(String command) {
        if (command.equals("返回")) {
            goBack();
        } else if (command.equals("上页")) {
            previousPage();
        } else if (command.equals("下页")) {
            nextOrCancel();
        } else if (command.equals("删除")) {
            // The cast assumes the selected row is a BookItem, as in the favorites list where this
            // entry is added.
            deleteBook(((BookItem) items.elementAt(selectedIndex)).id);
        }

    }

    public void commandAction(Command command, Displayable displayable) {
    }

    protected void keyPressed(int keyCode) {
        // The visible dialog takes keys first, then the menu bar; list navigation runs only if
        // neither used the key.
        if (dialog != null && dialog.visible) {
            dialog.handleKey(keyCode);
        } else if (menuBar.handleKey(keyCode)) {
            repaint();
        } else {
            int action = 0;

            try {
                // getGameAction can throw for key codes it does not know; action then stays 0.
                action = getGameAction(keyCode);
            } catch (Exception error) {
            }

            if (action == Settings.KEY_UP) {
                selectPrevious();
            } else if (action == Settings.KEY_DOWN) {
                selectNext();
            } else if (action == Settings.KEY_LEFT) {
                pageUp();
            } else if (action == Settings.KEY_RIGHT) {
                pageDown();
            } else if (action == Settings.KEY_FIRE) {
                openSelected();
            } else if ((action > 0 ? action : keyCode) == Settings.KEY_SOFT_LEFT) {
                onLeftSoftKey();
            } else if ((action > 0 ? action : keyCode) == Settings.KEY_SOFT_RIGHT) {
                nextOrCancel();
            }

            repaint();
        }
    }

    protected void pointerPressed(int x, int y) {
        if (dialog != null && dialog.visible) {
            dialog.handlePointer(x, y);
        } else if (!menuBar.handlePointer(x, y)) {
            int startY = Globals.titleBarImage.getHeight();
            int listBottom = getHeight() - Globals.bottomBarImage.getHeight();
            if (y >= startY && y < listBottom) {
                // Row hit from the tap: with a 30 px title bar, 25 px rows, scrollY 50 and a tap
                // at y 80, (50 + 80 - 30) / 25 = 4, the fifth row. A tap on a row selects and
                // opens it at once.
                int pointerIndex = (scrollY + y - startY) / Globals.itemHeight;
                if (pointerIndex < items.size()) {
                    selectedIndex = pointerIndex;
                    resetTick();
                    repaint();
                    openSelected();
                }
            }
        }
    }

    /**
     * The visible band runs from scrollY + startY for listHeight pixels. A row above it is
     * scrolled to the top and one below to the bottom; e.g. startY 30, listHeight 200, row y 230,
     * height 25, scrollY 0: 255 > 230, so scrollY becomes 230 + 25 - 200 - 30 = 25.
     */
    public void ensureSelectionVisible() {
        int startY = Globals.titleBarImage.getHeight();
        int listHeight = getHeight() - Globals.bottomBarImage.getHeight() - startY;
        // Assumes selectedIndex is a valid index; the callers check the bounds before moving it.
        ChapterItem item = (ChapterItem) items.elementAt(selectedIndex);
        if (item.y < scrollY + startY) {
            scrollY = item.y - startY;
        } else if (item.y + item.height > startY + scrollY + listHeight) {
            scrollY = item.y + item.height - listHeight - startY;
        }
    }

    public void selectPrevious() {
        if (selectedIndex > 0) {
            --selectedIndex;
            ensureSelectionVisible();
            resetTick();
        }
    }

    public void selectNext() {
        if (selectedIndex < items.size() - 1) {
            ++selectedIndex;
            ensureSelectionVisible();
            resetTick();
        }
    }

    /**
     * Moves up by as many whole rows as fit on screen, e.g. 210 / 25 = 8, and stops early at the
     * first row.
     */
    public void pageUp() {
        int listHeight = getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight();
        int visibleCount = listHeight / Globals.itemHeight;

        for (int i = 0; i < visibleCount; ++i) {
            selectPrevious();
        }

    }

    /**
     * Same step count as pageUp, stopping at the last row.
     */
    public void pageDown() {
        int listHeight = getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight();
        int visibleCount = listHeight / Globals.itemHeight;

        for (int i = 0; i < visibleCount; ++i) {
            selectNext();
        }

    }

    public void openSelected() {
        if (selectedIndex >= items.size()) {
            return;
        }

        ChapterItem item = (ChapterItem) items.elementAt(selectedIndex);
        if (item instanceof BookItem) {
            // A positive saved page means this is a favorite with progress, so reading resumes at
            // its chapter, page and the fourth stored int; otherwise the book's own page opens.
            if (((BookItem) item).pageNumber > 0) {
                ChapterPage chapterPage = new ChapterPage(this, display, (BookItem) item);
                chapterPage.load(((BookItem) item).chapterId, ((BookItem) item).pageNumber, ((BookItem) item).offset);
                chapterPage.show();
            } else {
                display.setCurrent(new BookPage(this, display, (BookItem) item));
            }
        } else {
            // When this list was opened from a chapter page, the new chapter page takes that
            // page's parent, so back skips both the old page and this list.
            Displayable pageParent = parentScreen;
            if (parentScreen instanceof ChapterPage) {
                pageParent = ((ChapterPage) parentScreen).parentScreen;
            }

            ChapterPage chapterPage = new ChapterPage(pageParent, display, book);
            // Chapter ids must be numeric; parseInt throws otherwise.
            chapterPage.load(Integer.parseInt(item.id), 1, 0);
            chapterPage.show();
            chapterPage = null;

            if (parentScreen instanceof ChapterPage) {
                ((ChapterPage) parentScreen).dispose();
            }

            pageParent = null;
            // This canvas is disposed after the new page is shown and must not be used again.
            dispose();
        }

        item = null;
    }

    /**
     * Cancelling the timer stops RepaintTask; nulling loadThread makes a running fetch fail its
     * ownership check and return without touching the list. Afterwards items and menuBar are null,
     * so painting or handling keys would fail.
     */
    public void dispose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (loadThread != null && loadThread.isAlive()) {
            try {
                loadThread.interrupt();
            } catch (Exception error) {
            }
        }

        loadThread = null;
        category = null;
        pageXml = null;
        if (items != null) {
            items.removeAllElements();
        }

        items = null;
        if (history != null) {
            history.removeAllElements();
        }

        history = null;
        menuBar.dispose();
        menuBar = null;
        dialog = null;
    }

    /**
     * Re-shows the page saved before the last network next page by re-parsing its XML, with no
     * request.
     */
    public void refresh() {
        clearItems();
        restoreState();
        repaint();
    }

    public void previousPage() {
        // An empty url marks the favorites list, which pages through the store; network lists step
        // back through history instead.
        if (url.length() == 0) {
            --currentPage;
            reloadRecords();
        } else {
            refresh();
        }

    }

    public void nextPage() {
        // Does nothing on or past the last page.
        if (currentPage >= totalPages) {
            return;
        }

        if (url.length() == 0) {
            ++currentPage;
            reloadRecords();
        } else {
            // The current page is saved first so previousPage and cancel can return to it.
            saveState();
            clearItems();
            // Clearing before the fetch makes the next paint show the downloading message.
            repaint();
            setUrl(category.nextPageUrl());
            loadThread = null;
            // Replacing loadThread means any older fetch still running discards its result.
            loadThread = new Thread(this);
            loadThread.start();
        }

    }

    public void onLeftSoftKey() {
    }

    public void nextOrCancel() {
        // Cancelling drops the thread, so its result is discarded, and shows the last saved page;
        // with no saved page the current XML is parsed again.
        if (loading) {
            loading = false;
            loadThread = null;
            refresh();
        } else {
            nextPage();
        }

    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        repaint();
    }

    protected void sizeChanged(int width, int height) {
        // Only the first row's width is checked; if it already matches, every row is assumed
        // correct.
        if (items.size() > 0) {
            ChapterItem firstItem = (ChapterItem) items.elementAt(0);
            int itemWidth = width - 10 - margin;
            if (firstItem.width != itemWidth) {
                firstItem.setWidth(itemWidth);

                for (int i = 1; i < items.size(); ++i) {
                    ChapterItem item = (ChapterItem) items.elementAt(i);
                    item.setWidth(itemWidth);
                }
            }

        }
        repaint();
    }

    protected void paint(Graphics graphics) {
        drawScreen(graphics);
    }

    /**
     * Synchronized so a paint never overlaps another paint on this canvas. A dirty menu triggers a
     * menu-only redraw; otherwise the title, list or status message, bottom bar and any dialog are
     * drawn in that order.
     */
    public synchronized void drawScreen(Graphics graphics) {
        if (menuDirty) {
            menuBar.paint(graphics);
            menuDirty = false;
        } else {
            graphics.setColor(Globals.backgroundColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            Utils.drawImage(graphics, Globals.titleBarImage, 0, 0, getWidth(), -1, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Globals.font);
            int titleX = (getWidth() - graphics.getFont().stringWidth(title)) / 2;
            int titleY = (Globals.titleBarImage.getHeight() - graphics.getFont().getHeight()) / 2;
            graphics.setColor(0);
            graphics.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            if (items.size() == 0) {
                String message = "正在下载中";
                if (!loading) {
                    message = "[没有搜索到结果]";
                    titleX = (getWidth() - Globals.font.stringWidth(message)) / 2;
                } else {
                    titleX = (getWidth() - Globals.font.stringWidth(message)) / 2;

                    // Zero to four trailing dots from animTick % 5; tick 7 gives two.
                    for (int i = 0; i < animTick % 5; ++i) {
                        message = new StringBuffer().append(message).append(".").toString();
                    }
                }
                titleY = (getHeight() - Globals.font.getHeight()) / 2;

                graphics.setColor(Utils.contrastColor(Globals.backgroundColor));
                graphics.drawString(message, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            } else {
                // titleY is reused here as the list height between the two bars.
                titleY = getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight();

                graphics.setClip(0, Globals.titleBarImage.getHeight(), getWidth(), titleY);
                for (int i = 0; i < items.size(); ++i) {
                    ChapterItem item = (ChapterItem) items.elementAt(i);
                    if (item.y + item.height > scrollY) {
                        // Rows are laid out in rising y order, so the first row past the visible
                        // bottom ends the loop.
                        if (item.y >= scrollY + titleY + Globals.titleBarImage.getHeight()) {
                            break;
                        }

                        item.draw(graphics, scrollY, selectedIndex, animTick);
                        item = null;
                    }
                }
            }

            // titleY now holds the bottom bar height and, two lines on, the text y centred in that
            // bar.
            titleY = Globals.bottomBarImage.getHeight();
            graphics.setClip(0, getHeight() - titleY, getWidth(), titleY);
            Utils.drawImage(graphics, Globals.bottomBarImage, 0, getHeight() - titleY, getWidth(), -1, Graphics.TOP | Graphics.LEFT);
            int rightColX = 5;
            titleY = getHeight() - titleY + (titleY - graphics.getFont().getHeight()) / 2;
            graphics.setColor(0);
            // While loading, only the cancel label appears; otherwise the menu is drawn plus a
            // centred page counter such as "2/5" when there is more than one page.
            if (loading) {
                graphics.drawString("取消", getWidth() - rightColX, titleY, Graphics.TOP | Graphics.RIGHT);
            } else {
                menuBar.paint(graphics);
                if (totalPages > 1) {
                    String pageLabel = new StringBuffer().append(String.valueOf(currentPage)).append("/").append(String.valueOf(totalPages)).toString();
                    titleX = (getWidth() - Globals.font.stringWidth(pageLabel)) / 2;
                    graphics.drawString(pageLabel, titleX, titleY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The full clip is restored so the dialog can cover the whole screen.
            graphics.setClip(0, 0, getWidth(), getHeight());
            if (dialog != null && dialog.visible) {
                dialog.paint(graphics);
            }

        }
    }

    public void resetTick() {
        animTick = 0;
    }

    /**
     * Unlike clearItems, this also resets paging, the saved XML and the url.
     */
    public void clearState() {
        selectedIndex = 0;
        scrollY = 0;
        animTick = 0;
        currentPage = 0;
        totalPages = 0;
        pageXml = "";
        url = "";
        items.removeAllElements();
    }

    public void clearItems() {
        selectedIndex = 0;
        scrollY = 0;
        animTick = 0;
        items.removeAllElements();
    }

    public void goBack() {
        display.setCurrent(parentScreen);
        dispose();
    }

    public void run() {
        // Marked loading before the request so the screen shows the downloading message.
        loading = true;
        clearItems();
        HttpClient client = new HttpClient();
        byte[] data = client.request(url, "GET", null, null, null, false);
        if (data == null) {
            // retry once with the other connection mode and remember it if that works
            HttpClient.useProxy = !HttpClient.useProxy;
            data = client.request(url, "GET", null, null, null, false);
            if (data == null) {
                // With both attempts failed and no rows, the screen shows the no-results message.
                loading = false;
                repaint();
                return;
            }

            Settings.save(Settings.connectionModeRecord, (HttpClient.useProxy ? "1" : "0").getBytes());
        }

        // a cancelled or replaced load leaves the list alone
        if (loadThread != Thread.currentThread()) {
            return;
        }

        client = null;
        String responseText = null;
        try {
            // Decoding or parse errors are swallowed, keeping any rows added before the error.
            responseText = new String(data, "UTF-8");
            data = null;
            parsePage(responseText);
            responseText = null;
        } catch (Exception error) {
        }

        loading = false;
        repaint();
    }

    public void showAlert(String title, String message) {
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        // FOREVER keeps the alert until the user dismisses it; Display then shows the previous
        // screen again.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
        alert = null;
    }

    /**
     * Runs on the Timer thread. It repaints only the selected row's on-screen rectangle (y shifted
     * by scrollY), or the whole canvas when the selection is past the end, as with an empty list,
     * so the loading dots move.
     */
    public class RepaintTask extends TimerTask {
        public Displayable screen;

        public RepaintTask(Displayable screen) {
            this.screen = screen;
        }

        public void run() {
            if (display.getCurrent() == screen) {
                ++animTick;

                synchronized (items) {
                    if (selectedIndex <= items.size() - 1) {
                        ChapterItem item = (ChapterItem) items.elementAt(selectedIndex);
                        repaint(item.x, item.y - scrollY, item.width, item.height);
                        item = null;
                    } else {
                        repaint();
                    }
                }
            }

        }
    }
}
