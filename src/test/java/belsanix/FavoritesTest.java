/*
 * Tests the favourites list in one walk. It saves the ten books of page one and the first book of
 * page two, opens a chapter of the next book, and bookmarks two places in it, the second replacing
 * the first. It checks the listed entries, opens the bookmark at its saved place, and saves a book
 * again from within favourites, checking that its saved label is kept. Last, it deletes two
 * entries and checks the numbering and paging.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FavoritesTest {

    /**
     * The result is the page as "current/total", then each item's text; a '*' marks the item whose
     * index equals selectedIndex.
     */
    static String rows(BookListCanvas list) {
        String s = get(list, "currentPage") + "/" + get(list, "totalPages");
        for (Object item : (Vector) get(list, "items")) {
            s += " " + ((BookItem) item).text + (((BookItem) item).index == (Integer) get(list, "selectedIndex") ? "*" : "");
        }
        return s;
    }

    /**
     * The same list instance must be current again, so each save leaves the book list where it
     * was.
     */
    static void saveSelectedBook() throws Exception {
        Object list = current();
        key(FIRE);
        await("book page", () -> current() instanceof BookPage);
        command("加入收藏");
        dismiss("收藏成功");
        await("book page", () -> current() instanceof BookPage);
        command("返回");
        await("book list", () -> current() == list);
    }

    @Test
    public void savedBooksAndPlacesAreListedOpenedAndDeleted() throws Exception {
        serve(null);
        startCalibrated();
        menu(0);
        awaitList();
        // DOWN after each save walks through page one's ten rows.
        for (int i = 0; i < 10; i++) {
            saveSelectedBook();
            key(DOWN);
        }
        key(SOFT_RIGHT);
        await("second page", () -> (Integer) get(current(), "currentPage") == 2 && !(Boolean) get(current(), "loading"));
        saveSelectedBook();
        // The book after the saved one is opened for reading only; it enters favourites through
        // its bookmarks.
        key(DOWN);
        key(FIRE);
        await("book page", () -> current() instanceof BookPage);
        command("章节列表");
        awaitList();
        key(FIRE);
        ChapterPage reader = awaitReader();
        pick("下一页");
        awaitReader();
        pick("书签");
        dismiss("收藏成功");
        // Three DOWN presses move the place to offset 3 on page 2, and the second bookmark of this
        // book replaces the first, which leaves one entry.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        pick("书签");
        dismiss("收藏成功");
        await("reader", () -> current() == reader);
        pick("返回");
        await("book page", () -> current() instanceof BookPage);
        command("返回");
        awaitList();
        pick("返回");

        menu(1);
        await("favorites", () -> current() instanceof BookListCanvas);
        BookListCanvas favorites = (BookListCanvas) current();
        assertEquals("收藏夹", get(favorites, "title"));
        // Entries are numbered in the order they were saved; empty brackets mean no reading place,
        // while the last entry shows its chapter.
        assertEquals("1/2 1、青云志()* 2、山海行() 3、星河远() 4、雪中刀() 5、长安月() 6、江湖夜雨() 7、南山书院() "
                + "8、北国风云() 9、西窗烛() 10、东海潮()", rows(favorites));
        key(SOFT_RIGHT);
        // Page two holds the remaining two entries, with the selection back on the first.
        assertEquals("2/2 11、剑影寒()* 12、竹林听雨(第1章)", rows(favorites));

        key(DOWN);
        key(FIRE);
        ChapterPage place = awaitReader();
        // The bookmark reopens at the saved chapter id, page 2 and offset 3.
        assertEquals(1201, get(place, "chapterId"));
        assertEquals(2, get(place, "page"));
        assertEquals(3, get(place, "offset"));
        pick("返回");
        await("favorites", () -> current() == favorites);
        // UP moves from the bookmark entry to the eleventh entry, which is a plain saved book.
        key(UP);
        key(FIRE);
        await("book page", () -> current() instanceof BookPage && "剑影寒".equals(current().getTitle()));
        assertEquals("连载 (1407点击)\n", ((StringItem) ((BookPage) current()).get(2)).getText());
        command("加入收藏");
        dismiss("收藏成功");
        await("book page", () -> current() instanceof BookPage);
        command("返回");
        await("favorites", () -> current() == favorites);
        pick("返回");
        menu(1);
        // Reopening favourites from the menu must build a new list; re-saving is checked against
        // this fresh copy.
        await("favorites again", () -> current() instanceof BookListCanvas && current() != favorites);
        BookListCanvas again = (BookListCanvas) current();
        key(SOFT_RIGHT);
        key(FIRE);
        await("book page", () -> current() instanceof BookPage && "剑影寒".equals(current().getTitle()));
        assertEquals("the saved label", "连载 (1407点击)\n", ((StringItem) ((BookPage) current()).get(2)).getText());
        command("返回");
        await("favorites", () -> current() == again);

        pick("删除");
        // Deleting the selected entry opens a dialog that FIRE closes. The former twelfth entry
        // then becomes number 11 and is selected.
        DialogBox done = (DialogBox) get(again, "dialog");
        assertTrue(done.visible);
        assertEquals("删除成功！", get(done, "message"));
        key(FIRE);
        assertFalse(done.visible);
        assertEquals("2/2 11、竹林听雨(第1章)*", rows(again));
        // Deleting the only entry on page two leaves ten, so one page remains and the list moves
        // back to page 1.
        pick("删除");
        key(FIRE);
        assertTrue(rows(again).startsWith("1/1 1、青云志()* "));
        assertEquals(10, ((Vector) get(again, "items")).size());
    }
}
