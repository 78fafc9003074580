/*
 * Holds static helpers used across the app. They pull one tag's text out of a server answer and
 * wrap text into rows by the pixel width of Globals.font. Others replace substrings,
 * percent-encode form fields as UTF-8, build date and time stamps, tile an image inside a box
 * without disturbing the caller's clip, and pick black or white text for a background. Only
 * wrapText depends on shared state: Globals.font must be set before it is called.
 */
package belsanix;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//工具函数
public class Utils {

    /**
     * Returns the text between <tag> and </tag>, or "" when the tag is absent.
     */
    public static String getTagValue(String xml, String tag) {
        // Only the first opening tag and the first closing tag are used. The offset skips "<", the
        // tag and ">": for "<a>x</a>" and tag "a", start is 0 and end is 4, so substring(3, 4)
        // gives "x". A closing tag found before the opening one also gives "".
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        if (start < 0 || end < start) {
            return "";
        }
        return xml.substring(start + tag.length() + 2, end);
    }

    /**
     * Splits text into rows no wider than width in Globals.font; a line break always starts a
     * new row.
     */
    public static Vector wrapText(String text, int width) {
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        // '\r' is dropped so CRLF acts as one break, and every '\n' ends the current row even when
        // it is empty, so blank lines become "" rows.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                rows.addElement(row.toString());
                row.setLength(0);
                continue;
            }
            // The row.length() guard lets a single character wider than width start a row on its
            // own instead of producing empty rows.
            if (row.length() > 0
                    && Globals.font.stringWidth(row.toString() + c) > width) {
                rows.addElement(row.toString());
                row.setLength(0);
            }
            row.append(c);
        }
        // The last partial row is kept; text ending in '\n' adds no extra empty row.
        if (row.length() > 0) {
            rows.addElement(row.toString());
        }
        return rows;
    }

    /**
     * Matches are replaced left to right and never overlap: replace("aaa", "aa", "b") gives "ba".
     */
    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i = text.indexOf(from);
        while (i >= 0) {
            sb.append(text.substring(start, i)).append(to);
            start = i + from.length();
            i = text.indexOf(from, start);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    //表单字段的URL编码：UTF-8字节中字母、数字和-_.*以外的都写成%XX
    public static String urlEncode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns negative bytes into 128–255, so b >> 4 and b & 0x0F each
                // index 0–15. A space becomes "%20" (not '+'), and "é" (UTF-8 bytes C3 A9) becomes
                // "%C3%A9".
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                        || "-_.*".indexOf(b) >= 0) {
                    sb.append((char) b);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                            .append("0123456789ABCDEF".charAt(b & 0x0F));
                }
            }
        } catch (Exception e) {
        }
        // If getBytes throws, nothing has been appended yet, so the result is the empty string.
        return sb.toString();
    }

    //yyyyMMdd
    public static String currentDate() {
        Calendar c = Calendar.getInstance();
        // The year comes first, so the int is joined to the strings as text. It is not padded.
        // Calendar months count from 0, hence the +1, which turns month index 2 into "03".
        return c.get(Calendar.YEAR) + twoDigits(c.get(Calendar.MONTH) + 1)
                + twoDigits(c.get(Calendar.DAY_OF_MONTH));
    }

    //HHmmss
    public static String currentTime() {
        Calendar c = Calendar.getInstance();
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + twoDigits(c.get(Calendar.MINUTE))
                + twoDigits(c.get(Calendar.SECOND));
    }

    /**
     * Only values 0–9 get a leading zero.
     */
    private static String twoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * Tiles img across width x height from (x, y); height -1 means the image's own height. The
     * caller's clip is kept.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int width,
            int height, int anchor) {
        // A height of -1 gives exactly one row of tiles.
        if (height == -1) {
            height = img.getHeight();
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so tiles that spill past the box are cut
        // off. The saved values are restored afterwards with setClip.
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += img.getHeight()) {
            for (int tx = x; tx < x + width; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, anchor);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    //与背景色对比明显的颜色：黑或白
    public static int contrastColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // The per-mille weights are the usual luma weights. For grey 0x808080 the result is
        // exactly 128, which is not above 128, so white is returned. For yellow 0xFFFF00 it is
        // 225, so black is returned.
        return (r * 299 + g * 587 + b * 114) / 1000 > 128 ? 0x000000 : 0xFFFFFF;
    }

    public static void print(String s) {
        System.out.print(s);
    }
}
