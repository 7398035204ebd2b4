/*
 * Presents an RMS record store as a seekable file of 10240-byte records numbered from 1, plus one
 * last record holding the total size as four little-endian bytes. A file offset maps to record
 * offset/10240+1 at offset%10240. One record at a time is cached in recordBuf; changes to it are
 * marked dirty and saved when another record is loaded or on close, so close must run for the last
 * write to persist. The static counters are shared by all instances.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreStream extends SeekableStream {
	
	public RecordStoreStream(String string, long l) {
		try {
			store = RecordStore.openRecordStore(string, true);
			int num = store.getNumRecords();
			// A store whose record count differs from l/10240 plus the size record is rebuilt from
			// scratch; l of 30720 expects four records, three zero-filled data records and the
			// size record.
			if(num == 0 || num != ((l/10240) + 1)) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(string);
				store = RecordStore.openRecordStore(string, true);
				totalSize = (int) l;
				byte[] filler = new byte[10240];
				for(int x = 0; x < (l/10240); x++) {
					store.addRecord(filler, 0, 10240);
				}
				// last record holds the total size
				byte[] bytes = new byte[4];
				bytes[0] = (byte)(totalSize);
				bytes[1] = (byte)(totalSize >>> 8);
				bytes[2] = (byte)(totalSize >>> 16);
				bytes[3] = (byte)(totalSize >> 24);
			
				store.addRecord(bytes, 0, 4);
			} else {
				// Only a four-byte last record sets totalSize; otherwise it stays 0.
				byte[] size = store.getRecord(num);
				if(size.length == 4) {
					totalSize = 0xFF & size[0] |
				       			 (0xFF & size[1]) << 8 |
				       			 (0xFF & size[2]) << 16 |
				       			 (0xFF & size[3]) << 24;
				}
			}
		} catch (RecordStoreNotOpenException e) {
			FileBrowserCanvas.describeError(e);
		} catch (InvalidRecordIDException e) {
			FileBrowserCanvas.describeError(e);
		} catch (RecordStoreException e) {
			FileBrowserCanvas.describeError(e);
		} catch (Throwable e) {
			FileBrowserCanvas.describeError(e);
		}
	}
	
	public RecordStore store;
	private int totalSize;
	public int position;
	private int currentRecord;
	private byte[] recordBuf;
	private boolean dirty;
	

	public final boolean canWrite() { 
		return true;
	}
	
    public final void truncate(long length) throws IOException {
		throw new IOException("Нельзя усекать RMS");
    }
    
	public final int read() {
		// b starts zeroed, so a read that copies nothing returns 0.
		byte[] b = new byte[1];
		read(b, 0, 1);
		return b[0] & 0xFF;
	}
	
	public final int getPosition() { 
		return position;
	}
	
	public final void writeBytes(byte[] bytes, int offset, int length) {
		bytesWritten += length;
		try {
			// offset is the file offset, while bytes are always taken from index 0; offset 10000
			// with length 25000 writes 240 bytes at the end of record 1, full records 2 and 3, and
			// the last 4280 bytes at the start of record 4.
			int record = (offset/10240)+1;
			byte[] buf = getRecord(record);
			int toWrite = 10240 - (offset%10240);
			if(toWrite > length) toWrite = length;
			System.arraycopy(bytes, 0, buf, offset%10240, toWrite);
			storeRecord(record, buf);
			record++;
			int copied = toWrite;
			length -=toWrite;
			// A remainder of exactly 10240 is left to the final step, which loads that record and
			// overwrites all of it.
			while(length > 10240) { 
				buf = new byte[10240];
				System.arraycopy(bytes, copied, buf, 0, 10240);
				storeRecord(record, buf);
				record++;
				copied+=10240;
				length-=10240;
			} 
			buf = getRecord(record);
			System.arraycopy(bytes, copied, buf, 0, length);
			storeRecord(record, buf);
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
	}
	
	public static long bytesRead = 0;
	private static long lastTotal = 0;
	public static long bytesWritten = 0;
	
	public static long bytesReadSinceLast() {
		long l = bytesRead - lastTotal;
		lastTotal = bytesRead;
		return l;
	}
	
	private byte[] getRecord(int index) throws RecordStoreException {
		// The cached record is returned as is; a dirty one is saved before another record replaces
		// it.
		if(index == currentRecord) return recordBuf;
		if(dirty) {
			store.setRecord(currentRecord, recordBuf, 0, recordBuf.length);
		}
		recordBuf = store.getRecord(index);
		currentRecord = index;
		return recordBuf;
	}
	private void storeRecord(int index, byte[] buf) throws RecordStoreException {
		// Only the cached record is replaced in memory; any other goes straight to the store.
		if(index == currentRecord) {
			recordBuf = buf;
			dirty = true;
		} else {
			store.setRecord(index, buf, 0, buf.length);
			
		}
	}
	
	
	public final int read(byte[] b, int off, int len) {
		int original = len;
		// The full requested length is counted, whether or not all of it is copied.
		bytesRead+=len;
		try {
			int record = ((position/10240)+1);
			byte[] buf = getRecord(record);
			int toWrite = Math.min((10240-(position%10240)),len);
			System.arraycopy(buf, position%10240, b, off, toWrite);
			record++;
			off+=toWrite;
			len-=(toWrite);
			position+=toWrite;
			while(len > 10240) {
				buf = getRecord(record);
				System.arraycopy(buf, 0, b, off, 10240);
				record++;
				off+=10240;
				len-=10240;
				position+=10240;
			}
			if(len > 0) {
				buf = getRecord(record);
				System.arraycopy(buf, 0, b, off, len);
				position+=len;
				len-= (len);
			}
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
		// If an exception stops the copy, the result counts only the bytes copied before it.
		return original - len;
	}
	
	public final int readPrev() {
		bytesRead++;
		// Moves back two bytes and reads one forward, so the position ends one byte before where
		// it started.
		position -= 2;
		return read();
	}
	
	public final void close() {
		try {
			if(dirty) {
				store.setRecord(currentRecord, recordBuf, 0, recordBuf.length);
				dirty = false;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
	}
	
	public final int skip(int len) {
		position += len;
		return len;
	}
	public final int available() {
		return totalSize - position;
	}
	public final void seek(int offset) {
		position = offset;
	}
	public final int size() {
		return totalSize;
	}
	
	
}
