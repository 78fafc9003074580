package belsanix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//HTTP客户端；代理方式时连接代理并在X-Online-Host中给出真实主机
public class HttpClient {
    public static boolean useProxy = false; // 代理方式

    /**
     * Returns the answer's bytes, or null on any failure or a status other than 200.
     */
    public byte[] request(String url, String method, String contentType, String accept,
            byte[] body, boolean keepAlive) {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            int slash = url.indexOf('/', "http://".length());
            String host = url.substring("http://".length(), slash);
            if (useProxy) {
                conn = (HttpConnection) Connector.open("http://" + Globals.proxyHost
                        + url.substring(slash), Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            }
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            if (body != null) {
                // A body defaults to form encoding; contentType is only used when there is a body.
                conn.setRequestProperty("Content-Type", contentType != null ? contentType
                        : "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = conn.openOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200, redirects included, gives null without reading the
            // answer.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = conn.openInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads 1 KB chunks until read reports the end of the stream.
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
