/*
 * Tests the online book list in a single walk. It checks the first page's size and first title,
 * that a tap in the bottom bar's middle opens nothing, moving the selection and scrolling by row
 * and by screen, and stepping to page two and back. It then cancels a page load that is still in
 * flight, and finally opens a book from the list.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BookListTest {

    /**
     * The format is current page, "/", total pages, ":", items on the page, so "1/2:10" is page 1
     * of 2 with ten rows.
     */
    static Object page(BookListCanvas list) {
        return get(list, "currentPage") + "/" + get(list, "totalPages") + ":" + ((Vector) get(list, "items")).size();
    }

    @Test
    public void pagesSelectsCancelsAndOpensABook() throws Exception {
        serve(null);
        startCalibrated();
        menu(0);
        awaitList();
        BookListCanvas list = (BookListCanvas) current();
        assertEquals("1/2:10", page(list));
        assertEquals("青云志", ((BookItem) ((Vector) get(list, "items")).elementAt(0)).name);
        // This point, centred and two pixels above the bottom edge, falls inside the bottom bar.
        access().pointerPressed(list.getWidth() / 2, list.getHeight() - 2);
        settle();
        assertSame("a tap on the bar's empty middle opens no row", list, current());

        // UP on the first row does not wrap.
        key(UP);
        assertEquals(0, get(list, "selectedIndex"));
        for (int i = 0; i < 9; i++) {
            key(DOWN);
        }
        assertEquals(9, get(list, "selectedIndex"));
        assertTrue((Integer) get(list, "scrollY") > 0);
        key(LEFT);
        // A screenful is the number of rows between the title bar and the bottom bar; LEFT moves
        // up by that many, and a second LEFT stops at row 0 with the scroll back at 0.
        int visible = (list.getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight()) / Globals.itemHeight;
        assertEquals(9 - visible, get(list, "selectedIndex"));
        key(LEFT);
        assertEquals(0, get(list, "selectedIndex"));
        assertEquals(0, get(list, "scrollY"));

        key(SOFT_RIGHT);
        await("second page", () -> "2/2:3".equals(page(list)));
        assertEquals("剑影寒", ((BookItem) ((Vector) get(list, "items")).elementAt(0)).name);
        pick("上页");
        assertEquals("1/2:10", page(list));

        Thread loader;
        // Holding the server's monitor delays its answer, so FIRE and the right soft key both
        // arrive while the load is still running.
        synchronized (server) { // the answer waits
            key(SOFT_RIGHT);
            await("loading", () -> (Boolean) get(list, "loading"));
            loader = (Thread) get(list, "loadThread");
            key(FIRE);
            key(SOFT_RIGHT);
        }
        // The lock is released first, so the loader can finish. Joining it ensures its late answer
        // has been handled before checking that page 1 is still shown.
        loader.join();
        settle();
        assertFalse((Boolean) get(list, "loading"));
        assertEquals("the cancelled page stays out", "1/2:10", page(list));

        // DOWN from row 0 selects the second book, whose title the opened page must carry.
        key(DOWN);
        key(FIRE);
        await("book page", () -> current() instanceof BookPage);
        assertEquals("山海行", current().getTitle());
    }
}
