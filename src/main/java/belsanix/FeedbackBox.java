/*
 * Collects up to 512 characters of feedback and posts it to the server's publish.asp on a
 * background thread. Send starts run only when no post is in progress; run sends the user id, date
 * and time, and URL-encoded text as form data. It then shows an alert that returns to the parent
 * on result "1" or back to this box otherwise. Cancel returns to the parent at once.
 */
package belsanix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FeedbackBox extends TextBox implements CommandListener, Runnable {
   private Displayable parent;
   private Display display;
   private Command sendCommand = new Command("发送", Command.OK, 1);
   private Command cancelCommand = new Command("取消", Command.CANCEL, 1);
   /**
    * Set before the thread starts and cleared at the end of run, so repeated presses start only
    * one post.
    */
   private boolean sending = false;

   public FeedbackBox(Displayable parent, Display display) {
      super("建议留言", "", 512, TextField.ANY);
      this.parent = parent;
      this.display = display;
      addCommand(this.sendCommand);
      addCommand(this.cancelCommand);
      setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.cancelCommand) {
         this.display.setCurrent(this.parent);
      } else if (command == this.sendCommand && !this.sending) {
         this.sending = true;
         new Thread(this).start();
      }

   }

   public void run() {
      String text = this.getString().trim();
      // Blank text sends nothing and shows no alert.
      if (text.length() > 0) {
         String url = (new StringBuffer()).append(Globals.serverUrl).append("/publish.asp").toString();
         // Date and time are joined with no separator; only the text is URL-encoded.
         String postData = (new StringBuffer()).append("userid=").append(Globals.userId).append("&dtime=").append(Utils.currentDate()).append(Utils.currentTime()).append("&data=").append(Utils.urlEncode(text)).append("&stype=2").toString();
         HttpClient client = new HttpClient();
         byte[] response = null;

         try {
            response = client.request(url, "POST", null, null, postData.getBytes("UTF-8"), false);
         } catch (Exception error) {
         }

         if (response == null) {
            // An empty reply decodes to empty text, so the result tag is missing and the failure
            // alert shows.
            response = new byte[0]; // 没有应答时按发表失败提示
         }

         client = null;
         if (response != null) {
            String responseText = null;

            try {
               responseText = new String(response, "UTF-8");
            } catch (Exception error) {
            }

            response = null;
            if (responseText != null) {
               String result = Utils.getTagValue(responseText, "result");
               String info = "";
               Displayable nextDisplayable;
               // Only "1" counts as success; on failure the alert returns to this box with the
               // text kept for another try.
               if (result.equals("1")) {
                  info = "留言发表成功，谢谢您的参与！";
                  nextDisplayable = this.parent;
               } else {
                  info = "留言发表失败，请稍后再试。";
                  nextDisplayable = this;
               }

               Alert alert = new Alert("留言提示", info, null, AlertType.INFO);
               alert.setTimeout(Alert.FOREVER);
               // The two-argument setCurrent shows the alert first and the chosen screen after it
               // is dismissed.
               this.display.setCurrent(alert, nextDisplayable);
            }
         }
      }
      this.sending = false;
   }
}
