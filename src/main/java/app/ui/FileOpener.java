/*
 * Opens a file in the viewer chosen by a numeric kind code. Also lists directories and file-system
 * roots into the shared FileBrowserCanvas. The constructor makes a new canvas current, pushes it
 * onto the screen stack, and opens a FileConnection when no stream is supplied. The switch then
 * builds one viewer, and the three text kinds decode and wrap the whole file at once through
 * wrapText. listDirectory refills the current canvas's items with directories ahead of files, and
 * returns early once canvas.basePath changes, so a newer listing takes over from one still
 * running.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileOpener extends BaseScreen {
	String fullPath;
	String name;
	/**
	 * Set only when the constructor opens the file itself; stays null when a stream is passed in.
	 */
	FileConnection connection;
	/**
	 * Source for every viewer: either the caller's stream or a FileStream over connection.
	 */
	public SeekableStream reader;
	public CharTable textReader;
	ArchiveEntry archiveViewer;
	HexViewer hexViewer;
	AnimatedImage imageViewer;
	public FileListing listing;
	MenuCommand item;
	FilePropertiesScreen propertiesScreen;
	/**
	 * Suffix groups addressed by index in hasExtension; groups 4 and 5 hold only the empty string,
	 * which every name ends with, so they match any file name.
	 */
	static String[][] extensionTypes = new String[][] {
			new String[] { "ini", "inf", "js", "java", "log", "txt", "text",
					"xml" },
			new String[] { "aac", "ac3", "amr", "au", "flac", "mid", "midi",
					"mp3", "m4a", "wav", "wma" },
			new String[] { "bmp", "gif", "jpg", "jpeg", "png", "tif", "wbm",
					"wbmp" }, new String[] { "zip", "nth", "jar", "apk" },
			new String[] { "" }, new String[] { "" },
			new String[] { "fb2" }, new String[] { "rtf" },
			new String[] { "tar", "thm", "ext4" }, new String[] { "rar" },
			new String[] { "7z" }, new String[] { "class" } };
	VideoViewer playerScreen;

	/**
	 * A plain, case-sensitive suffix test with no dot required, so index 0 matches both "a.txt"
	 * and "atxt"; an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean hasExtension(final int index, final String fileName) {
		for (int j = 0; j < extensionTypes[index].length; j++) {
			if (fileName.endsWith(extensionTypes[index][j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The file is read from stream when one is given, otherwise from a connection to directory +
	 * fileName; kinds with no case still get the screen set up. Any failure, including a null cmd
	 * reaching item.imageIndex, is caught and shown as an error with messageType 0.
	 */
	FileOpener(final int kind, String directory, final String fileName,
			SeekableStream stream, final MenuCommand cmd) {
		// The new canvas is stored in the static currentCanvas before the base constructor runs,
		// so listDirectory, which reads currentCanvas, works on this screen.
		super(currentCanvas = new FileBrowserCanvas());
		try {
			item = cmd;
			StringBuffer sb = new StringBuffer();
			this.name = directory;
			this.fullPath = sb.append(directory).append(fileName).toString();

			// The pre-increment places the canvas one slot above the previous top, and the counter
			// advances with it.
			screenStack.insertElementAt(canvas, ++frameCounter);
			MainCanvas.listDeadline = MainCanvas.time + 1514L;
			canvas.messageType = kind;
			canvas.basePath = fileName;
			canvas.session = this;
			reader = stream;
			if (reader == null) {
				// Only kinds 9, 15 and 27 open read-write; every other kind opens read-only.
				connection = (FileConnection) Connector.open(
						new StringBuffer("file://").append(fullPath).toString(),
						kind != 9 && kind != 15 && kind != 27 ? Connector.READ
								: Connector.READ_WRITE);
				reader = new FileStream(connection);
			}
			switch (kind) {
			case 5: {
				canvas.setPath("Ридер");
				canvas.textView = new TextListView(canvas);
				textReader = new PlainTextReader(reader);
				if (textReader != null) {
					wrapText();
				}
				break;
			}
			case 6: {
				playerScreen = new VideoViewer(canvas, reader);
				break;
			}
			case 7: {
				imageViewer = new AnimatedImage(canvas);
				break;
			}
			case 8: {
				canvas.setPath("Архив ZIP");
				archiveViewer = new ZipLoader(canvas,
						reader);
				break;
			}
			case 9: {
				canvas.setPath("HEX редактор");
				hexViewer = new HexViewer(canvas);
				break;
			}
			case 10: {
				canvas.setPath("FB2 ридер");
				canvas.textView = new TextListView(canvas);
				textReader = new FictionBookReader(reader);
				if (textReader != null) {
					wrapText();
				}
				break;
			}
			case 11: {
				canvas.setPath("RTF ридер");
				canvas.textView = new TextListView(canvas);
				textReader = new RtfReader(reader);
				if (textReader != null) {
					wrapText();
				}
				break;
			}
			case 12: {
				canvas.setPath("Архив TAR");
				archiveViewer = new TarArchive(canvas, reader);
				break;
			}
			case 15: {
				canvas.setPath("Свойства файла");
				propertiesScreen = new FilePropertiesScreen(canvas,
						reader);
				break;
			}
			case 18: {
				canvas.setPath("Архив RAR");
				archiveViewer = new RarArchive(canvas, reader);
				break;
			}
			case 27: {
				canvas.setPath("Class viewer");
				canvas.menu = new ResourceListView(
						canvas);
				if (canvas.menu != null) {
					canvas.menu.loadItems(reader);
				}
				break;
			}
			}
			// Runs after every kind, including those with no case.
			item.imageIndex = 0;
			FileBrowserCanvas.bumpDrawCount(false);
			canvas.busy = true;
		} catch (Throwable t) {
			// Sets progress to -1, the value wrapText also leaves; busy is set on both the success
			// and the error path.
			canvas.progress = -1;
			FileBrowserCanvas.describeError(t);
			canvas.messageType = 0;
			canvas.busy = true;
		}
	}

	/** Decodes the text and splits it into lines that fit the screen width. */
	private void wrapText() {
		// word holds the buffer index just past the last space, where a full line is cut; 0 means
		// no break point yet.
		int word = 0;
		int pixelWidth = 0;
		canvas.highlighted = 0;
		// After the first wrap, writer is replaced by word_buffer, so both names refer to one
		// array and the carry-over copy overlaps within it, which System.arraycopy allows.
		char[] writer = new char[512];
		char[] word_buffer = new char[512];

		int charCount = 0;
		// Mode 1 decodes UTF-8 and any other encoding takes mode 2, a single-byte codepage; the
		// name is lower-cased first, so "UTF-8" also selects mode 1.
		int charLimit = textReader.getEncoding().toLowerCase().equals("utf-8") ? 1 : 2;
		int total = textReader.stream.size();
		char ch = '\0';
		System.gc();

		// An empty stream adds no lines at all.
		if (total > 0) {
			try {
				while (textReader.stream.available() > 0) {
					byte b;
					switch (charLimit) {
					case 1:
						// UTF-8: lead byte decides the sequence length
						b = (byte) ((ch = (char) textReader.nextChar()) >> 4);
						// A high nibble below 8 is a one-byte ASCII char used as is.
						if (b < 8) {
							break;
						}
						switch (b) {
						// Lead byte 1110xxxx takes two continuation bytes: 0xE2 0x82 0xAC gives
						// 0x2000 | 0x80 | 0x2C = 0x20AC.
						case 14:
							ch = (char) ((ch & 0xf) << 12
									| (textReader.nextChar() & 0x3f) << 6 | textReader.nextChar() & 0x3f);
							break;
						// Lead byte 110xxxxx takes one continuation byte: 0xC3 0xA9 gives (0x03 <<
						// 6) | 0x29 = 0xE9.
						case 12:
						case 13:
							ch = (char) ((ch & 0x1f) << 6 | textReader.nextChar() & 0x3f);
							break;
						// A stray continuation byte (high nibble 8 to 11) or a four-byte lead (15)
						// becomes a space, so a four-byte sequence yields four spaces.
						default:
							ch = ' ';
							break;
						}
						break;

					case 2:
						// single-byte codepage mapped through the decode table
						ch = (char) textReader.nextChar();
						// Bytes 0xC0 to 0xFF move by a fixed offset, 0x80 to 0xBF go through
						// decodeTable at index 0 to 63, and bytes below 0x80 stay unchanged.
						if (ch >= '\300') {
							ch = (char) (ch + 848);
						} else if (ch >= '\200') {
							ch = (char) CharTable.decodeTable[ch - 128];
						}
						break;
					}
					// CR and LF never enter the line buffer; LF still ends the line below.
					if (ch != '\r' & ch != '\n') {
						// Once 510 chars are held, each further char is written to writer[510],
						// outside the counted range, so it is not part of the line.
						if (charCount < 510) {
							++charCount;
							writer[charCount - 1] = (char) ch;
						} else {
							writer[charCount] = (char) ch;
						}
					}

					int progress;
					// Progress is per mille of the position, floored at 1: byte 250 of 1000 gives
					// 250, and a zero result or a size of 0 or 1 gives 1.
					canvas.progress = textReader.size > 1
							&& (progress = (int) (textReader.stream.getPosition() * 1000L / textReader.size)) > 0
							? progress : 1;

					// The width of the whole buffered line is summed again after every char.
					pixelWidth = 0;
					int slot = 0;
					while (slot < charCount) {
						pixelWidth += font.charWidth(writer[slot]);
						++slot;
					}

					// line is full: emit it up to the last word break
					if (pixelWidth >= screenWidth - 5) {
						// with no space on the line all but its last char is emitted
						boolean noSpace = word == 0;
						if (noSpace) word = charCount - 1;
						// Example: with 20 chars and the last space at index 11 (word 12), 12
						// chars are emitted and 8 are carried to start the next line.
						canvas.items.addElement(new String(writer, 0, word));

						System.arraycopy(writer, word, word_buffer, 0,
								charCount -= word);
						// After a space the carried fragment acts as the break point until a new
						// space is seen; a carried last char is none.
						word = noSpace ? 0 : charCount;
						writer = word_buffer;
					}
					// The last line of the file is emitted even without a trailing LF.
					if (ch == '\n' || textReader.stream.available() <= 0) {
						canvas.items
								.addElement(new String(writer, 0, charCount));
						word = 0;
						charCount = 0;
					}
					// The space stays on the emitted line; the cut falls right after it.
					if (ch == ' ') {
						word = charCount;
					}
				}
			} catch (NullPointerException npe) {
			}
		}

		// Also reached when a NullPointerException ends decoding early; lines already added stay,
		// and progress returns to -1 in every case.
		canvas.progress = -1;
		System.gc();
	}

	/**
	 * Returns the last segment with its trailing slash by starting the search one char before the
	 * end: "/e:/music/" gives "music/". A path with no slash before its last char gives "".
	 */
	private static String baseName(final String path) {
		try {
			int idx = path.length() - 2;
			while (path.charAt(idx) != '/')
				idx--;
			return path.substring(idx + 1);
		} catch (final Throwable t) {
			return "";
		}
	}

	/**
	 * Rebuilds currentCanvas's items for path; a path of two chars or fewer lists the roots
	 * instead. Any error is caught and only sets highlighted to 1, keeping the items added so far.
	 */
	static void listDirectory(final String path) {
		final FileBrowserCanvas canvas = currentCanvas;
		try {
			canvas.highlighted = 0;
			int dirCount = 0;
			canvas.listView.currentPage = 0;
			canvas.setPath("Проводник");
			canvas.messageType = 4;
			canvas.progress = 0;
			canvas.commandBar = new ContextMenu(canvas);
			// The first menu entry and its code differ between a directory and the root listing.
			if (path.length() > 2) {
				canvas.commandBar.addItem("Назад/", 70);
			} else {
				canvas.commandBar.addItem("Выход/", 62);
			}
			canvas.commandBar.addItem("Переименовать", 60);
			canvas.commandBar.addItem("Свойства", 15);
			canvas.commandBar.addItem("HEX редактор", 9);
			canvas.commandBar.addItem("Настройки", 64);
			canvas.items.removeAllElements();
			// Taken from the previous basePath before it is overwritten below.
			final String parent = baseName(canvas.basePath);
			if (path.length() <= 2) {
				// list the file system roots
				canvas.basePath = "/";
				final Enumeration roots = FileSystemRegistry.listRoots();
				while (roots.hasMoreElements()) {
					// Returns as soon as another listing has replaced basePath.
					if (!"/".equals(canvas.basePath))
						return;
					final MenuCommand root = new MenuCommand(canvas);
					root.target = (String) roots.nextElement();
					final FileConnection connection = (FileConnection) Connector
							.open(new StringBuffer("file:///")
									.append(root.target).toString(),
									Connector.READ);
					// Each root is opened just to read its sizes and is closed before the next
					// one.
					root.sizeBytes = connection.totalSize();
					root.modifiedTime = connection.usedSize();
					root.status = 1;
					root.fileType = 69;
					root.comment = MainCanvas.formatSize(connection.usedSize());
					connection.close();
					root.typeCode = 23;
					root.name = root.target;
					canvas.items.addElement(root);
				}
				System.gc();
				canvas.progress = 0;
				canvas.busy = true;
				return;
			}
			canvas.basePath = path;
			FileConnection connection = (FileConnection) Connector
					.open(new StringBuffer("file://").append(path).toString(),
							Connector.READ);
			Enumeration filesEnum;
			try {
				// Falls back to the no-argument list when the filtered form throws; that form
				// ignores showHidden.
				filesEnum = connection.list("*", showHidden);
			} catch (final Throwable t) {
				filesEnum = connection.list();
			}
			connection.close();
			while (filesEnum.hasMoreElements()) {
				// stop if another directory was opened meanwhile
				if (canvas.basePath == null) {
					if (path != null)
						return;
				} else if (!canvas.basePath.equals(path)) {
					return;
				}
				final MenuCommand mci = new MenuCommand(canvas);
				mci.name = mci.target = (String) filesEnum.nextElement();
				// Rises by 50 per entry up to 1000: from 950 it reaches 1000, which is not below
				// 990.
				if (canvas.progress < 990) {
					canvas.progress += 50;
				}
				if (mci.target.endsWith("/")) {
					if (canvas.listView.currentPage == 1
							&& parent.equals(mci.target)) {
						canvas.listView.currentPage = dirCount + 1;
					}
					mci.typeCode = 4;
					mci.fileType = 69;
					mci.name = mci.target;
					mci.status = 1;
					// directories are kept ahead of files
					if (canvas.items.size() > 0) {
						canvas.items.insertElementAt(mci, dirCount);
					} else {
						canvas.items.addElement(mci);
					}
					// dirCount is the next insertion slot, so directories keep their enumeration
					// order among themselves and files follow in theirs.
					++dirCount;
				} else {
					// Files are appended after all directories and typed by detectFileType.
					mci.detectFileType();
					mci.status = 1;
					canvas.items.addElement(mci);
				}
			}
			FileBrowserCanvas.bumpDrawCount(false);
			System.gc();
			canvas.progress = 0;
			canvas.busy = true;
		} catch (final Throwable t) {
			canvas.highlighted = 1;
		}
	}
}
