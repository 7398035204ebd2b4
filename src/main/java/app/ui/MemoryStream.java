/*
 * Seekable stream over an in-memory byte array, readable forward and backward, while writeBytes
 * and truncate always throw IOException. count is the number of valid bytes and pos the read
 * position.
 */
package app.ui;

import java.io.IOException;

public final class MemoryStream extends SeekableStream {
	
	public MemoryStream() {
		super();
		buf = new byte[1024];
		count = 0;
	}
	
	public MemoryStream(byte[] array) {
		super();
		// The given array is wrapped without copying, so later changes to it are seen here.
		buf = array;
		pos = 0;
		this.count = buf.length;
	}
	
	public final int read() {
		if(pos < count) {
            return buf[pos++] & 0xff;
		} else {
			return -1;
		}
	}
	
	public final int readPrev() {
		if(pos > 0) {
            return buf[--pos] & 0xff;
		} else {
			return -1;
		}
	}
	
	
	public final int read(byte[] bytes, int offset, int length) {
		if (bytes == null) {
			throw new NullPointerException();
		} else if (offset < 0 || length < 0 || length > bytes.length - offset) {
			throw new IndexOutOfBoundsException();
		}
		// The result is -1 only when already at the end; a request past count is cut to the bytes
		// left.
		if (pos >= count) return -1;
		if ((pos + length) > count) length = (count - pos);
		if (length <= 0) return 0;
		System.arraycopy(buf, pos, bytes, offset, length);
		pos += length;
		return length;
	}
	
	
	public final int getPosition() {
		return pos;
	}
	
	
	public final boolean canWrite() {
		return false;
	}
	
	
	public final void truncate(long lenght) throws IOException {
		throw new IOException("Нельзя записывать файл в heap");
	}
	
	
	public final void writeBytes(byte[] bytes, int offset, int lenght) throws IOException {
		throw new IOException("Нельзя записывать файл в heap");
	}
	
	
	/**
	 * seek sets the offset without bounds; read and readPrev check it against count and zero.
	 */
	public final void seek(int offset) {
		pos = offset;
	}
	
	
	public final int skip(int length) {
		if (pos + length > count) length = count - pos;
		pos += length;
		return length;
	}
	
	
	public final int available() {
		return count - pos;
	}
	
	
	public final int size() {
		return count;
	}
	
	
	public final void close() {  
		buf = null;
	}
	
	
	public final byte byteAt(int index) {  
		// This checks the array length rather than count, so bytes beyond the valid data can be
		// returned.
		if (index < buf.length) return buf[index];
		return -1;
	}
	
	
	public final void setByte(int index, byte data) {
		if (index >= buf.length) {
			// The array grows to index plus the old length plus 1024 and count moves past index;
			// length 1024 and index 1500 give 3548 bytes and count 1501. A write inside the array
			// leaves count alone.
			final byte[] by = new byte[index + buf.length + 1024];
			System.arraycopy(buf, 0, by, 0, buf.length);
			buf = by;
			count = index + 1;
		}
		buf[index] = data;
	}  
	

	public byte buf[];
	private int pos;
	public int count;
}
