/*
 * Checks that a first start waits on the splash until the right soft key follows the left one and
 * records their codes, -6 and -7. Also checks that a later start sets those codes again and leaves
 * the splash by itself.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void firstStartCalibratesThenLaterStartsShowTheTimedSplash() throws Exception {
        serve(null);
        start();
        await("calibration splash", () -> current() instanceof SplashCanvas);
        key(SOFT_LEFT);
        assertTrue(current() instanceof SplashCanvas);
        key(SOFT_RIGHT);
        await("main menu", () -> current() instanceof List);
        assertEquals(-6, Settings.KEY_SOFT_LEFT);
        assertEquals(-7, Settings.KEY_SOFT_RIGHT);
        Settings first = (Settings) MIDletBridge.getCurrentMIDlet();
        menu(4);
        await("exit", () -> MIDletBridge.getCurrentMIDlet() != first);

        // Spoiling the right soft-key code shows that start sets it again.
        Settings.KEY_SOFT_RIGHT = -1;
        start();
        assertTrue(current() instanceof SplashCanvas);
        assertFalse((Boolean) get(current(), "waitForKey"));
        assertEquals(-7, Settings.KEY_SOFT_RIGHT);
        await("main menu by itself", () -> current() instanceof List);
    }
}
