/*
 * Locates the ZIP end-of-central-directory record by scanning a stream backwards for its
 * signature, then reads the entry count, the central directory offset and the archive comment into
 * public fields; offset stays -1 if no signature is found.
 */
package app.ui;

public final class EndOfCentralDirectory {

	public short entryCount;
	public int offset = -1;
	public String comment = "";
	public SeekableStream stream;
	public int commentOffset = 0;
	
	public EndOfCentralDirectory(SeekableStream stream) {
		this.stream = stream;
		int count = stream.size() >= 65557 ? 65557 : stream.size();
		// Starting at size-18 makes the first readPrev return byte size-19, where the last
		// signature byte lies when the record sits at the very end with an empty comment; the scan
		// covers at most 65557 bytes.
		stream.seek(stream.size()-18);
		// scan backwards for the "PK\5\6" signature
		while(count-- > 0) {
			if(stream.readPrev() != 0x06) continue;
			if(stream.readPrev() != 0x05) continue;
			if(stream.readPrev() != 0x4B) continue;
			if(stream.readPrev() != 0x50) continue;
				
			try {
				// The four readPrev calls leave the position at the signature's first byte, so
				// skipping 8 passes the signature and two disk numbers; multi-byte fields are read
				// little-endian.
				stream.skip(8); 
				entryCount = (short)(stream.read() | stream.read() << 8);
				stream.skip(6);
				offset = stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
				// commentOffset is the position of the two-byte comment length that comes just
				// before the comment text.
				commentOffset = stream.getPosition();
				byte[] bytes = new byte[stream.read() | stream.read() << 8];
				stream.read(bytes);
				comment = TagParser.bytesToString(bytes, bytes.length).trim();
			} catch (Exception e) {
				FileBrowserCanvas.describeError(e);
			}
			
			return;
		}
	}
}
