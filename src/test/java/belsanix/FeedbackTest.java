/*
 * Tests the feedback box. A blank message is sent and then cancelled, and two messages are sent
 * and must be stored by the server, one line each. The second message's line break is stored as a
 * backslash followed by "n", so each message stays on one line. Pointing the server's message file
 * at a directory makes storing fail, and the app must then report the failure and return to the
 * box.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class FeedbackTest {

    static void send(String text) throws Exception {
        ((FeedbackBox) current()).setString(text);
        command("发送");
    }

    static String stored() throws Exception {
        return new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void messagesAreStoredRefusedOrCancelled() throws Exception {
        serve(null);
        startCalibrated();
        menu(2);
        // The blank message must leave no line in the file, which holds exactly the two messages
        // sent after it.
        send("   ");
        command("取消");
        menu(2);
        send("第一条：书很好看 & 声音清楚 = 100%");
        dismiss("留言发表成功");
        menu(2);
        send("second\nline");
        dismiss("留言发表成功");
        await("main menu", () -> current() instanceof List);
        String[] lines = stored().split("\n");
        assertEquals(2, lines.length);
        // Each line is an empty first field, a 14-digit field, the field 2, and then the text, all
        // separated by tabs.
        assertTrue(lines[0].matches("\t\\d{14}\t2\t第一条：书很好看 & 声音清楚 = 100%"));
        assertTrue(lines[1].endsWith("\tsecond\\nline"));

        menu(2);
        FeedbackBox box = (FeedbackBox) current();
        // A directory cannot be written as a file, so the next message fails to store.
        server.messages = new File("target");
        send("third");
        dismiss("留言发表失败");
        await("back to the box", () -> current() == box);
    }
}
