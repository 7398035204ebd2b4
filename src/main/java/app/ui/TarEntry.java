package app.ui;

/**
 * TAR 归档条目：保存解析出的头信息以及数据在流中的偏移。
 * 只接受无魔数（全零）或 "ustar" 魔数的头，否则抛出异常。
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

    // 不声明受检异常而直接重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
