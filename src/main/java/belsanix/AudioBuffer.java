/*
 * A fixed-size ring of bytes that one thread fills with write while another drains it with read.
 * Besides the pending bytes, it counts bytes already read that still sit just behind head, so
 * moveBack can rewind over them. Every method that touches the ring is synchronized on the buffer,
 * so writer and reader share one lock. Writes must stay within free() and reads within size(),
 * because the loops do not check.
 */
package belsanix;

//环形音频缓冲区：下载线程写入，播放时读出；已播放而未被覆盖的数据可以退回
public class AudioBuffer {
    private byte[] data;
    private int head; // 读出位置
    private int end; // 写入位置
    private int size; // 待播放的字节数
    /**
     * Never more than free(), because played bytes can only sit in slots that nothing pending
     * occupies.
     */
    private int played; // 头部之前已播放且未被覆盖的字节数

    public AudioBuffer(int capacity) {
        data = new byte[capacity];
    }

    public synchronized void write(byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            data[end] = src[i];
            end = (end + 1) % data.length;
        }
        size += len;
        // New data fills the oldest slots behind head, so the span that can be rewound shrinks to
        // what is still free. For example, capacity 10, size 4 and played 6, then writing 3,
        // leaves free 3 and played 3.
        played = Math.min(played, free());
    }

    public synchronized void read(byte[] dst, int len) {
        for (int i = 0; i < len; i++) {
            dst[i] = data[head];
            head = (head + 1) % data.length;
        }
        size -= len;
        played = Math.min(played + len, free());
    }

    public synchronized int size() {
        return size;
    }

    public synchronized int free() {
        return data.length - size;
    }

    public synchronized boolean isFull() {
        return size == data.length;
    }

    public synchronized int head() {
        return head;
    }

    public synchronized int end() {
        return end;
    }

    //从from向前到to的字节数
    public int distance(int from, int to) {
        // Example with capacity 10: from 8 to 2 gives (2 - 8 + 10) % 10 = 4.
        return (to - from + data.length) % data.length;
    }

    //退回已播放的数据，按整帧
    public synchronized void moveBack(int bytes, int frameSize) {
        int n = Math.min(bytes, played);
        // Rounds down to a whole frame: bytes 10, played 9 and frameSize 4 give n 8.
        n -= n % frameSize;
        if (n > 0) {
            head = (head - n + data.length) % data.length;
            size += n;
            played -= n;
        }
    }

    //跳过待播放的数据，按整帧
    public synchronized void moveForward(int bytes, int frameSize) {
        int n = Math.min(bytes, size);
        n -= n % frameSize;
        if (n > 0) {
            head = (head + n) % data.length;
            size -= n;
            played = Math.min(played + n, free());
        }
    }

    public synchronized void release() {
        data = null;
    }
}
