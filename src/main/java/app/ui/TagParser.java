/*
 * Reads tag fields from a media or archive file into an options form, and writes edited values
 * back in place. The constructor picks a parser by type code. Code 1 walks m4a atoms, and code 2
 * reads an ID3v1 block at the file end, then ID3v2 frames at the start. Code 3 reads a ZIP end
 * record, and code 5 checks a fixed signature in a THM file. Each parser adds form rows and
 * records in positions and lengths where every editable value sits in the file. save reads those
 * rows back by index and overwrites the same spans, so form row order must match the order in
 * which values were read.
 */
package app.ui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

// Reads and edits the tags of m4a (atoms), mp3 (ID3v1 / ID3v2), ZIP and THM files.
public final class TagParser {
	// 25 max
	private int[] positions, lengths;

	/**
	 * Set from canWrite; only when true are rows added with 1 as the last addItem argument.
	 */
	private boolean writable;

	private SeekableStream file;
	private int type;
	private OptionsMenu form;

	// =========== for [ID3v1] ===========
	private byte[] id3v1Buffer;
	public String[] tagValues; // title, artist, album
	/**
	 * Offset of the ID3v1 block, file size minus 128; save writes id3v1Buffer back there.
	 */
	private int tagOffset;
	Image cover = null;
	// ======================================================

	// =========== ZIP File ===========
	private EndOfCentralDirectory zipArchive;
	// ================================

	// ========== m4a atom info. ============
	private int dataCount = 0;
	private String atomName;
	/**
	 * Size of the atom whose header was read last, header included; each readAtomHeader overwrites
	 * it.
	 */
	private int atomSize;
	private byte[] atomType = new byte[4]; // MP4 tag atom, ilst, apID, \u00A9nam etc..
	// ======================================

	public TagParser(SeekableStream f, int type, OptionsMenu form) throws IOException {
		this.form = form;
		file = f;
		writable = file.canWrite();
		file.seek(0);
		positions = new int[25];
		lengths = new int[25];
		this.type = type;
		parse();
	}

	private void parse () throws IOException {
		switch (type) {
			case 1: // === m4a tag-atom ===
{ tagValues = new String [3];
 // Each findAtom leaves the stream just past the matched header, so the next call searches among
 // that atom's children.
 findAtom("moov");
 findAtom("udta");
 findAtom("meta");
 file.skip(4); // skip version and flags
 findAtom("ilst");
 byte[] btmp;
 // atomSize still belongs to ilst here, so total is its content size, which the loop walks one
 // child at a time.
 int j = 0, total = atomSize - 8;
 // string-data atom types
 while (j < total) {
  readAtomHeader();
  // Adds the child's full size, taken before getData replaces atomSize with the inner data atom's
  // size.
  j += (8 + atomSize - 8);
  if (atomName.equals("apID")) { // 0
   // getData reads the child's inner data atom and records its span in the next slot.
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Apple ID", new String(btmp, "UTF-8").trim(), 0);
  } else if (atomName.equals("\u00A9nam")) { // 1
   btmp = getData();
   // Title, artist and album are also kept in tagValues; only these three rows pass the writable
   // flag, the others pass 0.
   form.addItem(0, 5, false, 0, 1, btmp.length, "Название", tagValues[0] = new String(btmp, "UTF-8").trim(), writable?1:0);
  }  else if (atomName.equals("\u00A9ART")) { // 2
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Исполнитель", tagValues[1] = new String(btmp, "UTF-8").trim(), writable?1:0);
  }  else if (atomName.equals("\u00A9alb")) { // 3
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Альбом", tagValues[2] = new String(btmp, "UTF-8").trim(), writable?1:0);
  }  else if (atomName.equals("\u00A9gen")) { // 4
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Жанр", new String(btmp, "UTF-8").trim(), 0);
  }  else if (atomName.equals("ownr")) { // 5
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Покупатель", new String(btmp, "UTF-8").trim(), 0);
  } else if (atomName.equals("xid ")) { // 6
   btmp = getData();
   form.addItem(0, 5, false, 0, 1, btmp.length, "Провайдер", new String(btmp, "UTF-8").trim(), 0);
  }  else if (atomName.equals("covr")) { // cover
				try {
					// getData has already set atomSize to the data atom's size, so atomSize - 16
					// is the picture's byte count. A picture that cannot be decoded leaves cover
					// null.
					cover = Image.createImage (getData(), 0, atomSize - 16);
				} catch (Throwable t) { FileBrowserCanvas.describeError(t); }
  } else file.skip(atomSize - 8);
 }
  }
  break;
			case 2: // === ID3v1 ===
	        id3v1Buffer = new byte [128];
	        tagValues = new String [3];
			// The last 128 bytes are read even when they hold no tag.
			file.seek(tagOffset = file.size() - 128);
			file.read(id3v1Buffer);
			// Spans are title 3 to 32, artist 33 to 62, album 63 to 92, year 93 to 96 and comment
			// 97 to 124, stored in slots 0 to 4 for writeId3Field.
			if (id3v1Buffer[0] == 'T' && id3v1Buffer[1] == 'A' && id3v1Buffer[2] == 'G') {
				try {
					form.addItem(0, 5, false, 0, 2, lengths[0] = 30, "Название: ", tagValues[0] = new String(id3v1Buffer, positions[0] = 3, lengths[0], "windows-1251").trim(), writable?1:0);
					form.addItem(0, 5, false, 0, 2, lengths[1] = 30, "Исполнитель: ", tagValues[1] = new String(id3v1Buffer, positions[1] = 33, lengths[1], "windows-1251").trim(), writable?1:0);
					form.addItem(0, 5, false, 0, 2, lengths[2] = 30, "Альбом: ", tagValues[2] = new String(id3v1Buffer, positions[2] = 63, lengths[2], "windows-1251").trim(), writable?1:0);
					form.addItem(0, 5, false, 0, 2, lengths[3] = 4, "Год: ", new String(id3v1Buffer, positions[3] = 93, lengths[3], "windows-1251").trim(), writable?1:0);
					form.addItem(0, 5, false, 0, 2, lengths[4] = 28, "Коментарий: ", new String(id3v1Buffer, positions[4] = 97, lengths[4], "windows-1251").trim(), writable?1:0);
				} catch (UnsupportedEncodingException e) {
				 	FileBrowserCanvas.describeError(e);
				}
	     	}
 // Whether or not ID3v1 was found, the first 10 bytes are checked against a fixed three-byte
 // signature before any frames are read.
 byte[] header = new byte [10]; file.seek(0); file.read(header);
 boolean rejected = (header[0] != 73) | (header[1] != 68) | (header[2] != 51);
 if (!rejected) {
  byte[] frame = new byte [4];

  while (true) {
  // Each frame has a 4-byte id, a 4-byte big-endian size and 2 flag bytes. The walk ends on an id
  // whose first byte is outside 65..87, such as a zero byte.
  file.read(frame); if ((frame[0] < 65) || (frame[0] > 87)) break; // checking whether a frame exists
  int frameSize = (file.read() << 24) + (file.read() << 16) + (file.read() << 8) +file.read();
  if (frameSize < 0 || frameSize > file.size()) break; // frame size does not fit in the file
  file.skip(2);
  if (new String(frame).equals("APIC")) {
         	// frameSize drops by every byte consumed: three skipped bytes, a zero-terminated
         	// string, one byte, then a second zero-terminated string. From 1000, strings of 9 and
         	// 1 bytes leave 984 picture bytes.
         	file.skip(3); frameSize -= 3;
			while ((file.read() != 0) & (frameSize > 0)) frameSize--;
			frameSize--; // the terminator
			file.read(); frameSize--;
			while ((file.read() != 0) & (frameSize > 0)) frameSize--;
			frameSize--;
			// If the strings ran past the frame, no picture is read and the frame walk ends.
			if (frameSize < 0) break;
			byte[] image = new byte [frameSize];
			file.read(image);
			try {
				cover = Image.createImage (image, 0, frameSize);
				} catch (Throwable t) {}
       } else if (new String(frame).equals("COMM")) { // --- comments
				// Text frames go through readTextField, which records their spans from slot 5 on.
				readTextField ("Коментарий id3V2", frameSize);
       }  else if (new String(frame).equals("TPE1")) { // --- artist
				readTextField ("Солист id3V2", frameSize);

       } else if (new String(frame).equals("TALB")) { // --- album
				readTextField ("Альбом id3V2", frameSize);
       } else if (new String(frame).equals("TIT2")) {
				readTextField ("Название песни id3V2", frameSize);
       } else if (new String(frame).equals("TRCK")) {
				readTextField ("Трек id3V2", frameSize);
       } else if (new String(frame).equals("TYER")) {
				readTextField ("Год id3V2", frameSize);
       } else if (new String(frame).equals("WPUB")) {
				readTextField ("WEB сайт id3V2", frameSize);
       } else if (new String(frame).equals("PCNT")) { // -- play counter
				readTextField ("Количество проигрований id3V2", frameSize);
       } else {
         file.skip(frameSize); // reject
       } }
      }
	break;
			case 3: // === ZIP ===
	    		// 65535 is the largest length a 16-bit length field can hold.
	    		zipArchive = new EndOfCentralDirectory(file);
	    		form.addItem(0, 5, false, 0, 2, 65535, "Комантарий ZIP Архива", zipArchive.comment, writable?1:0);
	    		form.addItem(0, 5, false, 0, 2, 65535, "Кол-во ячеек", zipArchive.entryCount + "", 0);
	     break;
			case 5: // === THM ===
			// Files with fewer than 512 bytes available get no row.
			if (file.available() < 512) return; // wrong file
			file.seek(256);
			byte[] verifyBuffer = new byte [7]; file.read(verifyBuffer);
			// One checkbox row, selected when the seven bytes at 256 equal the signature that save
			// writes.
			form.addItem(0, 1, (verifyBuffer[0] == 0) && (verifyBuffer[1] == 117) && (verifyBuffer[2] == 115) && (verifyBuffer[3] == 116) && (verifyBuffer[4] == 97) && (verifyBuffer[5] == 114) && (verifyBuffer[6] == 0), 0, 0, 0, "Формат темы THM", null, writable?1:0);
			break;
		}
	}
	private String readTextField (String fieldName, int frameSize) throws UnsupportedEncodingException {
	    // The span starts after the skipped first byte: an 11-byte frame yields a 10-byte span
	    // stored in slot dataCount + 5. The text is decoded as UTF-8.
	    file.skip(1);	// encoding
	    frameSize--;
	    if (frameSize < 0) frameSize = 0;
	    byte[] buffer = new byte [frameSize];
	    positions[dataCount + 5] = file.getPosition();
	    lengths[dataCount + 5] = frameSize;
	    dataCount++;
	    file.read(buffer);
	    String value;
	    form.addItem(0, 5, false, 0, 1, buffer.length, fieldName, value = new String(buffer, "UTF-8").trim(), writable?1:0);
	    return value;
	}
	private void writeId3Field (int index, String value) throws UnsupportedEncodingException {
		switch (type) {
			case 2: // === ID3v1 ===
			// The span is zeroed before the new windows-1251 bytes are copied in, so a shorter
			// value leaves zero bytes after it.
			System.arraycopy(new byte[lengths[index]], 0, id3v1Buffer, positions[index], lengths[index]);
			byte[] b; System.arraycopy(b = value.getBytes("windows-1251"), 0, id3v1Buffer, positions[index], b.length);
			break;
		}
	}
// IMPORTANT : editable text fields must be ordered in the options menu as their tags were read
public final synchronized void save() throws IOException {
	switch (type) {
			case 1: // === m4a tag-atom ===
byte[] b;
			for (int i = 0; i < dataCount; i++) {
				// Each span gets a zero-filled buffer of its original length, and the new UTF-8
				// text is copied into its start, so the written length never changes.
				b = new byte [lengths[i]];
				// Tag rows start at form item 4, one per recorded slot; only rows whose screen
				// mode is 1 are written.
				if (((MenuCommand) form.items.elementAt(i + 4)).screen.mode == 1) {
					byte[] bytes;
					System.arraycopy(bytes = ((MenuCommand) form.items.elementAt(i + 4)).screen.text.toString().getBytes("UTF-8"), 0, b, 0, bytes.length);
					file.writeBytes(b, positions[i], lengths[i]);
				}
			}
		 break;
			case 2: // === ID3v1 ===
			// the five ID3v1 rows come first, and only when the file has that tag
			int first = tagValues[0] != null ? 9 : 4;
			if (first == 9) {
			writeId3Field (0, ((MenuCommand) form.items.elementAt(4)).screen.text.toString()); // title
			writeId3Field (1, ((MenuCommand) form.items.elementAt(5)).screen.text.toString()); // artist
			writeId3Field (2, ((MenuCommand) form.items.elementAt(6)).screen.text.toString()); // album
			writeId3Field (3, ((MenuCommand) form.items.elementAt(7)).screen.text.toString()); // year
			writeId3Field (4, ((MenuCommand) form.items.elementAt(8)).screen.text.toString()); // comment
			}
			// ID3v2 slot i maps to form row i + first - 5. With ID3v1 present, slots 5 and 6 are
			// rows 9 and 10; otherwise they are rows 4 and 5.
			for (int i = 5; i < 5 + dataCount; i++) {
				b = new byte [lengths[i]];
				if (((MenuCommand) form.items.elementAt(i + first - 5)).status == 1) {
					byte[] bytes;
					System.arraycopy(bytes = ((MenuCommand) form.items.elementAt(i + first - 5)).screen.text.toString().getBytes("UTF-8"), 0, b, 0, bytes.length);
					file.write(b, positions[i]);
			 }
       }
			// The edited ID3v1 block is written back whole.
			if (first == 9) file.write (id3v1Buffer, tagOffset);
	      break;

			case 3: // === ZIP ===
			String comment = ((MenuCommand) form.items.elementAt(4)).screen.text.toString();
			try {
				// A 300-byte comment stores its length as 0x2C, then 0x01.
				byte[] bytes = comment.getBytes("windows-1251");
				// comment length (little-endian), then the comment itself
				zipArchive.stream.write(new byte[] { (byte) bytes.length, (byte) (bytes.length >> 8) }, zipArchive.commentOffset);
				zipArchive.stream.write(bytes, zipArchive.commentOffset + 2);
				// The file then ends right after the new comment.
				zipArchive.stream.truncate(zipArchive.commentOffset + 2 + bytes.length);
			} catch (Exception e) {
				// The caller gets an IOException carrying only the original message.
				throw new IOException(e.getMessage());
			}
			break;
			case 5: // === THM ===
			// Writes the signature when the checkbox row is selected, and seven zero bytes
			// otherwise.
			file.writeBytes(((MenuCommand) form.items.elementAt(4)).selected ? new byte[] { 00, 117, 115, 116, 97, 114, 00 } : new byte[7], 256, 7);
			break;
		}
		MainCanvas.toast.addMessage("Сохранено");
	}
	private String readAtomHeader () {
			byte[] b = new byte[4]; file.read(b);
			// Big-endian 32-bit size: bytes 00 00 00 18 give 24.
			atomSize = ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + ((b[3] & 0xFF));
			file.read(atomType);
			return atomName = bytesToString(atomType, 4);
	}
	private byte[] getData() throws IOException {
		readAtomHeader();
		if (!atomName.equals("data")) throw new IOException("Bad data m4a");
		// A data atom holds 8 header bytes and 8 bytes of type, version and flags before its
		// payload, hence the minimum of 16. A 29-byte atom carries 13 payload bytes.
		if (atomSize < 16 || atomSize - 16 > file.size()) throw new IOException("Bad data m4a");
		file.skip(8); // skip type, version and flag fields
		positions[dataCount] = file.getPosition();
		lengths[dataCount] = atomSize - 16;
		dataCount++;
		byte[] data = new byte[atomSize - 16];
		file.read(data);
		return data;
	}
	private byte[] findAtom(String name) {
		readAtomHeader();
		// Up to nine sibling atoms are skipped. If none matches, the search stops with the stream
		// just after the last header read.
		for (int i = 0; !atomName.equals(name); ) {
			if(++i <= 9) {
				file.skip(atomSize - 8);
				readAtomHeader();
			} else break;
		}
		return atomType;
	}
	public static String bytesToString (byte [] bytes, int length) {
		StringBuffer buf = new StringBuffer(32);
		for (int i = 0; i < length; i++) {
			char c = (bytes[i] >= 0 ? (char) bytes[i] : CharTable.decodeTable[bytes[i] + 128]);
			buf.append(c);
		}
		return buf.toString();
	}
}
