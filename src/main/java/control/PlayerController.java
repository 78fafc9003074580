/*
 * Receives, as plain strings, the commands that a player control sends.
 */
package control;

//播放控件的控制者，接收播放控件发出的命令
public interface PlayerController {
    void onCommand(String command);
}
