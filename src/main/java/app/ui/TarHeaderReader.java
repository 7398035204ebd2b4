package app.ui;

/**
 * TAR 头读取器。从底层 SeekableStream 逐个读取 512 字节的头块并返回 TarEntry，
 * 先跳过上一个条目的数据块；遇到流结束或全零块时停止。
 */
public final class TarHeaderReader {
    private boolean atEnd;
    private TarEntry currentEntry;
    private SeekableStream stream;
    private int blockSize;

    public TarHeaderReader(SeekableStream stream) {
        this.atEnd = false;
        this.currentEntry = null;
        this.stream = null;
        this.blockSize = 512;
        this.stream = stream;
        this.atEnd = false;
        this.currentEntry = null;
        this.blockSize = 512;
    }

    public final TarEntry nextEntry() {
        if (this.atEnd) {
            return null;
        }
        if (this.currentEntry != null && this.currentEntry.header.size > 0L) {
            int n = ((int) this.currentEntry.header.size + (this.blockSize - 1)) / this.blockSize;
            if (n > 0) {
                this.stream.skip(n * this.blockSize);
            }
        }
        byte[] buf = new byte[this.blockSize];
        int offset = 0;
        int remaining = this.blockSize;
        while (remaining > 0) {
            int n = this.stream.read(buf, offset, remaining);
            if (n == -1) {
                this.atEnd = true;
                break;
            }
            offset += n;
            remaining -= n;
        }
        if (!this.atEnd) {
            this.atEnd = true;
            int i = 0;
            while (i < buf.length) {
                if ((int) buf[i] != 0) {
                    this.atEnd = false;
                    break;
                }
                i++;
            }
        }
        if (this.atEnd) {
            this.currentEntry = null;
        } else {
            try {
                this.currentEntry = new TarEntry(buf, this.stream);
            } catch (Exception e) {
                this.currentEntry = null;
            }
        }
        return this.currentEntry;
    }
}
