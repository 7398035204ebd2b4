package app.ui;

import java.io.IOException;

/**
 * 归档对象的抽象基类，由 RarArchive、TarArchive 与 TarEntry 继承。
 */
public abstract class ArchiveEntry {
    public abstract long size();
    public abstract SeekableStream openStream(ArchiveEntry entry) throws IOException;
}
