/*
 * Lists a TAR stream on a thread of its own. It installs a new FileListing on the session, turns
 * each TarEntry that TarHeaderReader returns into a MenuCommand row, then navigates to the
 * listing's path. openStream copies one entry's bytes into a MemoryStream.
 */
package app.ui;

import java.util.Vector;

/**
 * Lists a TAR archive. On a thread of its own it reads each entry header with TarHeaderReader and
 * makes a MenuCommand row for it; openStream reads an entry's data into a memory stream.
 */
public final class TarArchive extends ArchiveEntry implements Runnable {
    private SeekableStream stream;
    private TarHeaderReader headerReader;
    private FileBrowserCanvas context;

    public TarArchive(FileBrowserCanvas context, SeekableStream stream) {
        this.context = context;
        this.stream = stream;
        this.stream.size();
        new Thread(this).start();
    }

    public final SeekableStream openStream(ArchiveEntry archiveEntry) {
        int dataOffset = ((TarEntry) archiveEntry).dataOffset;
        long length = archiveEntry.size();
        // Clamps the length to the bytes left after the entry's data offset, and to at least zero:
        // a size of 1000 with only 600 bytes remaining reads 600.
        long available = this.stream.size() - (long) dataOffset;
        if (length > available) {
            length = available;
        }
        if (length < 0L) {
            length = 0L;
        }
        byte[] array = new byte[(int) length];
        this.stream.seek(dataOffset);
        this.stream.read(array);
        return new MemoryStream(array);
    }

    public final long size() {
        return -1L;
    }

    public final void run() {
        this.headerReader = new TarHeaderReader(this.stream);
        Vector entries = new Vector();
        // The listing is installed before any header is read, so addEntry below can add rows to it
        // one by one as they are found.
        this.context.session.listing = new FileListing(entries, this.context);
        try {
            TarEntry tarEntry;
            while ((tarEntry = this.headerReader.nextEntry()) != null) {
                MenuCommand menuCommand = new MenuCommand(this.context);
                menuCommand.status = 1;
                menuCommand.name = (menuCommand.target = tarEntry.header.name.toString()).replace('\\', '/');
                // Keeps the TarEntry on the row, where its dataOffset and size are what openStream
                // reads.
                menuCommand.sourceRef = tarEntry;
                menuCommand.type = 5;
                if (menuCommand.name.endsWith("/")) {
                    menuCommand.typeCode = 2;
                }
                entries.addElement(menuCommand);
                this.context.session.listing.addEntry(menuCommand);
            }
            // Navigation runs on both the normal and the error path, so whatever rows were read
            // before a failure are still shown.
            this.context.session.listing.navigate(this.context.session.listing.path);
        } catch (Throwable throwable) {
            FileBrowserCanvas.describeError(throwable);
            this.context.session.listing.navigate(this.context.session.listing.path);
        }
    }

}
