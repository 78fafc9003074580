/*
 * Runs SplashCanvas.dismiss on the timer's thread when the scheduled time comes.
 */
package belsanix;

import java.util.TimerTask;

//启动画面定时关闭任务
public class SplashTimerTask extends TimerTask {
    private SplashCanvas canvas;

    public SplashTimerTask(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.dismiss();
    }
}
