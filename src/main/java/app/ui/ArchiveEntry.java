package app.ui;

import java.io.IOException;

/**
 * Abstract base of the archive objects, extended by RarArchive, TarArchive and TarEntry.
 */
public abstract class ArchiveEntry {
    public abstract long size();
    public abstract SeekableStream openStream(ArchiveEntry entry) throws IOException;
}
