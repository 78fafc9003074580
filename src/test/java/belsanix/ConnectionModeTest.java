/*
 * Checks how the connection route is chosen and kept. The direct URL points at a loopback port
 * where nothing listens, so the first book list load must fail and be retried through the proxy.
 * This switches HttpClient.useProxy on and raises the server's proxied count. After quitting and
 * restarting with the static flag reset, the proxy route must come back from the stored setting.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ConnectionModeTest {

    static void openBookList() throws Exception {
        menu(0);
        // Waiting for all ten books, rather than on the loading flag, confirms that the load
        // actually succeeded.
        await("books", () -> current() instanceof BookListCanvas && ((Vector) get(current(), "items")).size() == 10);
    }

    @Test
    public void failedDirectRouteFallsBackToProxyAndTheModeIsKept() throws Exception {
        serve(null);
        int closed;
        // Binding port 0 and closing the socket at once leaves a free port with no listener, so
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String direct = "http://127.0.0.1:" + closed;
        String proxy = "127.0.0.1:" + server.port();
        start(direct, proxy);
        await("calibration", () -> current() instanceof SplashCanvas);
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        assertFalse(HttpClient.useProxy);
        openBookList();
        assertTrue(HttpClient.useProxy);
        assertEquals(1, server.proxied);

        Object first = MIDletBridge.getCurrentMIDlet();
        pick("返回");
        menu(4);
        await("exit", () -> MIDletBridge.getCurrentMIDlet() != first);
        // The flag is a static that survives in the JVM, so it is cleared first; seeing it true
        // after start proves it was read from record 4.
        HttpClient.useProxy = false;
        start(direct, proxy);
        assertTrue(HttpClient.useProxy);
        openBookList();
        assertEquals(2, server.proxied);
    }
}
