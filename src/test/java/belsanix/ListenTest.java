/*
 * Tests listening in the reader, one chapter page at a time. First the server is stopped, so the
 * player stays buffering until it is closed. Then the server is brought back on the same port to
 * test playing, pausing, volume, word sync, hiding and layout, and the request for the next audio
 * range. Next, a short clip that ends closes the player by itself. Last, a raw socket on the proxy
 * route answers with part of a clip and breaks off, and the retry must ask for the audio from the
 * byte where it stopped.
 */
package belsanix;

import static belsanix.App.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import server.ContentServer;

public class ListenTest {

    // The player's own menu: 隐藏, 播放/暂停, 隐藏听词/同步听词, 音量(+), 音量(-), 关闭
    static void playerMenu(int index) throws Exception {
        // The left soft key opens the player's menu, which starts on its first item, so index DOWN
        // presses reach the wanted item.
        key(SOFT_LEFT);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static OnlinePlayer listen(ChapterPage reader) throws Exception {
        pick("收听");
        OnlinePlayer player = (OnlinePlayer) get(reader, "player");
        assertNotNull(player);
        assertFalse(player.hidden);
        return player;
    }

    @Test
    public void streamsPlaysPausesHidesMarksRefillsClosesAndEnds() throws Exception {
        int port = serve(null).port();
        startCalibrated();
        ChapterPage reader = openReader();

        // With the server gone, the audio fetch fails and the player stays buffering.
        server.stop();
        OnlinePlayer waiting = listen(reader);
        await("the fetch fails", () -> (Boolean) get(waiting, "fetchDone"));
        assertTrue((Boolean) get(waiting, "buffering"));
        playerMenu(5);
        assertNull(get(reader, "player"));
        assertTrue((Boolean) get(waiting, "stopped"));

        // Reusing the port keeps the URLs the app already holds valid.
        server = new ContentServer(port, messages, null);
        OnlinePlayer player = listen(reader);
        await("playing", () -> get(player, "volumeControl") != null && (Boolean) get(reader, "playing"));
        assertFalse((Boolean) get(player, "buffering"));
        await("progress", () -> player.playPosition > 0 && reader.markedRow() >= 0);
        // The clip is a 6-byte header plus 13-byte frames, each worth 20 ms, so a duration of 1000
        // ms means 50 frames and 656 bytes.
        assertEquals(ContentServer.clip(101, 1).length, player.duration / 20 * 13 + 6);

        key(FIRE);
        assertFalse(player.playing);
        assertTrue(player.pausedByUser);
        assertEquals(-1, reader.markedRow());
        key(FIRE);
        await("resumed", () -> get(player, "volumeControl") != null && (Boolean) get(reader, "playing"));
        key(LEFT);
        // One LEFT gives 75 and two RIGHT presses give 85, so the volume moves in steps of 5 from
        // a starting level of 80.
        assertEquals(75, ((VolumeControl) get(player, "volumeControl")).getLevel());
        key(RIGHT);
        key(RIGHT);
        assertEquals(85, ((VolumeControl) get(player, "volumeControl")).getLevel());

        playerMenu(2);
        assertFalse(player.wordSync);
        assertEquals(-1, reader.markedRow());
        playerMenu(2);
        assertTrue(player.wordSync);
        assertTrue(reader.markedRow() >= 0);

        playerMenu(0);
        assertTrue(player.hidden);
        // While the player is hidden, DOWN scrolls the reader, and picking listen again brings
        // back the same player.
        key(DOWN);
        assertEquals(1, get(reader, "offset"));
        assertSame(player, listen(reader));
        key(POUND);
        assertTrue(player.hidden);
        assertSame(player, listen(reader));
        int rows = ((Vector) get(reader, "rows")).size();
        for (int i = 0; i < rows; i++) {
            key(DOWN);
        }
        // A row's top is the title bar height, plus 2, plus (row index minus offset) times
        // lineHeight, and its bottom adds the font height. After scrolling fully down, the last
        // row must end above the player and less than one line above it.
        int lastRowTop = Globals.titleBarImage.getHeight() + 2 + (rows - 1 - (Integer) get(reader, "offset")) * Globals.lineHeight;
        int lastRowBottom = lastRowTop + Globals.font.getHeight();
        assertTrue(lastRowBottom + " is above the player, by less than a row", lastRowBottom <= player.areaY && lastRowBottom > player.areaY - Globals.lineHeight);

        await("the next range", () -> server.audioStarts.size() == 2);
        int next = server.audioStarts.get(1);
        // The second range must start past the first one's bytes and on a frame boundary: 6 + 2000
        // × 13 = 26006 passes both checks.
        assertTrue(next + " continues the first range in whole frames", next > 26000 && (next - 6) % 13 == 0);
        playerMenu(5);
        assertNull(get(reader, "player"));

        pick("下一页");
        awaitReader();
        pick("下一页");
        awaitReader();
        OnlinePlayer shortClip = listen(reader);
        // Played to its end, the short clip hides and removes the player.
        await("the end of the audio", () -> get(reader, "player") == null);
        assertTrue(shortClip.hidden);
        assertTrue(shortClip.playPosition > 0);

        // A 50000-byte clip, by the proxy route, whose answer breaks off after a block and part of
        // a frame, once that block has played: the rest is asked for from where it stopped.
        ServerSocket audio = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A 60 s timeout makes accept fail instead of hanging when no request comes.
        audio.setSoTimeout(60000);
        Globals.proxyHost = "127.0.0.1:" + audio.getLocalPort();
        HttpClient.useProxy = true;
        OnlinePlayer broken = listen(reader);
        Socket first = audio.accept();
        first.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 50000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The socket sends 6 + 200 × 13 + 4 = 2610 bytes, so startpos must equal exactly the
        // number of bytes received, partial frame included.
        first.getOutputStream().write(Arrays.copyOf(ContentServer.clip(101, 1), 6 + 200 * 13 + 4));
        await("a block plays", () -> (Boolean) get(reader, "playing"));
        await("and ends, buffering", () -> !(Boolean) get(reader, "playing") && (Boolean) get(broken, "buffering"));
        // A zero linger makes close reset the connection, so the answer breaks off before its
        // declared 50000 bytes.
        first.setSoLinger(true, 0);
        first.close();
        try (Socket second = audio.accept()) {
            String request = new BufferedReader(new InputStreamReader(second.getInputStream())).readLine();
            assertTrue(request, request.contains("&startpos=2610&"));
        }
    }
}
