/*
 * Tests the AudioBuffer ring and the text helpers of Category and Utils directly. Each byte
 * written carries its place in the written stream as its value, so the first byte a read returns
 * shows where the buffer's head stood.
 */
package belsanix;

import static org.junit.Assert.*;

import org.junit.Test;

public class PartsTest {

    static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void audioBufferMovesOnlyOverWholeFramesItStillHolds() {
        AudioBuffer buffer = new AudioBuffer(50);
        buffer.write(bytes(0, 40), 40);
        byte[] out = new byte[30];
        buffer.read(out, 30);
        assertEquals(10, buffer.size());
        assertEquals(30, buffer.distance(0, buffer.head()));

        // Asking for 25 bytes back in 10-byte frames moves only 20. The head goes from 30 to 10
        // and the size from 10 to 30, so the next read starts with byte 10.
        buffer.moveBack(25, 10);
        assertEquals(30, buffer.size());
        buffer.read(out, 10);
        assertEquals(10, out[0]);

        buffer.write(bytes(40, 30), 30);
        assertTrue(buffer.isFull());
        // Values 40 to 69 were written over the slots that held the played bytes 0 to 19.
        buffer.moveBack(20, 10);
        assertEquals("played data that was overwritten stays gone", 50, buffer.size());

        buffer.moveForward(27, 10);
        assertEquals(30, buffer.size());
        buffer.read(out, 10);
        assertEquals(40, out[0]);
        buffer.moveForward(100, 10);
        assertEquals(0, buffer.size());
        assertEquals(50, buffer.free());
        assertEquals(buffer.end(), buffer.head());
        // The oldest byte still in the ring is 20, kept from the first write, so going back the
        // whole capacity lands on it.
        buffer.moveBack(100, 10);
        assertEquals("a wrapped ring gives back all it kept", 50, buffer.size());
        buffer.read(out, 10);
        assertEquals(20, out[0]);
    }

    @Test
    public void categoryAndTagsAreReadFromTheirText() {
        Category books = new Category("http://h/list.asp?categoryid=-1&page=1");
        assertEquals("-1", books.categoryId);
        assertEquals("http://h/list.asp?categoryid=-1&page=2", books.nextPageUrl());
        // The page field is raised where it stands, even when it comes before categoryid.
        Category chapters = new Category("http://h/list.asp?page=9&categoryid=12");
        assertEquals("12", chapters.categoryId);
        assertEquals("http://h/list.asp?page=10&categoryid=12", chapters.nextPageUrl());

        assertEquals("1", Utils.getTagValue("<r><result>1</result></r>", "result"));
        assertEquals("", Utils.getTagValue("<r></r>", "result"));
        assertEquals("http://h/update/m.jad", Utils.replace(Utils.replace("http://h/update/%s.%f", "%s", "m"), "%f", "jad"));
        assertEquals("a&b&c", Utils.replace("a&amp;b&amp;c", "&amp;", "&"));
    }
}
