/*
 * Integration tests for the archive browser. Each test builds a ZIP, JAR, TAR or RAR file in
 * memory, writes it under root c and opens it through the running MIDlet. It then checks the
 * listed names, the folder navigation, the entry contents and the entry properties. The helpers
 * listed and opened poll the program's fields and read them by reflection. opened closes the
 * viewer tab again, so the archive tab is current for the next step.
 */
package app.ui;

import static app.ui.BrowserIT.*;
import static app.ui.Phone.*;
import static app.ui.ViewerIT.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11 to 13: ZIP, TAR and RAR archives. */
public class ArchiveIT {
	@Before
	public void startMidlet() throws Exception {
		start();
	}

	static byte[] zip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Encoded as windows-1251, so the reader has to map its bytes above 0x7F back to Cyrillic.
		byte[] stored = "Хранимый текст".getBytes("windows-1251");
		// A STORED entry needs its size and CRC before putNextEntry, because ZipOutputStream
		// writes them into the local header.
		ZipEntry entry = new ZipEntry("s.txt");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(stored.length);
		CRC32 crc = new CRC32();
		crc.update(stored);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(stored);
		zip.putNextEntry(new ZipEntry("d.txt"));
		// Fifty lines of 14 bytes each make the 700 bytes that the JAR properties test expects and
		// the 50 lines the viewer must show.
		for (int i = 0; i < 50; i++) {
			zip.write("deflated line\n".getBytes());
		}
		zip.putNextEntry(new ZipEntry("docs/"));
		zip.putNextEntry(new ZipEntry("docs/note.txt"));
		zip.write("note".getBytes());
		zip.putNextEntry(new ZipEntry("docs/inner/deep.txt"));
		zip.write("deep".getBytes());
		zip.putNextEntry(new ZipEntry("img.png"));
		zip.write(image("png", 1));
		zip.setComment("zip comment");
		zip.close();
		return bytes.toByteArray();
	}

	/** Waits for an archive tab to list the given names. */
	static void listed(final Object tab, final String... names) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(tab).containsAll(Arrays.asList(names));
			}
		});
		// Waiting only proves that the names are present. The count check also rejects any extra
		// entries.
		assertEquals(names.length, names(tab).size());
	}

	static Vector<?> opened(Object archive, String name) throws Exception {
		select(archive, name);
		Vector<?> lines = lines(canvas());
		// The lines are read before '0' closes the viewer tab.
		press('0');
		return lines;
	}

	@Test
	public void zipListsFoldersAndOpensStoredAndDeflatedEntries() throws Exception {
		write("z/a.zip", zip());
		Object zip = open("z/", "a.zip");
		assertEquals("Архив ZIP/", get(zip, "currentPath"));
		listed(zip, "docs/", "s.txt", "d.txt", "img.png");
		assertTrue(toasts().contains("Комментарий: zip comment"));
		select(zip, "docs/");
		listed(zip, "inner/", "note.txt");
		select(zip, "inner/");
		listed(zip, "deep.txt");
		// The right soft key goes up one folder inside the archive.
		press(RIGHT_SOFT);
		listed(zip, "inner/", "note.txt");
		press(RIGHT_SOFT);
		listed(zip, "docs/", "s.txt", "d.txt", "img.png");
		assertEquals("Хранимый текст", opened(zip, "s.txt").elementAt(0));
		assertEquals(50, opened(zip, "d.txt").size());
		select(zip, "img.png");
		assertTrue(isRed((javax.microedition.lcdui.Image) get(viewer(canvas()), "thumbnail"), 5, 5));
	}

	@Test
	public void jarOpensAsZipAndItsEntriesHaveProperties() throws Exception {
		write("z/a.jar", zip());
		Object jar = open("z/", "a.jar");
		listed(jar, "docs/", "s.txt", "d.txt", "img.png");
		highlight(jar, "d.txt");
		command("Свойства");
		Object props = canvas();
		assertNotSame(jar, props);
		Vector<?> rows = (Vector<?>) get(props, "items");
		assertEquals("d.txt", get(rows.elementAt(0), "screen", "text").toString());
		assertEquals("700 bytes", get(rows.lastElement(), "screen", "text").toString());
		// a tap on the read-only switch, which an entry keeps on, leaves it on
		Object form = get(props, "session", "propertiesScreen", "form");
		// y lands 5 pixels inside the fourth row: that row's retries value, less the form's
		// scrollOffset2, plus 5.
		int y = (Integer) get(rows.elementAt(3), "retries") - (Integer) get(form, "scrollOffset2") + 5;
		Object screen = get(type("AppMidlet"), "canvas");
		for (String event : new String[] { "pointerPressed", "pointerReleased" }) {
			// pointerPressed and pointerReleased are protected in Canvas, so they are called by
			// reflection with setAccessible.
			Method method = type("MainCanvas").getDeclaredMethod(event, int.class, int.class);
			method.setAccessible(true);
			method.invoke(screen, 100, y);
		}
		assertEquals(3, get(form, "selectedIndex"));
		assertEquals(true, get(rows.elementAt(3), "selected"));
	}

	static void tarEntry(ByteArrayOutputStream out, String name, byte[] data) throws Exception {
		byte[] header = new byte[512];
		System.arraycopy(name.getBytes(), 0, header, 0, name.length());
		// The size goes in as 11 octal digits at offset 124, inside the range that
		// TarHeader.readSize parses. Byte 156 marks folders with '5' and files with '0'.
		System.arraycopy(String.format("%011o", data.length).getBytes(), 0, header, 124, 11);
		header[156] = (byte) (name.endsWith("/") ? '5' : '0');
		System.arraycopy("ustar".getBytes(), 0, header, 257, 5);
		out.write(header);
		out.write(data);
		// Pads to a whole 512-byte block. 12 data bytes get 500 zero bytes, and the outer % 512
		// writes none for an empty entry.
		out.write(new byte[(512 - data.length % 512) % 512]);
	}

	@Test
	public void tarListsFoldersAndOpensEntries() throws Exception {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		tarEntry(tar, "dir/", new byte[0]);
		tarEntry(tar, "dir/t.txt", "Текст из TAR".getBytes("windows-1251"));
		tarEntry(tar, "img.png", image("png", 1));
		// Two zero blocks end the archive.
		tar.write(new byte[1024]);
		write("z/a.tar", tar.toByteArray());
		Object archive = open("z/", "a.tar");
		assertEquals("Архив TAR/", get(archive, "currentPath"));
		listed(archive, "dir/", "img.png");
		select(archive, "dir/");
		listed(archive, "t.txt");
		assertEquals("Текст из TAR", opened(archive, "t.txt").elementAt(0));
		press(RIGHT_SOFT);
		listed(archive, "dir/", "img.png");
		select(archive, "img.png");
		assertEquals(300, get(viewer(canvas()), "imageWidth"));
	}

	static void rarFile(ByteArrayOutputStream out, String name, byte[] data) {
		int headSize = 32 + name.length();
		byte[] h = new byte[headSize];
		h[2] = 0x74;
		h[4] = (byte) 0x80;
		h[5] = (byte) headSize;
		// Only the two low bytes of the length are stored, at 7-8 and again at 11-12.
		h[7] = (byte) data.length;
		h[8] = (byte) (data.length >> 8);
		h[11] = h[7];
		h[12] = h[8];
		h[24] = 20;
		h[25] = 0x30;
		h[26] = (byte) name.length();
		System.arraycopy(name.getBytes(), 0, h, 32, name.length());
		out.write(h, 0, h.length);
		out.write(data, 0, data.length);
	}

	@Test
	public void rarListsItsEntriesAndFolders() throws Exception {
		ByteArrayOutputStream rar = new ByteArrayOutputStream();
		rar.write(new byte[] { 'R', 'a', 'r', '!', 0x1A, 7, 0, 0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0 });
		rarFile(rar, "a.txt", new byte[100]);
		// The backslash in this name must show up as the folder sub/.
		rarFile(rar, "sub\\b.txt", new byte[100]);
		// a last entry with few bytes after its header
		rarFile(rar, "c.txt", new byte[3]);
		rar.write(new byte[] { 0, 0, 0x7B, 0, 0x40, 7, 0 });
		write("z/a.rar", rar.toByteArray());
		Object archive = open("z/", "a.rar");
		assertEquals("Архив RAR/", get(archive, "currentPath"));
		listed(archive, "sub/", "a.txt", "c.txt");
		select(archive, "sub/");
		listed(archive, "b.txt");
	}
}
