package app.ui;

/**
 * Entry of a TAR archive: the parsed header and the offset of its data in the stream.
 * Only a header with no magic (all zero) or the "ustar" magic is taken; any other throws.
 */
public final class TarEntry extends ArchiveEntry {
    TarHeader header;
    protected int dataOffset;

    public TarEntry(byte[] buf, SeekableStream stream) {
        this.header = new TarHeader();
        try {
            this.dataOffset = stream.getPosition();
            if (buf[257] == 0 && buf[258] == 0 && buf[259] == 0
                    && buf[260] == 0 && buf[261] == 0
                    || buf[257] == 117 && buf[258] == 115 && buf[259] == 116
                    && buf[260] == 97 && buf[261] == 114) {
                this.header.name = TarHeader.readName(buf);
                this.header.size = TarHeader.readSize(buf);
                return;
            }
            throw new Exception("Not support");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final long size() {
        return this.header.size;
    }

    public final SeekableStream openStream(ArchiveEntry archiveEntry) {
        try {
            throw new Exception("NullPointer");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
