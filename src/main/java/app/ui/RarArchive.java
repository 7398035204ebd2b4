package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Lists a RAR archive.
 * After checking the RAR signature it reads the file headers one by one on a thread of its own
 * and makes a MenuCommand row for each entry; no data is unpacked.
 */
public final class RarArchive extends ArchiveEntry implements Runnable {
    private InputStream stream;
    private FileBrowserCanvas context;

    /**
     * Checks the signature and starts the reading thread. A wrong signature throws IOException.
     */
    public RarArchive(FileBrowserCanvas context, SeekableStream stream) throws IOException {
        this.stream = stream;
        this.context = context;
        byte[] array = new byte[20];
        this.stream.read(array);
        if (561144146L != readUnsigned(array, 0, 3)) {
            throw new IOException("Invalid RAR archive");
        }
        new Thread(this).start();
    }

    public final SeekableStream openStream(ArchiveEntry archiveEntry) {
        return null;
    }

    public final long size() {
        return -1L;
    }

    public final void run() {
        Vector entries = new Vector();
        this.context.session.listing = new FileListing(entries, this.context);
        byte[] header = new byte[32];
        try {
            while (true) {
                // the end of the file leaves no whole header to read
                if (this.stream.read(header) < header.length || (header[2] & 255) != 116) {
                    break;
                }
                long flags = readUnsigned(header, 3, 4);
                long packedSize = readUnsigned(header, 7, 10);
                if ((flags & 256L) == 256L) {
                    byte[] highSizes = new byte[8];
                    this.stream.read(highSizes);
                    packedSize = readUnsigned(highSizes, 0, 3) << 32 | packedSize;
                }
                long headSize = readUnsigned(header, 5, 6);
                long nameLen = readUnsigned(header, 26, 27);
                byte[] nameBytes = new byte[(int) nameLen];
                this.stream.read(nameBytes);
                final MenuCommand menuCommand = new MenuCommand(this.context);
                menuCommand.status = 0;
                menuCommand.name = menuCommand.target = new String(nameBytes).replace('\\', '/');
                menuCommand.sourceRef = null;
                menuCommand.type = 5;
                switch (menuCommand.name.charAt(menuCommand.name.length() - 1)) {
                    case 47: // '/'
                    case 92: // '\\'
                        menuCommand.typeCode = 2;
                        break;
                }
                entries.addElement(menuCommand);
                this.context.session.listing.addEntry(menuCommand);
                // the head size counts the eight size bytes of a large file, which are read already
                this.stream.skip(headSize - (nameLen + 32L) + packedSize - ((flags & 256L) == 256L ? 8 : 0));
            }
            this.context.session.listing.navigate(this.context.session.listing.path);
            return;
        } catch (IOException e) {
            FileBrowserCanvas.describeError(e);
            this.context.session.listing.navigate(this.context.session.listing.path);
            return;
        }
    }

    /**
     * Reads array[fromIndex..toIndex] as an unsigned little-endian value; out of range gives 0.
     */
    private static long readUnsigned(byte[] array, int fromIndex, int toIndex) {
        long n = 0L;
        if (fromIndex < 0 || toIndex >= array.length) {
            return 0L;
        }
        int v = 0;
        long mask = 0L;
        for (int m = fromIndex; m <= toIndex; m++, v++) {
            n |= (long) (((int) array[m] & 255) << (v << (1 + 1 + 1)));
            mask = mask << 8 | 255L;
        }
        return n & mask;
    }

}
