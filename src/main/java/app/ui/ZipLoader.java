/*
 * Reads a ZIP archive's central directory on a background thread and publishes its entries as a
 * browsable listing. Later it hands back the data of a single entry as an in-memory stream. The
 * constructor starts the thread; run() finds the end-of-central-directory record, walks each
 * central header, builds a MenuCommand/ZipEntry pair per entry and reports progress through
 * owner.progress. openStream() relies on the offsets and sizes recorded during that walk, so it
 * refuses to run until progress has dropped below zero.
 */
package app.ui;

import java.io.IOException;
import java.util.Vector;

public final class ZipLoader extends ArchiveEntry implements Runnable {
    /**
     * Holds the MenuCommands for file entries only; directory entries are never added. The same
     * Vector is handed to the FileListing, so entries appended during the walk appear in the
     * listing.
     */
    private Vector entries;
    private SeekableStream stream;
    public static int readMode;
    private FileBrowserCanvas owner;


    public ZipLoader(FileBrowserCanvas tabs, SeekableStream stream) {
        this.owner = tabs;
        this.stream = stream;
        stream.size();

        // Parsing runs on its own thread, so callers return at once and watch owner.progress
        // instead of waiting.
        new Thread(this).start();
    }


    public final void run() {
        try {
            EndOfCentralDirectory eocd;
            int offset = (eocd = new EndOfCentralDirectory(this.stream)).offset;
            short entryCount = eocd.entryCount;
            if (eocd.comment != null && eocd.comment.length() > 0) {
                MainCanvas.toast.addMessage(new StringBuffer("Комментарий: ").append(eocd.comment).toString());
            }


            this.entries = new Vector(24);
            // The listing is created before any header is read, so even a failed walk leaves a
            // listing holding whatever entries were read up to that point.
            this.owner.session.listing = new FileListing(this.entries, this.owner);

            if (offset < 0) throw new IOException("File ZIP corrupt");
            this.stream.seek(offset);

            int entryIndex = 0;

            try {


                for (; entryIndex < entryCount; ++entryIndex) {
                    // Each central header must start with this signature; any mismatch stops the
                    // walk through the inner catch.
                    if (this.readUnsignedInt32() != 33639248) {
                        throw new IOException("Wrong Central Directory signature");
                    }

                    // Another thread sets progress to -2 to cancel; returning here skips the final
                    // navigate and leaves progress unchanged.
                    if (this.owner.progress == -2) {
                        return;
                    }

                    this.stream.skip(4);
                    short flags = (short) this.readUnsignedShort();
                    int method = this.readUnsignedShort();
                    this.readUnsignedInt32();
                    int crc = this.readUnsignedInt32();
                    int compressedSize = this.readUnsignedInt32();
                    int size = this.readUnsignedInt32();
                    int nameLength = this.readUnsignedShort();
                    int extraLength = this.readUnsignedShort();
                    int commentLength = this.readUnsignedShort();
                    this.stream.skip((long) 8); // disk number start, internal and external file attributes


                    int localNameOffset = this.readUnsignedInt32();
                    String name = this.readName(nameLength);
                    MenuCommand menuCommand = new MenuCommand(this.owner);
                    ZipEntry zipEntry = new ZipEntry(name);
                    menuCommand.sourceRef = zipEntry;
                    // Stored entries get status 1 and deflate or deflate64 entries get 2; anything
                    // else gets 0, and so do zero-sized entries. Encryption overrides all of these
                    // with 3.
                    menuCommand.status = (byte) (method == 0 ? 1 : (method == 8 || method == 9 ? 2 : 0));
                    if (size <= 0 || compressedSize <= 0) {
                        menuCommand.status = 0;
                    }

                    boolean encrypted;
                    // Bit 0 marks classic encryption and bit 6 marks strong encryption in the
                    // general-purpose flags.
                    if (!((flags & 1) == 0 & (flags & 64) == 0)) {
                        encrypted = true;
                    } else {
                        encrypted = false;
                    }

                    if (encrypted) {
                        menuCommand.status = 3;
                    }

                    menuCommand.target = name;
                    menuCommand.name = name;
                    menuCommand.type = 5;
                    menuCommand.imageIndex = crc;

                    if (name.endsWith("/")) {
                        menuCommand.typeCode = 4;
                    } else {
                        this.entries.addElement(menuCommand);
                    }

                    // Progress is per-mille: entry 3 of 12 gives 3*1000/12 = 250.
                    this.owner.progress = entryIndex * 1000 / entryCount;

                    // An unsupported method aborts the whole walk after this entry was already
                    // listed; the inner catch reports it and the listing still opens.
                    if (method != 0 && method != 8 && method != 9) {
                        throw new IllegalArgumentException();
                    }
                    zipEntry.method = (short) method;
                    zipEntry.flags |= 4;
                    zipEntry.size = size;
                    zipEntry.flags |= 1;

                    // readUnsignedInt32 returns a signed int, so sizes of 2 GiB or more come back
                    // negative; masking restores the unsigned value.
                    zipEntry.compressedSize = compressedSize & 4294967295L;
                    zipEntry.flags |= 8;
                    if (extraLength > 0) {
                        this.stream.skip((long) extraLength);
                    }

                    if (commentLength > 0) {
                        this.stream.skip(commentLength);
                    }

                    // The local header stores the name length at byte 26, so openStream can seek
                    // here, read the two length fields and skip to the data.
                    zipEntry.offset = localNameOffset + 26;
                }
            } catch (Exception err) {
                FileBrowserCanvas.describeError(err);
            }

            // Only reached after a complete or failed walk, never after a cancel; it refreshes the
            // current view and sets progress to -1, marking the archive ready.
            this.owner.session.listing.navigate(this.owner.session.listing.path);
            this.owner.progress = -1;
        } catch (Throwable error) {
            FileBrowserCanvas.describeError(error);
        }
    }


    private int readUnsignedShort() throws IOException {
        int high;
        int low = stream.read();
        if ((high = stream.read()) == -1) {
            throw new IOException();
        }

        // Little-endian: bytes 0x34, 0x12 give 0x1234. End of stream is detected only on the
        // second byte.
        return low & 255 | (high & 255) << 8;
    }


    private int readUnsignedInt32() throws IOException {
        int byte0 = stream.read();
        int byte1 = stream.read();
        int byte2 = stream.read();
        int byte3;
        if ((byte3 = stream.read()) == -1) {
            throw new IOException();
        }

        // Little-endian over four bytes, so bytes 1,0,0,0 give 1. A top byte of 128 or more yields
        // a negative int.
        return byte0 & 255 | (byte1 & 255) << 8 | (byte2 & 255 | (byte3 & 255) << 8) << 16;
    }


    private String readName(int len) {
        if (len > 0) try {
            char[] chars = new char[len];
            int i = 0;
            int b;

            while (i < len) {
                b = stream.read() & 255;
                chars[i++] = (char) b;
            }

            // CP866 Cyrillic bytes to Unicode; unmapped high bytes become a space
            for (i = 0; i < len; ++i) {
                // Worked mapping: 128 becomes 16+1024 = U+0410, 224 becomes 64+1024 = U+0440, 240
                // becomes U+0401, and bytes 176 to 223 or 242 and up become -992+1024 = 32.
                int offset = 0;
                if ((b = chars[i]) >= 128) {
                    offset = 1024;
                    if (b < 176) {
                        b -= 112;
                    } else if (b >= 224 && b < 240) {
                        b -= 160;
                    } else if (b == 240) {
                        b = 1;
                    } else if (b == 241) {
                        b = 81;
                    } else {
                        b = -992;
                    }
                }

                chars[i] = (char) (b + offset);
            }

            return new String(chars);
        } catch (Exception ignored) {
        }

        // Reached for a zero length or a read failure, giving an empty name.
        return new String();
    }


    public final long size() {
        return 0L;
    }

    public final SeekableStream openStream(ArchiveEntry archiveEntry) throws IOException {
        ZipEntry zipEntry;
        byte[] data;
        if ((zipEntry = (ZipEntry) archiveEntry) == null) {
            return null;
        } else if (owner.progress >= 0) {
            throw new IOException("File is not loaded yet");
        } else {
            if (zipEntry.compressedSize < 0L || zipEntry.compressedSize > stream.size() || zipEntry.size() < 0) {
                throw new IOException("File ZIP corrupt");
            }
            stream.seek(zipEntry.offset);
            int nameLength = this.readUnsignedShort();
            // The second short is the extra-field length; skipping both lengths lands on the
            // entry's data.
            stream.skip(nameLength + this.readUnsignedShort());
            switch (zipEntry.method) {
                case 0:
                    data = new byte[(int) zipEntry.compressedSize];
                    stream.read(data);
                    return new MemoryStream(data);
                case 8:
                    byte[] packed = new byte[(int) zipEntry.compressedSize];
                    stream.read(packed);

                    // The declared uncompressed size is passed as the expected output length.
                    // Method 9 is accepted while listing but falls to the default case here.
                    return new MemoryStream(HuffmanInflater.inflate(packed, (int) zipEntry.size()));
                default:
                    throw new IOException("Method not support");
            }
        }
    }
}
