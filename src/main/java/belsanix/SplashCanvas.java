/*
 * Full-screen start screen that shows a centred image and then switches the display to a given
 * next screen. In normal mode, any key or pointer press, or a timer scheduled for the delay, leads
 * to dismiss. In calibration mode, the first two key presses are recorded as the left and right
 * soft keys: they are saved through Settings, written into its static fields, and the second press
 * dismisses. dismiss changes the screen only once a right soft-key value is set.
 */
package belsanix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//启动画面画布，负责显示启动图片和按键校准流程
public final class SplashCanvas extends Canvas {

    private Timer timer;
    private Image splashImage;
    private Display display;
    private Displayable nextScreen;
    private int delay;
    private boolean waitForKey = false;
    /**
     * 0 while waiting for the left key, 1 while waiting for the right key.
     */
    private int keyStep;

    public SplashCanvas(Display display, Displayable nextScreen, int delay,
            boolean waitForKey) throws Exception {
        setFullScreenMode(true);
        timer = new Timer();
        this.display = display;
        this.nextScreen = nextScreen;
        this.delay = delay;
        this.waitForKey = waitForKey;

        // A missing or unreadable image leaves splashImage null, and paint then shows a plain
        // white screen.
        try {
            splashImage = Image.createImage("/splash" + Globals.splashSuffix
                    + ".jpg");
        } catch (Exception e) {
        }

        display.setCurrent(this);
        // No timer runs in calibration mode, so only the two key presses can leave the screen.
        if (delay > 0 && this.waitForKey == false) {
            timer.schedule(new SplashTimerTask(this), delay);
        }
    }

    void dismiss() {
        // Does nothing while Settings.KEY_SOFT_RIGHT is -1, so the splash cannot close until a
        // back key exists; in calibration the second key press sets it just before this call.
        if (Settings.KEY_SOFT_RIGHT != -1) {
            timer.cancel();
            display.setCurrent(nextScreen);
        }
    }

    protected void keyPressed(int keyCode) {
        if (waitForKey == false) {
            dismiss();
        } else {
            // The game action is preferred over the raw code; if getGameAction throws or returns
            // 0, the raw keyCode is recorded, the same rule HelpCanvas uses when matching soft
            // keys.
            int act = 0;
            try {
                act = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (keyStep == 0) {
                saveKey(1, (act > 0 ? act : keyCode));
                Settings.KEY_SOFT_LEFT = (act > 0 ? act : keyCode);
                keyStep = 1;
            } else if (keyStep == 1) {
                saveKey(2, (act > 0 ? act : keyCode));
                Settings.KEY_SOFT_RIGHT = (act > 0 ? act : keyCode);
                dismiss();
            }
        }
        repaint();
    }

    public void saveKey(int step, int key) {
        // Stores the key as decimal text under the step number; for example, step 2 with key -7
        // saves the bytes of "-7".
        Settings.save(step, String.valueOf(key).getBytes());
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2,
                    (getHeight() - splashImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (waitForKey) {
            String s = "校准按键...";
            int x = (getWidth() - g.getFont().stringWidth(s)) / 2;
            // Places the label two and a half font heights above the bottom; with a height of 320
            // and a font height of 16 it starts at y 280, above the hint at y 302.
            int y = (getHeight() - g.getFont().getHeight() * 5 / 2);
            g.setColor(0);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);

            int hintY = getHeight() - g.getFont().getHeight() - 2;
            if (keyStep == 0) {
                g.drawString("请按左键", 5, hintY, Graphics.TOP | Graphics.LEFT);
            } else if (keyStep == 1) {
                g.drawString("请按右键", getWidth() - 5, hintY, Graphics.RIGHT
                        | Graphics.TOP);
            }
        }
    }

    /**
     * A touch dismisses only in normal mode, because calibration needs real key presses.
     */
    protected void pointerPressed(int x, int y) {
        if (waitForKey == false) {
            dismiss();
        }
    }
}
