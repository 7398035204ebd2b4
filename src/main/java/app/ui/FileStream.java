/*
 * Reads a JSR-75 file through a 1024-byte buffer with random access and backward reads, and writes
 * bytes at an offset. pos is the file offset just past the buffered bytes, bufLen the number of
 * bytes held and bufPos the next one to return, so the logical position is pos minus the unread
 * buffered bytes. Backward seeks reopen the input stream and skip forward from zero, timing this
 * in lastSeekMillis. The static counters total bytes across every instance.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileStream extends SeekableStream {
	
	public FileStream(FileConnection file) {
		super();
		this.file = file;
		this.bufSize = defaultBufSize;
		
		buffer = new byte[bufSize];
		// The input stream is opened before the size is read; a failing fileSize is rethrown
		// unchecked.
		seek(0);
		
		try {
			size = (int) file.fileSize();
		} catch (IOException e) {
			throw FileStream.<RuntimeException>rethrow(e);
		}
	}
	
	public final int getPosition() {
		// For example pos 1024, bufLen 1024 and bufPos 100 give position 100.
		return pos - (bufLen - bufPos);
	}
	
	public final boolean canWrite() {
		return file.canWrite();
	}
	
	public final void truncate(long length) {
		size = (int) length;
		try {
			file.truncate(length);
		} catch (IOException e) {
			throw FileStream.<RuntimeException>rethrow(e);
		}
	}
	
	public final void writeBytes(byte[] bytes, int offset, int length) {
		try {
			// The emulator's openOutputStream(offset) cuts the file at the offset, which JSR-75
			// does not, so what follows the written bytes is read first and written after them.
			byte[] tail = new byte[size > offset + length ? size - offset - length : 0];
			seek(offset + length);
			read(tail);
			close();
			
			OutputStream output = file.openOutputStream(offset);
			
			output.write(bytes, 0, length);
			output.write(tail);
			bytesWritten += length;
			if (offset + length > size) size = offset + length;
			output.flush();
			output.close();
			
			// the buffer holds the bytes from before the write, so the stream is opened again
			bufLen = 0;
			seek(0);
		} catch (IOException e) {
			throw FileStream.<RuntimeException>rethrow(e);
		}
	}
	
	public final int size() {
		return size;
	}
	
	private void update() {
		try {
			bufLen = stream.read(buffer);
			pos += bufLen;
			bufPos = 0;
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
	}
	
	public final int readPrev() {
		int r = -1;
		try {
			// With no buffered byte before bufPos, the window moves back up to bufSize bytes and
			// is refilled to end at or past the old position; at position 3000 it seeks to 1976,
			// reads 1024 bytes up to pos 3000 and sets bufPos 1024, returning byte 2999.
			if(bufPos <= 0 || bufLen <= 0) {
				// near the start the buffer begins at 0 and ends past the position
				int position = getPosition();
				seek(position > bufSize ? position - bufSize : 0);
				update();
				bufPos = bufLen - (pos - position);
			}
			if(bufPos > 0 && bufLen > 0) r =  buffer[--bufPos] & 0xFF;
			else r =  -1;
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
		
		bytesRead++;
		return r;
	}
	
	public final int read() {
		int r = -1;
		try {
			// available counts both the file bytes past pos and the unread buffered ones, so
			// reading stops at size.
			if(available() <= 0) return -1;
			if(bufPos>=bufLen || bufLen <= 0) {
				update();
			}
			if(bufPos<bufLen) r =  buffer[bufPos++] & 0xFF;
			else r =  -1;
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
		
		bytesRead++;
		return r;
		
	}
	
	public final void seek(int position) {
		// A target inside the buffered window from pos-bufLen to pos only moves bufPos; a later
		// target skips forward; an earlier one needs a fresh stream, since the input stream cannot
		// go back.
		if(bufLen > 0 && position >= pos - bufLen && position <= pos) {
			bufPos = bufLen - (pos - position);
			return;
		}
		
		if(position > pos) {
			bufPos = bufLen;
			// Setting bufPos to bufLen marks the buffer used up, so skip passes the whole distance
			// to the stream.
			skip(position-pos);
			return;
		}
		
		long t = System.currentTimeMillis();

		if(stream != null) close();

		try {
			stream = file.openInputStream();
		} catch (IOException e) {
			throw FileStream.<RuntimeException>rethrow(e);
		}
		pos = bufPos = bufLen = 0;

		skip(position);

		lastSeekMillis = (System.currentTimeMillis() - t);
	}
	
	public final int skip(int length) {
		try {
			// A skip past the buffered bytes drops the buffer and skips the rest on the stream;
			// the result counts the buffered bytes passed plus what the stream skipped, which may
			// be fewer than asked.
			if(length <= 0 || bufPos+length > bufLen) {
				int skipped = (int) stream.skip(
					length - (bufLen - bufPos)
				);
				pos += skipped;
				int r = skipped + (bufLen - bufPos);
				bufLen = 0;
				bufPos = 0;
				return r;
			} else {
				int r = length;
				bufPos += length;
				return r;
			}
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
		return 0;
	}
	
	/**
	 * Returns the bytes read by all FileStreams since the previous call and moves the mark to now.
	 */
	public static long bytesReadSinceLast() {
		long l = bytesRead - lastTotal;
		lastTotal = bytesRead;
		return l;
	}
	public final int read(byte[] buf, int buffStart, int length) {
		int len = 0;
		int toRead = 0;
		
		try {
			if(available() <= 0) return -1;
			if(bufPos >= bufLen || bufLen <= 0) {
				update();
			}
			// The buffer's bytes are copied first; any rest is read straight from the stream,
			// bypassing the buffer, so one call can return fewer bytes than asked.
			toRead = length > bufLen - bufPos
				? bufLen - bufPos
				: length;
				
			System.arraycopy(buffer, bufPos, buf,
				buffStart, toRead);
				
			bufPos += toRead;
			
			if(length-toRead > 0) {
				len = stream.read(buf,
					buffStart + toRead,
					length-toRead
				);
				// the end of the file gives -1, which is no byte
				if (len < 0) len = 0;
				bufLen = bufPos = 0;
			}
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
		
		pos += len;
		
		bytesRead += (len+toRead);
		return len + toRead;
	}
	
	public final void close() {
		try {
			stream.close();
		} catch (Exception e) {}
	}
	
	public final int available() {
		// For example size 5000, pos 3000 and 24 unread buffered bytes give 2024.
		return size - pos + (bufLen-bufPos);
	}

	public final int read(byte[] buf) {
		return read(buf, 0, buf.length);
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private FileConnection file;
	private InputStream stream;
	private int size;
	private int pos;
	private int bufSize;
	private byte[] buffer;
	private int bufLen;
	private int bufPos;
	private static int defaultBufSize = 1024;
	public static long bytesRead = 0;
	private static long lastTotal = 0;
	public static long lastSeekMillis = 0;
	private static long bytesWritten = 0;

}
