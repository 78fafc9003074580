package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class FavoritesTest {

    static String rows(BookListCanvas list) {
        String s = get(list, "currentPage") + "/" + get(list, "totalPages");
        for (Object item : (Vector) get(list, "items")) {
            s += " " + ((BookItem) item).label + (((BookItem) item).index == (Integer) get(list, "selectedIndex") ? "*" : "");
        }
        return s;
    }

    static void saveSelectedBook() throws Exception {
        Object list = current();
        key(FIRE);
        await("book page", () -> current() instanceof TextPage);
        command("加入收藏");
        dismiss("收藏成功");
        await("book page", () -> current() instanceof TextPage);
        command("返回");
        await("book list", () -> current() == list);
    }

    @Test
    public void savedBooksAndPlacesAreListedOpenedAndDeleted() throws Exception {
        serve(null);
        startCalibrated();
        menu(0);
        awaitList();
        for (int i = 0; i < 10; i++) {
            saveSelectedBook();
            key(DOWN);
        }
        key(SOFT_RIGHT);
        awaitList();
        saveSelectedBook();
        key(DOWN);
        key(FIRE);
        await("book page", () -> current() instanceof TextPage);
        command("章节列表");
        awaitList();
        key(FIRE);
        DetailPage reader = awaitReader();
        pick("下一页");
        awaitReader();
        pick("书签");
        dismiss("收藏成功");
        key(DOWN);
        key(DOWN);
        key(DOWN);
        pick("书签");
        dismiss("收藏成功");
        await("reader", () -> current() == reader);
        pick("返回");
        await("book page", () -> current() instanceof TextPage);
        command("返回");
        awaitList();
        pick("返回");

        menu(1);
        await("favorites", () -> current() instanceof BookListCanvas);
        BookListCanvas favorites = (BookListCanvas) current();
        assertEquals("收藏夹", get(favorites, "title"));
        assertEquals("1/2 1、青云志()* 2、山海行() 3、星河远() 4、雪中刀() 5、长安月() 6、江湖夜雨() 7、南山书院() "
                + "8、北国风云() 9、西窗烛() 10、东海潮()", rows(favorites));
        key(SOFT_RIGHT);
        assertEquals("2/2 11、剑影寒()* 12、竹林听雨(第1章)", rows(favorites));

        key(DOWN);
        key(FIRE);
        DetailPage place = awaitReader();
        assertEquals(1201, get(place, "chapterId"));
        assertEquals(2, get(place, "page"));
        assertEquals(3, get(place, "offset"));
        pick("返回");
        await("favorites", () -> current() == favorites);
        key(UP);
        key(FIRE);
        await("book page", () -> current() instanceof TextPage && "剑影寒".equals(current().getTitle()));
        command("返回");
        await("favorites", () -> current() == favorites);

        pick("删除");
        DialogBox done = (DialogBox) get(favorites, "dialog");
        assertTrue(done.visible);
        assertEquals("删除成功！", get(done, "message"));
        key(FIRE);
        assertFalse(done.visible);
        assertEquals("2/2 11、竹林听雨(第1章)*", rows(favorites));
        pick("删除");
        key(FIRE);
        assertTrue(rows(favorites).startsWith("1/1 1、青云志()* "));
        assertEquals(10, ((Vector) get(favorites, "items")).size());
    }
}
