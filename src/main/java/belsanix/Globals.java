/*
 * Static settings and drawing resources shared by the screens. The two bar images load when the
 * class is first initialized, and the text heights follow from the device's medium system font.
 */
package belsanix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

//全局设置
public class Globals {
    public static String serverUrl = "";
    public static String proxyHost = "";
    public static String userId = "";
    public static String version = "2.0.1";
    public static String updateUrl = "";
    public static String favoritesStoreName = "favorites";
    public static String splashSuffix = "";
    public static Image titleBarImage = loadImage("/titleBar.png");
    public static Image bottomBarImage = loadImage("/bottomBar.png");
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * lineHeight is the row pitch used for text rows, pop-up rows and dialog rows; both heights
     * add padding to the font height.
     */
    public static int itemHeight = font.getHeight() + 6;
    public static int lineHeight = font.getHeight() + 2;
    public static int backgroundColor = 0xFFFFFF;
    public static boolean repaintFullScreen = true;

    private static Image loadImage(String name) {
        try {
            // A missing or unreadable image gives null instead of failing class initialization.
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }
}
