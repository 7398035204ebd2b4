/*
 * Integration tests of the file browser's screens. They are driven through Phone key presses and
 * checked by reading the program's fields by reflection. makeFiles fills many/ once per class, and
 * each test restarts the MIDlet. The helpers move the selection (highlight), open entries (select,
 * openFolder), run menu commands (command) and edit text rows (appendA). The byte builders mp3,
 * id3v2, frame, atom and m4a make tagged audio files. The property tests compare the saved bytes,
 * byte for byte, with a rebuilt copy.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 8: start, browse, exit, rename, properties, settings, tabs, task manager. */
public class BrowserIT {
	@BeforeClass
	public static void makeFiles() throws Exception {
		for (int i = 0; i < 30; i++) {
			// Two-digit numbers keep file00 to file29 in the same order by name as by number.
			write("many/file" + (i < 10 ? "0" : "") + i + ".txt", ("text " + i).getBytes());
		}
		for (int i = 0; i < 3; i++) {
			new File(ROOT_C, "many/dir" + i).mkdirs();
		}
		// The leading dot makes this the hidden file. Three folders plus 30 files give the 33
		// names expected while it is not shown.
		write("many/.hidden", "h".getBytes());
	}

	@Before
	public void startMidlet() throws Exception {
		start();
	}

	static Vector<Object> names(Object canvas) throws Exception {
		Vector<Object> names = new Vector<Object>();
		Vector<?> items = (Vector<?>) get(canvas, "items");
		for (int i = 0; i < items.size(); i++) {
			names.addElement(get(items.elementAt(i), "name"));
		}
		return names;
	}

	/** A new browser tab at the roots, then down the given folders of root c. */
	static Object openFolder(String... path) throws Exception {
		press('*');
		final Object canvas = canvas();
		select(canvas, "c/");
		for (String name : path) {
			select(canvas, name);
		}
		return canvas;
	}

	/** Moves the selection down to the named entry. */
	static void highlight(final Object canvas, final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(canvas).contains(name);
			}
		});
		int index = names(canvas).indexOf(name);
		// The press counter makes a selection that never reaches index fail after index + 1
		// presses instead of looping forever.
		for (int i = 0; !get(canvas, "listView", "currentPage").equals(index); i++) {
			assertTrue(name + " not reached", i <= index);
			press(DOWN);
		}
	}

	/** Moves the selection down to the named entry and opens it. */
	static void select(final Object canvas, final String name) throws Exception {
		highlight(canvas, name);
		// Read before the press, so a folder counts as opened once basePath changes, and a file
		// counts as opened once a new canvas replaces this one.
		final Object basePath = get(canvas, "basePath");
		press(SELECT);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return name.endsWith("/") ? !basePath.equals(get(canvas, "basePath")) : canvas() != canvas;
			}
		});
	}

	/** Opens the command menu and runs the named command on the selected entry. */
	static void command(String name) throws Exception {
		Object bar = get(canvas(), "commandBar");
		Object[] items = (Object[]) get(bar, "items");
		int count = (Integer) get(bar, "itemCount");
		press(LEFT_SOFT);
		// The loop treats items[selectedIndex - 1] as the highlighted command and gives up after
		// count presses.
		for (int i = 0; !name.equals(get(items[(Integer) get(bar, "selectedIndex") - 1], "name")); i++) {
			assertTrue(name + " not in the menu of " + get(canvas(), "currentPath"), i < count);
			press(DOWN);
		}
		press(SELECT);
		assertTrue(count > 2);
		// Gives the command's screen or action time to finish before the caller reads state.
		Thread.sleep(500);
	}

	/** Edits the selected text row: select starts editing, '2' types 'a' at its end, select ends. */
	static void appendA() throws Exception {
		press(SELECT);
		press('2');
		press(SELECT);
	}

	static void closeTab() throws Exception {
		press('0');
	}

	@Test
	public void startShowsTheRootsUnderProvodnik() throws Exception {
		Object canvas = ((Vector<?>) get(type("BaseScreen"), "screenStack")).elementAt(0);
		assertEquals("Проводник/", get(canvas, "currentPath"));
		Vector<Object> names = names(canvas);
		assertTrue(names.toString(), names.contains("c/") && names.contains("e/"));
		Object[] commands = (Object[]) get(canvas, "commandBar", "items");
		assertEquals("Выход/", get(commands[0], "name"));
	}

	@Test
	public void browseListsFoldersFirstAndScrollsToTheSelection() throws Exception {
		Object canvas = openFolder("many/");
		Vector<Object> names = names(canvas);
		assertEquals(33, names.size());
		assertEquals(Arrays.asList("dir0/", "dir1/", "dir2/"), names.subList(0, 3));
		assertFalse(names.contains(".hidden"));
		// 32 presses from the first row reach the last of the 33 rows.
		press(DOWN, 32);
		Thread.sleep(300);
		int itemHeight = (Byte) get(type("BaseScreen"), "itemHeight");
		int screenHeight = (Short) get(type("BaseScreen"), "screenHeight");
		// Screen top of the last row is listView's cachedValue, plus two header rows, plus 32 row
		// heights. It must sit below the header and at least one row above the bottom.
		int rowTop = (Integer) get(canvas, "listView", "cachedValue") + (itemHeight << 1) + 32 * itemHeight;
		assertTrue("last row at " + rowTop, rowTop >= itemHeight << 1 && rowTop + itemHeight <= screenHeight - itemHeight);
		press(RIGHT_SOFT);
		assertEquals("/c/", get(canvas, "basePath"));
	}

	@Test
	public void renameWritesTheNewNameAndGivesTheKeysBack() throws Exception {
		write("ren/old.txt", "x".getBytes());
		write("ren/other.txt", "y".getBytes());
		final Object canvas = openFolder("ren/");
		int index = names(canvas).indexOf("old.txt");
		highlight(canvas, "old.txt");
		command("Переименовать");
		// Right moves the caret one place, so '2' puts 'a' after the 'o' and old.txt becomes
		// oald.txt.
		press(RIGHT);
		press('2');
		press(SELECT);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(canvas).contains("oald.txt");
			}
		});
		assertTrue(new File(ROOT_C, "ren/oald.txt").exists());
		assertFalse(new File(ROOT_C, "ren/old.txt").exists());
		press(DOWN);
		// With two rows, 1 - index is the row other than the renamed file's first place, so the
		// down press proves the list has the keys again.
		assertEquals(1 - index, get(canvas, "listView", "currentPage"));
	}

	static byte[] mp3() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("ID3".getBytes());
		// Version 3 and a tag size of 20. That is the TIT2 frame's 10-byte header, 6 body bytes
		// (the encoding byte plus "Song2") and 4 bytes of padding.
		out.write(new byte[] { 3, 0, 0, 0, 0, 0, 20 });
		out.write("TIT2".getBytes());
		out.write(new byte[] { 0, 0, 0, 6, 0, 0, 0 });
		out.write("Song2".getBytes());
		out.write(new byte[] { 0, 0, 0, 0 });
		byte[] audio = new byte[400];
		Arrays.fill(audio, (byte) 0x55);
		out.write(audio);
		// A 128-byte ID3v1 tag: TAG, then the 30-byte title field from offset 3, and the artist
		// from offset 33.
		byte[] v1 = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, v1, 0, 3);
		System.arraycopy("Title".getBytes(), 0, v1, 3, 5);
		System.arraycopy("Artist".getBytes(), 0, v1, 33, 6);
		out.write(v1);
		return out.toByteArray();
	}

	@Test
	public void propertiesSaveTheEditedTagAndTheReadOnlyFlag() throws Exception {
		File song = write("props/song.mp3", mp3());
		Object canvas = openFolder("props/");
		highlight(canvas, "song.mp3");
		command("Свойства");
		Object props = canvas();
		assertNotSame(canvas, props);
		Vector<Object> rows = names(props);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Путь", "Имя файла", "Скрытый", "Только для чтения", "Название: ", "Название песни id3V2", "Размер")));
		// Select on row 3 flips read-only. The next row is the one whose edit must land in the
		// ID3v1 title.
		press(DOWN, 3);
		press(SELECT);
		press(DOWN);
		appendA();
		press(LEFT_SOFT);
		Thread.sleep(300);
		byte[] data = Files.readAllBytes(song.toPath());
		byte[] before = mp3();
		assertEquals(before.length, data.length);
		// Only the last 128 bytes may change, and the title starts 125 bytes from the end, right
		// after TAG.
		assertArrayEquals(Arrays.copyOfRange(before, 0, before.length - 128), Arrays.copyOfRange(data, 0, data.length - 128));
		assertEquals("Titlea", new String(data, data.length - 125, 6));
		assertFalse(Files.getPosixFilePermissions(song.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		// ID3v2 alone, a picture before the title, and a Cyrillic title saved as UTF-8
		File v2 = write("props/v2.mp3", id3v2("Песня", 2));
		highlight(openFolder("props/"), "v2.mp3");
		command("Свойства");
		assertEquals("Песня", get(((Vector<?>) get(canvas(), "items")).elementAt(4), "screen", "text").toString());
		press(DOWN, 4);
		appendA();
		press(LEFT_SOFT);
		Thread.sleep(300);
		assertArrayEquals(id3v2("Песняa", 1), Files.readAllBytes(v2.toPath()));
	}

	static byte[] frame(String id, byte[] body) throws Exception {
		// The 6-byte buffer holds the 4-byte big-endian body size followed by two zero flag bytes.
		return join(id.getBytes(), ByteBuffer.allocate(6).putInt(body.length).array(), body);
	}

	static byte[] id3v2(String title, int padding) throws Exception {
		byte[] audio = new byte[400];
		Arrays.fill(audio, (byte) 0x55);
		// "Песня" is 10 UTF-8 bytes, so with 2 padding bytes its TIT2 body is as long as that of
		// "Песняa" with 1. The expected file after the edit therefore keeps every frame size.
		return join("ID3".getBytes(), new byte[] { 3, 0, 0, 0, 0, 0, 40 }, frame("APIC", join(new byte[1], "image/png\0".getBytes(), new byte[] { 3 }, "d\0xyz".getBytes())),
				frame("TIT2", join(new byte[] { 3 }, title.getBytes("UTF-8"), new byte[padding])), new byte[4], audio);
	}

	@Test
	public void propertiesSaveTheCyrillicZipCommentAndKeepTheFileWritable() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("windows-1251"));
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.write("aaa".getBytes());
		zip.setComment("Привет мир");
		zip.close();
		File file = write("props/c.zip", bytes.toByteArray());
		highlight(openFolder("props/"), "c.zip");
		command("Свойства");
		Object row = ((Vector<?>) get(canvas(), "items")).elementAt(4);
		assertEquals("Комантарий ZIP Архива", get(row, "name"));
		assertEquals("Привет мир", get(row, "screen", "text").toString());
		press(DOWN, 4);
		appendA();
		press(LEFT_SOFT);
		Thread.sleep(300);
		// The comment is read back as windows-1251, the charset it was written with.
		assertEquals("Привет мирa", new java.util.zip.ZipFile(file, Charset.forName("windows-1251")).getComment());
		// The read-only switch was never pressed, so the file stays writable.
		assertTrue(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}

	static byte[] join(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	static byte[] atom(String type, byte[]... parts) throws Exception {
		byte[] body = join(parts);
		return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes("ISO-8859-1")).put(body).array();
	}

	static byte[] m4a(String title, String artist) throws Exception {
		byte[] flags = { 0, 0, 0, 1, 0, 0, 0, 0 };
		byte[] ilst = atom("ilst", atom("apID", atom("data", flags, "me@x".getBytes())), atom("\u00A9nam", atom("data", flags, title.getBytes())),
				atom("\u00A9ART", atom("data", flags, artist.getBytes())));
		// The meta atom starts with 4 zero bytes before ilst.
		return join(atom("ftyp", "M4A 0000".getBytes()), atom("moov", atom("udta", atom("meta", new byte[4], ilst))), atom("mdat", new byte[300]));
	}

	@Test
	public void propertiesShowAndSaveTheM4aAtoms() throws Exception {
		File file = write("props/s.m4a", m4a("Name ", "Band "));
		highlight(openFolder("props/"), "s.m4a");
		command("Свойства");
		assertEquals(Arrays.asList("Apple ID", "Название", "Исполнитель"), names(canvas()).subList(4, 7));
		press(DOWN, 5);
		appendA();
		press(DOWN);
		appendA();
		press(LEFT_SOFT);
		Thread.sleep(300);
		// The expected bytes show the typed 'a' in place of each trailing space. Each value keeps
		// its five bytes, so no atom size changes.
		assertArrayEquals(m4a("Namea", "Banda"), Files.readAllBytes(file.toPath()));
		// atoms that cannot be read fail the save, and the read-only switch is still applied
		File bad = write("props/bad.m4a", join(atom("moov", atom("udta", atom("meta", new byte[4], atom("ilst", atom("\u00A9nam", atom("free"))))))));
		highlight(openFolder("props/"), "bad.m4a");
		command("Свойства");
		press(DOWN, 3);
		press(SELECT);
		press(LEFT_SOFT);
		Thread.sleep(300);
		assertFalse(Files.getPosixFilePermissions(bad.toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}

	@Test
	public void propertiesDoNothingOnAFolder() throws Exception {
		new File(ROOT_C, "props/sub").mkdirs();
		Object canvas = openFolder("props/");
		highlight(canvas, "sub/");
		command("Свойства");
		Thread.sleep(500);
		assertSame(canvas, canvas());
	}

	static Object settingsRow(int row) throws Exception {
		return ((Vector<?>) get(canvas(), "items")).elementAt(row);
	}

	@Test
	public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
		command("Настройки");
		press(DOWN, 2);
		assertEquals("Скрытые файлы", get(settingsRow(2), "name"));
		press(SELECT);
		Thread.sleep(300);
		closeTab();
		assertTrue(names(openFolder("many/")).contains(".hidden"));
		closeTab();
		command("Настройки");
		// There is no move down here: the test needs the reopened settings list to have row 2
		// selected again.
		press(SELECT);
		Thread.sleep(300);
		closeTab();
		assertFalse(names(openFolder("many/")).contains(".hidden"));
	}

	static void exit() throws Exception {
		press(RIGHT_SOFT);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ending the MIDlet returns the emulator to its launcher.
				return midlet() instanceof org.microemu.app.launcher.Launcher;
			}
		});
	}

	@Test
	public void exitAtTheRootsEndsTheMidlet() throws Exception {
		javax.microedition.midlet.MIDlet app = midlet();
		exit();
		assertNull(org.microemu.MIDletBridge.getMIDletContext(app));
	}

	@Test
	public void settingsAreSavedAndKeptAfterARestart() throws Exception {
		command("Настройки");
		assertEquals("Настройки/", get(canvas(), "currentPath"));
		assertEquals("Тестовая версия: 1.0.0", get(((Vector<?>) get(canvas(), "items")).lastElement(), "name"));
		press(DOWN);
		press(RIGHT);
		// Right changes the values of rows 1 and 9, and 1 + 8 + 6 down presses reach row 15.
		press(DOWN, 8);
		press(RIGHT);
		press(DOWN, 6);
		assertEquals("Отобр. уведомления", get(settingsRow(15), "name"));
		press(SELECT);
		press(LEFT_SOFT);
		Thread.sleep(500);
		closeTab();
		exit();
		// start() clears the record stores only on its first call, so the restarted MIDlet reads
		// the saved settings.
		start();
		byte[] settings = (byte[]) get(type("SettingsMenu"), "settingsData");
		assertEquals(37, settings[2]);
		assertEquals(1, settings[15]);
		assertEquals(0, settings[17]);
		assertEquals(1, get(type("BaseScreen"), "fontSize"));
		assertEquals(false, get(type("MessageToast"), "enabled"));
	}

	@Test
	public void tabsOpenSwitchAndClose() throws Exception {
		Vector<?> stack = (Vector<?>) get(type("BaseScreen"), "screenStack");
		Object first = canvas();
		press('*');
		assertEquals(2, stack.size());
		assertEquals(Arrays.asList("c/", "e/"), names(canvas()));
		press('#');
		assertSame(get(type("MainCanvas"), "perfStats", "canvas"), canvas());
		// From the task manager, '6' twice reaches the first tab, and '4' then steps back to the
		// second.
		press('6');
		press('6');
		assertSame(first, canvas());
		press('4');
		assertSame(stack.elementAt(1), canvas());
		press('0');
		assertSame(first, canvas());
		press('4');
		// The stack still holds one tab after two closes, so '0' on the last remaining tab does
		// not close it.
		press('0', 2);
		assertEquals(1, stack.size());
		assertSame(first, canvas());
	}

	@Test
	public void taskManagerSamplesEverySecondAndSwitchesSeries() throws Exception {
		press('#');
		Object stats = get(type("MainCanvas"), "perfStats");
		int count = (Integer) get(stats, "count");
		// 2.2 seconds must add at least two samples.
		Thread.sleep(2200);
		assertTrue((Integer) get(stats, "count") >= count + 2);
		assertTrue(((long[]) get(stats, "usedValues"))[1] > 0);
		// Down and up switch the shown series through currentPage.
		press(DOWN);
		assertEquals(1, get(stats, "currentPage"));
		press(UP);
		assertEquals(0, get(stats, "currentPage"));
	}
}
