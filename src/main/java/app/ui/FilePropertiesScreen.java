/*
 * Shows a file's path, name, hidden and read-only switches, size and tag data in an OptionsMenu,
 * and saves changes when key -6 is pressed. The constructor makes itself the canvas's active view,
 * takes the connection from the session, and picks a TagParser mode from the file name and first
 * bytes.
 */
package app.ui;

import javax.microedition.io.file.FileConnection;

public final class FilePropertiesScreen extends BaseScreen implements InputHandler {
	private SeekableStream source;
	OptionsMenu form;
	private FileConnection file = null;
	private TagParser decoder;
	private boolean canWrite;

	public FilePropertiesScreen(FileBrowserCanvas canvas, SeekableStream src) {
		super(canvas);
		source = src;

		canWrite = source.canWrite();

		form = new OptionsMenu(canvas);
		canvas.activeView = this;
		// Row order matters: handleKey reads the hidden switch at index 2 and the read-only switch
		// at index 3.
		form.addItem(0, 5, false, 0, 0, 255, "Путь", canvas.session.fullPath, 0);
		form.addItem(0, 5, false, 0, 0, 255, "Имя файла", canvas.basePath, 0);
		if (canvas.session.connection != null) {
			file = canvas.session.connection;
		}

		form.addItem(0, 1, file != null ? file.isHidden() : false, 0, 0, 0, "Скрытый", null, canWrite ? 1 : 0);
		form.addItem(0, 1, !canWrite, 0, 0, 0, "Только для чтения", null, file != null ? 1 : 0);
		if (file != null) {
			// The save command is added only when there is a connection to save through.
			canvas.commandBar.addItem("Сохранить/", 0);
		}

		byte[] buffer = new byte[10];
		source.read(buffer);
		// Rewinds after reading the first ten bytes, so the parser reads from the start.
		source.seek(0);

		try {
			if (canvas.basePath.endsWith("mp3")) {
				decoder = new TagParser(source, 2, form);
			} else if (((buffer[0] == 80 ? 1 : 0) & (buffer[1] == 75 ? 1 : 0) & (buffer[2] == 3 ? 1 : 0) & (buffer[3] == 4 ? 1 : 0)) != 0) {
				decoder = new TagParser(source, 3, form);
			} else if (canvas.basePath.endsWith("m4a")) {
				decoder = new TagParser(source, 1, form);
			} else if (!canvas.basePath.endsWith("tar") && !canvas.basePath.endsWith("thm")) {
				decoder = new TagParser(source, 6, form);
			} else {
				decoder = new TagParser(source, 5, form);
			}
		} catch (Throwable e) {
			// The parser failure is reported and the screen still opens with the rows built so
			// far.
			FileBrowserCanvas.describeError(e);
			canWrite = false;
		}

		// Added after parsing, so the size row follows any rows added while parsing.
		form.addItem(0, 5, false, 0, 0, 255, "Размер", MainCanvas.formatSize(source.size()), 0);
	}

	public final synchronized void handleKey() {
		try {
			form.handleKey();

			if (((state == 0 ? 1 : 0) & (keyCode == -6 ? 1 : 0)) != 0) {
				// Clears the key so each press runs the save once.
				keyCode = 0;
				state = 0;
				// Write access is lifted first only when the file has none, so the tag save can
				// write; afterwards, also when the save fails, the hidden flag is set and the
				// permission is set to what the read-only switch shows, only when the file's
				// permission after the save differs from it.
				if (!file.canWrite()) file.setWritable(true);
				try {
					decoder.save();
				} finally {
					file.setHidden(((MenuCommand) form.items.elementAt(2)).selected);
					boolean readOnly = ((MenuCommand) form.items.elementAt(3)).selected;
					if (file.canWrite() == readOnly) file.setWritable(!readOnly);
				}
				MainCanvas.toast.addMessage("Сохранено");
			}
		} catch (Throwable e) {
			FileBrowserCanvas.describeError(e);
		}
	}

	public final void handleScroll(int i) {
		form.handleScroll(i);
	}
}
