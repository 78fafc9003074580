/*
 * Runs the real MIDlet in MicroEmulator's headless mode and drives it from tests. serve must run
 * before the no-argument start, because start reads server.port(). start rewrites the project's
 * JAD to point at the given URLs, then launches Settings and waits until a new MIDlet instance has
 * a current screen. Input goes straight to the emulator's DisplayAccess. After each key, command
 * or wait, settle blocks until the event thread has handled everything queued so far, so the
 * assertions see a settled screen. get reads private fields by reflection, searching up the class
 * chain, and the tests use it to inspect state.
 */
package belsanix;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.ContentServer;

// Drives the real app in MicroEmulator's headless mode against the stand-in server on loopback.
class App {
    /**
     * These raw key codes are passed to keyPressed; POUND is the '#' code, the same value as
     * Canvas.KEY_POUND.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;
    static ContentServer server;
    /**
     * The nanoTime suffix gives each run its own message file under target.
     */
    static File messages = new File("target/messages-" + System.nanoTime() + ".txt");

    static {
        // This runs once, when App is first loaded, and removes MicroEmulator's data folder in the
        // user's home, so the first start has no stored records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static ContentServer serve(String version) throws Exception {
        server = new ContentServer(0, messages, version);
        return server;
    }

    // Starts belsanix.Settings with the project's JAD, pointed at the stand-in; records persist between starts.
    static void start(String serverUrl, String proxyHost) throws Exception {
        // The replacements only match the JAD's exact default lines; all other lines are copied
        // unchanged into a new file named with nanoTime.
        String jad = new String(Files.readAllBytes(Paths.get("belsanix.jad")), StandardCharsets.UTF_8)
                .replace("Server-Url: http://127.0.0.1:18080", "Server-Url: " + serverUrl)
                .replace("Proxy-Host: 127.0.0.1:18080", "Proxy-Host: " + proxyHost);
        File file = new File("target/test-" + System.nanoTime() + ".jad");
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // The earlier MIDlet is kept so the wait can tell a fresh instance from one left over by
        // an earlier start.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
            file.getPath(), "belsanix.Settings"});
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof Settings
                && MIDletBridge.getCurrentMIDlet() != before && current() != null);
    }

    static void start() throws Exception {
        // Throws NullPointerException if serve has not been called.
        start("http://127.0.0.1:" + server.port(), "127.0.0.1:" + server.port());
    }

    // First start: calibrates the soft keys and lands on the main menu.
    static void startCalibrated() throws Exception {
        start();
        await("calibration", () -> current() instanceof SplashCanvas);
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
    }

    static void awaitList() throws Exception {
        // The field is read as Object, then cast and unboxed; false means the list's load has
        // finished.
        await("list loaded", () -> current() instanceof BookListCanvas && !(Boolean) get(current(), "loading"));
    }

    static ChapterPage awaitReader() throws Exception {
        await("reader", () -> current() instanceof ChapterPage && !(Boolean) get(current(), "loading"));
        return (ChapterPage) current();
    }

    // Book list, the selected book's page, its chapter list, the selected chapter in the reader.
    static ChapterPage openReader() throws Exception {
        menu(0);
        awaitList();
        key(FIRE);
        await("book page", () -> current() instanceof BookPage);
        command("章节列表");
        awaitList();
        key(FIRE);
        return awaitReader();
    }

    static void dismiss(String message) throws Exception {
        // A prefix match lets the alert text carry more after the message. The dismiss command
        // goes straight to the listener, so the test never waits for the alert's timeout.
        await(message, () -> current() instanceof Alert && ((Alert) current()).getString().startsWith(message));
        access().commandAction(Alert.DISMISS_COMMAND, current());
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void key(int code) throws InterruptedException {
        // Only a press is sent, with no release, and then the queue is drained.
        access().keyPressed(code);
        settle();
    }

    // Waits until the events queued so far (keys, commands, repaints) have been handled.
    static void settle() throws InterruptedException {
        // callSerially runs after the events already queued, so the latch counts down only once
        // they are handled. Polling every 20 ms notices a change of MIDlet, which means the app
        // quit and may never run the callback. The limit is 60 s.
        CountDownLatch done = new CountDownLatch(1);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        long end = System.currentTimeMillis() + 60000;
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            if (MIDletBridge.getCurrentMIDlet() != midlet) {
                return; // the app quit
            } else if (System.currentTimeMillis() > end) {
                fail("the event thread handles nothing more");
            }
        }
        // Pending paints are flushed so that assertions on drawn state see the latest frame.
        access().serviceRepaints();
    }

    static void command(String label) throws InterruptedException {
        Displayable d = current();
        // Only fields declared on the screen's own class are searched, not those of its
        // superclasses, and the first Command whose label matches is used. get is used so that
        // private fields can be read.
        for (Field f : d.getClass().getDeclaredFields()) {
            if (f.getType() == Command.class && ((Command) get(d, f.getName())).getLabel().equals(label)) {
                access().commandAction((Command) get(d, f.getName()), d);
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static void menu(int index) throws Exception {
        await("main menu", () -> current() instanceof List);
        List list = (List) current();
        // Selecting the position and then sending SELECT_COMMAND matches a pick on an implicit
        // list; Settings.commandAction reads getSelectedIndex.
        list.setSelectedIndex(index, true);
        access().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    // Picks an item of a CommandBar pop-up on the current canvas: the left soft key opens it.
    static void pick(String item) throws InterruptedException {
        // ChapterPage keeps its pop-up bar in the field "menu" and other canvases keep it in
        // "menuBar". One DOWN is pressed per position, which relies on the pop-up opening on its
        // first item.
        CommandBar bar = (CommandBar) get(current(), current() instanceof ChapterPage ? "menu" : "menuBar");
        key(SOFT_LEFT);
        for (int i = bar.indexOf(item); i > 0; i--) {
            key(DOWN);
        }
        key(FIRE);
    }

    static Object get(Object o, String name) {
        // The search climbs from the runtime class up to Object, so inherited private fields are
        // found; a field in a subclass hides a field of the same name in its parent.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Boolean.TRUE.equals treats a null result as not yet true. An exception thrown by the
        // condition, such as a failed cast, ends the wait at once.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // A met condition is followed by settle, so events triggered by the change are handled
        // before the caller goes on.
        settle();
    }

    static void delete(File f) {
        // listFiles returns null for plain files and missing paths, which ends the recursion; the
        // result of delete is ignored.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
