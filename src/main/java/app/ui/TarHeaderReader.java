/*
 * Walks a TAR stream one 512-byte header block at a time. Each nextEntry call first skips the
 * previous entry's data, rounded up to whole blocks, then reads the next block. atEnd latches on
 * the end of the stream or on an all-zero block, after which every call returns null.
 */
package app.ui;

/**
 * Reads TAR headers: each 512-byte header block from the SeekableStream becomes a TarEntry, after
 * the previous entry's data blocks are skipped; the stream's end or an all-zero block stops it.
 */
public final class TarHeaderReader {
    private boolean atEnd;
    private TarEntry currentEntry;
    private SeekableStream stream;
    private int blockSize;

    public TarHeaderReader(SeekableStream stream) {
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
            // Rounds up to whole blocks: a size of 1000 gives (1000 + 511) / 512 = 2, so 1024
            // bytes are skipped.
            int n = ((int) this.currentEntry.header.size + (this.blockSize - 1)) / this.blockSize;
            if (n > 0) {
                this.stream.skip(n * this.blockSize);
            }
        }
        byte[] buf = new byte[this.blockSize];
        int offset = 0;
        int remaining = this.blockSize;
        // Loops because a single read may return fewer bytes than asked for.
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
                if (buf[i] != 0) {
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
                // The stream now sits just past the header, which TarEntry records as the data
                // offset. An unsupported header gives null, and that ends the caller's loop.
                this.currentEntry = new TarEntry(buf, this.stream);
            } catch (Exception e) {
                this.currentEntry = null;
            }
        }
        return this.currentEntry;
    }
}
