/*
 * A Form showing one book's details. Its constructor starts a thread that downloads the cover and
 * appends it when it arrives. The commands open the chapter list, save the book to favorites with
 * progress cleared, or return to parent. The two static helpers are also used by ChapterPage:
 * openChapters builds a list screen for a book's chapters, and showSaved reports a favorites save
 * and then moves to a given screen.
 */
package belsanix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

//书的页面：书名、作者、标签、点击数和封面
public class BookPage extends Form implements CommandListener, Runnable {
    private Displayable parent;
    private Display display;
    private BookItem book;
    private Command chaptersCommand = new Command("章节列表", Command.SCREEN, 1);
    private Command favoriteCommand = new Command("加入收藏", Command.SCREEN, 2);
    private Command backCommand = new Command("返回", Command.BACK, 1);

    public BookPage(Displayable parent, Display display, BookItem book) {
        super(book.name);
        this.parent = parent;
        this.display = display;
        this.book = book;
        append("书名：" + book.name + "\n");
        append("作者：" + book.writer + "\n");
        append(book.label + "\n");
        append("点击：" + book.clicks + "\n");
        addCommand(chaptersCommand);
        addCommand(favoriteCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // The thread starts after the text lines and commands are in place, so the cover lands
        // below the text whenever the download finishes.
        new Thread(this).start();
    }

    //下载封面
    public void run() {
        byte[] data = new HttpClient().request(book.picPath, "GET", null, null, null, false);
        // request gives null on any network failure or non-200 status, so no cover is added; bytes
        // that are not a decodable image are dropped by the catch.
        if (data != null) {
            try {
                append(new ImageItem(null, Image.createImage(data, 0, data.length),
                        ImageItem.LAYOUT_CENTER, "封面"));
            } catch (Exception e) {
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == chaptersCommand) {
            openChapters(this, display, book);
        } else if (command == favoriteCommand) {
            // Cleared progress means this favorite points at the book page, not at a chapter
            // position.
            book.setProgress(0, 0, "", 0);
            showSaved(display, book.saveFavorite(), this);
        } else if (command == backCommand) {
            display.setCurrent(parent);
        }
    }

    //该书的章节列表，上级为parent
    public static void openChapters(Displayable parent, Display display, BookItem book) {
        BookListCanvas list = new BookListCanvas(parent, display);
        list.setBook(book);
        list.setTitle(book.name);
        // The book id goes in categoryid and the list starts at page 1; for example, id 12 gives
        // serverUrl + /list.asp?categoryid=12&page=1.
        list.setUrl(Globals.serverUrl + "/list.asp?categoryid=" + book.id + "&page=1");
        list.startLoading();
    }

    public static void showSaved(Display display, boolean saved, Displayable next) {
        Alert alert = new Alert("信息提示", saved ? "收藏成功！" : "收藏失败！", null,
                AlertType.INFO);
        // The alert shows first, and once it is dismissed the display moves to next.
        display.setCurrent(alert, next);
    }
}
