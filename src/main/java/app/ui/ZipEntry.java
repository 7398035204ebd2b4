/*
 * Holds the fields of one ZIP archive entry: name, method, flags, offset and sizes. openStream
 * always throws an undeclared checked Exception through rethrow. size reports the size only when
 * bit 0 of flags is set, otherwise -1.
 */
package app.ui;

public final class ZipEntry extends ArchiveEntry {
	
	public ZipEntry(String name) {
		super();
		this.name = name;
	}
	
	public final SeekableStream openStream(ArchiveEntry entry) {
		throw ZipEntry.<RuntimeException>rethrow(new Exception("NullPointer"));
	}
	
	long compressedSize = -1;
	short flags = 0;
	short method = -1;
	int offset;
	int  size;
	
	public final long size() {
		if((this.flags & 1) != 0) {
			return size;
		} else {
			return -1;
		}
	}
	
	private String name;


	public final String toString() {
		return name;
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
