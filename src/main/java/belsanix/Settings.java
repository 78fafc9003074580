/*
 * Starts the MIDlet and runs its main menu. On the first startApp it copies the JAD properties
 * Server-Url and Proxy-Host into Globals. It reads the calibrated soft keys from records 1 and 2
 * and the update URL and connection mode from records 3 and 4 of the "settings" record store. It
 * then shows a SplashCanvas in front of a five-entry implicit menu, or the menu alone if building
 * the splash throws. commandAction starts the screen for the chosen menu position. The static
 * instance set in startApp lets quit work from anywhere, so quit needs startApp to have run first.
 */
package belsanix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//程序入口：读取设置和按键记录，显示启动画面和主菜单
public class Settings extends MIDlet implements CommandListener {
    /**
     * These are mutable statics: the game-action and key defaults can be replaced, and startApp
     * overwrites both soft-key fields with the stored values or with -1.
     */
    public static int KEY_UP = Canvas.UP;
    public static int KEY_DOWN = Canvas.DOWN;
    public static int KEY_LEFT = Canvas.LEFT;
    public static int KEY_RIGHT = Canvas.RIGHT;
    public static int KEY_FIRE = Canvas.FIRE;
    public static int KEY_POUND = Canvas.KEY_POUND;
    public static int KEY_STAR = Canvas.KEY_STAR;
    public static int KEY_SOFT_LEFT = -1; // 校准的左键
    public static int KEY_SOFT_RIGHT = -1; // 校准的右键，未校准时为-1

    // Records 1 and 2 hold the calibrated keys (SplashCanvas.saveKey).
    public static final int updateUrlRecord = 3;
    public static final int connectionModeRecord = 4;
    private static final String storeName = "settings";
    private static Settings instance;

    private Display display;
    private List menu;

    public static Settings getInstance() {
        return instance;
    }

    protected void startApp() {
        // A MIDlet may get startApp again after pauseApp; a non-null display means setup is done,
        // so the existing screens are kept.
        if (display != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        Globals.serverUrl = getAppProperty("Server-Url");
        Globals.proxyHost = getAppProperty("Proxy-Host");
        // readInt gives -1 for a missing or empty record, the same value the fields use for an
        // uncalibrated key.
        KEY_SOFT_LEFT = readInt(1);
        KEY_SOFT_RIGHT = readInt(2);
        String url = read(updateUrlRecord);
        if (url != null) {
            Globals.updateUrl = url;
        }
        // The proxy route is chosen only when record 4 holds exactly "1"; a missing or empty
        // record means the direct route.
        HttpClient.useProxy = "1".equals(read(connectionModeRecord));

        menu = new List("云读坊", List.IMPLICIT, new String[] { "在线书库", "我的收藏",
                "建议留言", "帮助", "退出" }, null);
        menu.setCommandListener(this);
        try {
            // The splash shows for 2000 ms, and the last argument is true when no right soft key
            // was stored, which on a fresh store is always the case.
            new SplashCanvas(display, menu, 2000, KEY_SOFT_RIGHT == -1);
        } catch (Exception e) {
            display.setCurrent(menu);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        // The command itself is ignored and only the selected position counts: positions 0 to 3
        // open screens, and 4 or any other value quits.
        int index = menu.getSelectedIndex();
        if (index == 0) {
            BookListCanvas list = new BookListCanvas(menu, display);
            list.setTitle("在线书库");
            list.setUrl(Globals.serverUrl + "/list.asp?categoryid=-1&page=1");
            list.startLoading();
        } else if (index == 1) {
            new BookListCanvas(menu, display).showFavorites();
        } else if (index == 2) {
            display.setCurrent(new FeedbackBox(menu, display));
        } else if (index == 3) {
            display.setCurrent(new HelpCanvas(menu, display));
        } else {
            quit();
        }
    }

    //写入设置记录，不存在的记录先补齐
    public static void save(int record, byte[] data) {
        // Record IDs start at 1, and setRecord needs the ID to exist, so empty records are added
        // up to it. On a fresh store, save(4, d) adds records 1 to 4 and then overwrites record 4.
        // Any exception is swallowed.
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            while (rs.getNextRecordID() <= record) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(record, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String read(int record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // The finally block closes the store even when getRecord throws for an absent ID; that
            // exception then makes read return null.
            try {
                byte[] data = rs.getRecord(record);
                // MIDP's getRecord returns null for a record with no data, so the empty records
                // added by save read as null. The bytes are decoded with the platform's default
                // encoding.
                return data == null ? null : new String(data);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static int readInt(int record) {
        String value = read(record);
        return value == null ? -1 : Integer.parseInt(value);
    }
}
