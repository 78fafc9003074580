/*
 * Opens the first book and checks its page: four text items and the cover image, which arrives as
 * a fifth item. It then opens the chapter list, goes to its second page, and opens that page's
 * first chapter in the reader. Finally it checks the reader's chapter id, page and title, and that
 * the reader goes back to the book page, not to the chapter list.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class BookPageTest {

    @Test
    public void bookPageShowsItsDataAndCoverAndItsChaptersOpenTheReader() throws Exception {
        serve(null);
        startCalibrated();
        menu(0);
        awaitList();
        key(FIRE);
        // Waiting for five items also waits for the cover, which is appended after the four text
        // items.
        await("book page with its cover", () -> current() instanceof BookPage && ((BookPage) current()).size() == 5);
        BookPage page = (BookPage) current();
        String info = "";
        for (int i = 0; i < 4; i++) {
            // Each text item ends in "\n", so joining them yields the four lines compared below.
            info += ((StringItem) page.get(i)).getText();
        }
        assertEquals("书名：青云志\n作者：白石\n连载 (1037点击)\n点击：1037\n", info);
        assertEquals(60, ((ImageItem) page.get(4)).getImage().getWidth());

        command("章节列表");
        awaitList();
        BookListCanvas chapters = (BookListCanvas) current();
        assertEquals("青云志", get(chapters, "title"));
        assertEquals(2, get(chapters, "totalPages"));
        key(SOFT_RIGHT);
        await("second page", () -> (Integer) get(chapters, "currentPage") == 2 && !(Boolean) get(chapters, "loading"));
        // Element 0 of page two is expected to be the eleventh chapter, so each page holds ten
        // chapters.
        ChapterItem eleventh = (ChapterItem) ((Vector) get(chapters, "items")).elementAt(0);
        assertEquals("第11章", eleventh.name);
        key(FIRE);
        ChapterPage reader = awaitReader();
        assertTrue(((Vector) get(reader, "rows")).size() > 0);
        assertEquals(111, get(reader, "chapterId"));
        assertEquals(1, get(reader, "page"));
        assertEquals("第11章", get(reader, "chapterTitle"));
        assertSame(page, reader.parentScreen);
    }
}
