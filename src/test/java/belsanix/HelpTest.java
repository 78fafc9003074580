/*
 * Tests scrolling in the help screen. A page is the number of lines that fit between the title and
 * bottom bars. UP, DOWN, 2 and 8 scroll by one line, and LEFT, RIGHT, 4 and 6 scroll by one page,
 * clamped between 0 and the line count minus a page. The right soft key opens an about dialog that
 * takes the keys until FIRE closes it, and the left soft key returns to the main menu.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class HelpTest {

    @Test
    public void rowsScrollByLineAndPageAboutDialogAndBack() throws Exception {
        serve(null);
        startCalibrated();
        menu(3);
        await("help", () -> current() instanceof HelpCanvas);
        HelpCanvas help = (HelpCanvas) current();
        int rows = ((Vector) get(help, "lines")).size();
        int page = (help.getHeight() - Globals.titleBarImage.getHeight() - Globals.bottomBarImage.getHeight())
                / Globals.lineHeight;
        // The text must be longer than a page plus two lines, so that every step below changes the
        // offset.
        assertTrue(rows > page + 2);

        key(UP);
        assertEquals(0, get(help, "scrollOffset"));
        key(DOWN);
        // DOWN and then 8 each scroll one line, taking the offset from 0 to 1 and then to 2.
        key(Canvas.KEY_NUM8);
        assertEquals(2, get(help, "scrollOffset"));
        key(Canvas.KEY_NUM2);
        assertEquals(1, get(help, "scrollOffset"));
        key(RIGHT);
        // RIGHT moves a page forward but stops at the last full page: with 30 lines and 10 per
        // page, the offset goes from 1 to 11.
        assertEquals(Math.min(1 + page, rows - page), get(help, "scrollOffset"));
        for (int i = 0; i < rows; i++) {
            key(Canvas.KEY_NUM6);
        }
        assertEquals(rows - page, get(help, "scrollOffset"));
        key(LEFT);
        // From the end, LEFT goes back one page (with 30 and 10, from 20 to 10), and two presses
        // of 4 bring it to 0.
        assertEquals(Math.max(0, rows - 2 * page), get(help, "scrollOffset"));
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM4);
        assertEquals(0, get(help, "scrollOffset"));

        key(SOFT_RIGHT);
        DialogBox about = (DialogBox) get(help, "dialog");
        assertTrue(about.visible);
        assertEquals("关 于", get(about, "title"));
        key(DOWN);
        // DOWN while the dialog shows is taken by the dialog, which stays open.
        assertSame(about, get(help, "dialog"));
        key(FIRE);
        assertFalse(about.visible);
        // Closing the dialog also clears the help screen's dialog field.
        assertNull(get(help, "dialog"));

        key(SOFT_LEFT);
        await("main menu", () -> current() instanceof List);
    }
}
