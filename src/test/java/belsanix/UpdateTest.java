/*
 * Checks that a server announcing version 2.1.0 brings up a new-version dialog when the first menu
 * entry is opened. Confirming the dialog must request the update URL, with %s.%f turned into
 * m.jad, and quit, and the URL must be set again on a later start.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class UpdateTest {

    @Test
    public void newerVersionLeadsToTheUpdateUrlAndQuits() throws Exception {
        Vector<String> requests = new Vector<String>();
        // The text of each emulator message is kept, and the update request is looked for among
        // those texts.
        Message.addListener((level, title, text, error) -> requests.add(text));
        serve("2.1.0");
        startCalibrated();
        Object app = MIDletBridge.getCurrentMIDlet();
        menu(0);
        await("update notice", () -> current() instanceof BookListCanvas && get(current(), "dialog") != null
                && ((DialogBox) get(current(), "dialog")).visible);
        DialogBox notice = (DialogBox) get(current(), "dialog");
        assertEquals("新版本", get(notice, "title"));
        assertTrue(((String) get(notice, "message")).contains("(V2.1.0)"));
        String url = "http://127.0.0.1:" + server.port() + "/update/%s.%f";
        assertEquals(url, Globals.updateUrl);

        key(FIRE);
        await("quit", () -> MIDletBridge.getCurrentMIDlet() != app);
        assertTrue(requests.toString(), requests.toString().contains(url.replace("%s.%f", "m.jad")));

        Globals.updateUrl = "";
        start();
        assertEquals(url, Globals.updateUrl);
    }
}
