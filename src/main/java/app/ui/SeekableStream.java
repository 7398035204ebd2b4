/*
 * Common contract for random-access byte streams over files, memory or record stores: callers
 * seek, read forward or backward with readPrev, and write at an absolute offset. Reads declare no
 * checked exceptions.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {
	
	public abstract int size();
	public abstract void close(); 
	public abstract int skip(int length);
	public abstract void seek(int offset);
	public abstract int available();
	public abstract int  read();
	public abstract int  readPrev();
	public abstract int read(byte[] bytes, int offset, int length);
	public abstract void writeBytes(byte[] bytes, int offset, int length) throws IOException;
    public abstract boolean canWrite();
    public abstract int getPosition();
    public abstract void truncate(long position) throws IOException;

	public int read(byte[] bytes) {
		return read(bytes, 0, bytes.length);
	}
	
	public final void write(byte[] bytes, int offset) throws IOException {
		// The whole array is written starting at the absolute stream offset given.
		writeBytes(bytes, offset, bytes.length);
	}
}
