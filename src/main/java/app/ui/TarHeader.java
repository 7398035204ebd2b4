package app.ui;

/**
 * Header of a TAR entry: the NUL-ended name of bytes 0 to 99 and the octal size of bytes 124
 * to 135.
 */
public final class TarHeader {
    StringBuffer name;
    long size;

    public static StringBuffer readName(byte[] buf) {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 100 && buf[i] != 0; i++) {
            name.append((char) (buf[i] & 255));
        }
        return name;
    }

    public static long readSize(byte[] buf) {
        long size = 0L;
        for (int i = 124; i < 136; i++) {
            if (buf[i] >= '0' && buf[i] <= '7') {
                size = (size << 3) + (buf[i] - '0');
            }
        }
        return size;
    }
}
