/*
 * Drives the chapter reader against the loopback content server. The reader's rows must rejoin to
 * the served page, keys scroll by row and by screen within bounds, menu entries turn pages, and a
 * pick from the chapter list replaces the reader. Reader state is looked up by name through get,
 * so those names must match ChapterPage.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import server.ContentServer;

public class ReaderTest {

    @Test
    public void readsScrollsTurnsPagesAndSwitchesChapters() throws Exception {
        serve(null);
        startCalibrated();
        ChapterPage reader = openReader();
        BookPage bookPage = (BookPage) reader.parentScreen;
        assertEquals("第1章", get(reader, "chapterTitle"));
        Vector rows = (Vector) get(reader, "rows");
        // Wrapping drops the line breaks but no other character.
        assertEquals(ContentServer.text(101, 1).replace("\n", ""), String.join("", rows));
        int visible = (reader.getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight())
                / Globals.lineHeight;

        key(UP);
        assertEquals(0, get(reader, "offset"));
        key(DOWN);
        key(DOWN);
        assertEquals(2, get(reader, "offset"));
        key(RIGHT);
        assertEquals(2 + visible, get(reader, "offset"));
        // Pressing DOWN more times than there are rows stops at rows.size() - visible, so the last
        // screen stays full.
        for (int i = 0; i < rows.size(); i++) {
            key(DOWN);
        }
        assertEquals(rows.size() - visible, get(reader, "offset"));
        key(LEFT);
        assertEquals(rows.size() - 2 * visible, get(reader, "offset"));

        pick("下一页");
        awaitReader();
        assertEquals(2, get(reader, "page"));
        assertEquals(0, get(reader, "offset"));
        assertEquals(ContentServer.text(101, 2).replace("\n", ""), String.join("", (Vector) get(reader, "rows")));
        pick("上一页");
        awaitReader();
        assertEquals(1, get(reader, "page"));

        pick("章节列表");
        awaitList();
        assertSame(reader, get(current(), "parentScreen"));
        key(DOWN);
        key(FIRE);
        // Picking the second chapter, 102, makes a new reader whose parent is the book page, and
        // the old reader's menu is emptied.
        await("another chapter", () -> current() instanceof ChapterPage && current() != reader);
        ChapterPage second = awaitReader();
        assertEquals(102, get(second, "chapterId"));
        assertSame(bookPage, second.parentScreen);
        assertEquals("the replaced reader is disposed", 0, ((Vector) get(get(reader, "menu"), "items")).size());

        pick("返回");
        await("book page", () -> current() == bookPage);
    }
}
