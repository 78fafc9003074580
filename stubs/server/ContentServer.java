/*
 * STAND-IN for the novels' content server, which can't be had. Plain Java SE on loopback, with
 * its own small data: 13 books, book 1 with 13 chapters and the others with 3, three pages a
 * chapter (long, shorter, short) and an AMR clip a page, 100 ms of silent frames a
 * character of the page's text. Every answer is computed from the request; requests that come
 * through the proxy route (with X-Online-Host) are served alike.
 *
 *   java -cp target/test-classes server.ContentServer <port> <messages file> [newer version]
 *
 * With a version given, list answers announce it as a newer version with its update URL.
 */
package server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ContentServer implements HttpHandler {
    static final String[] NAMES = {"青云志", "山海行", "星河远", "雪中刀", "长安月", "江湖夜雨",
        "南山书院", "北国风云", "西窗烛", "东海潮", "剑影寒", "竹林听雨", "云上人家"};
    static final String[] AUTHORS = {"林泉", "白石", "苏远", "陈墨"};
    static final String[] SENTENCES = {"山风吹过竹林，叶子沙沙作响。", "他推开木门，看见院中积雪未化。",
        "远处传来钟声，一下一下，沉稳悠长。", "灯下的书页泛黄，字迹却依旧清晰。", "她笑了笑，把茶递到他手里。",
        "夜色渐深，街上的行人越来越少。", "河水缓缓东流，映着岸边的灯火。"};
    public File messages;
    public String version;
    public int proxied; // requests that came by the proxy route
    public final List<Integer> audioStarts = new Vector<Integer>(); // startpos of each audio request
    private final HttpServer http;

    public ContentServer(int port, File messages, String version) throws IOException {
        this.messages = messages;
        this.version = version;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static int chapterCount(int book) {
        return book == 1 ? 13 : 3;
    }

    public static String text(int chapterId, int page) {
        StringBuilder sb = new StringBuilder("第" + chapterId % 100 + "章第" + page + "页。");
        for (int i = chapterId; sb.length() < (page == 1 ? 1100 : page == 2 ? 300 : 60); i++) {
            sb.append(SENTENCES[i % SENTENCES.length]).append(i % 5 == 4 ? "\n" : "");
        }
        return sb.toString();
    }

    public static byte[] clip(int chapterId, int page) {
        int frames = text(chapterId, page).length() * 5;
        byte[] amr = new byte[6 + frames * 13];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i += 13) {
            amr[i] = 4; // mode 4.75 kbit/s: 13-byte frames, silent
        }
        return amr;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (host != null) {
                proxied++;
            } else {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            Map<String, String> q = fields(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/list.asp")) {
                send(ex, list(Integer.parseInt(q.get("categoryid")), Integer.parseInt(q.get("page")), host), 0);
            } else if (path.equals("/chapter.asp")) {
                send(ex, chapter(Integer.parseInt(q.get("chapterid")), Integer.parseInt(q.get("page")), host), 0);
            } else if (path.equals("/audio.asp")) {
                int start = Integer.parseInt(q.get("startpos"));
                audioStarts.add(start);
                send(ex, clip(Integer.parseInt(q.get("chapterid")), Integer.parseInt(q.get("page"))), start);
            } else if (path.matches("/pic/\\d+/pic\\.jpg")) {
                send(ex, cover(Integer.parseInt(path.split("/")[2])), 0);
            } else if (path.equals("/publish.asp")) {
                send(ex, ("<result>" + (publish(ex.getRequestBody()) ? 1 : 0) + "</result>").getBytes(), 0);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
        } catch (IOException e) {
            // the player hangs up once its buffer is full
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, byte[] body, int start) throws IOException {
        ex.sendResponseHeaders(200, body.length - start);
        OutputStream out = ex.getResponseBody();
        out.write(body, start, body.length - start);
        out.close();
    }

    // Fields of a query or a form body, their values URL-decoded as a web server does
    static Map<String, String> fields(String s) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // synchronized: a test that holds the server keeps a list answer waiting
    synchronized byte[] list(int category, int page, String host) {
        int count = category == -1 ? NAMES.length : chapterCount(category);
        if (category != -1 && (category < 1 || category > NAMES.length)) {
            throw new IllegalArgumentException("no book " + category);
        }
        StringBuilder sb = new StringBuilder("<list><currentpage>" + page + "</currentpage><totalpage>"
                + (count + 9) / 10 + "</totalpage>");
        if (version != null) {
            sb.append("<version>" + version + "</version><updateurl>http://" + host
                    + "/update/%s.%f</updateurl>");
        }
        for (int i = (page - 1) * 10 + 1; i <= Math.min(count, page * 10); i++) {
            if (category == -1) {
                sb.append("<item><bookid>" + i + "</bookid><bookname>" + NAMES[i - 1] + "</bookname><author>"
                        + AUTHORS[i % AUTHORS.length] + "</author><booklabel>" + (i % 3 == 0 ? "完结" : "连载")
                        + "</booklabel><labelcolor>" + (i % 3 == 0 ? 0x245EDC : 0) + "</labelcolor><totalclicked>"
                        + (1000 + i * 37) + "</totalclicked><path>http://" + host + "/pic</path></item>");
            } else {
                sb.append("<item><chapterid>" + (category * 100 + i) + "</chapterid><chaptertitle>第" + i
                        + "章</chaptertitle></item>");
            }
        }
        return sb.append("</list>").toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] chapter(int chapterId, int page, String host) {
        int book = chapterId / 100;
        if (book < 1 || book > NAMES.length || chapterId % 100 < 1 || chapterId % 100 > chapterCount(book)
                || page < 1 || page > 3) {
            throw new IllegalArgumentException("no chapter page " + chapterId + "/" + page);
        }
        return ("<chapter><chaptertitle>第" + chapterId % 100 + "章</chaptertitle><content>"
                + text(chapterId, page) + "</content><currentpage>" + page
                + "</currentpage><totalpage>3</totalpage><audiourl>http://" + host + "/audio.asp?chapterid="
                + chapterId + "&amp;page=" + page + "</audiourl></chapter>").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] cover(int book) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(Color.HSBtoRGB(book / 13f, 0.4f, 0.9f)));
        g.fillRect(0, 0, 60, 80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // A form body: userid=..&dtime=..&data=<text>&stype=.., URL-encoded
    synchronized boolean publish(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        Map<String, String> f = fields(body.toString("UTF-8"));
        if (!f.containsKey("userid") || !f.containsKey("dtime") || !f.containsKey("data") || !f.containsKey("stype")) {
            return false;
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(messages, true), StandardCharsets.UTF_8)) {
            w.write(f.get("userid") + "\t" + f.get("dtime") + "\t" + f.get("stype") + "\t"
                    + f.get("data").replace("\n", "\\n") + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
