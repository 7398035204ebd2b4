/*
 * Builds the visible listing of one directory level from a flat list of entries whose targets are
 * full slash-separated paths. navigate resets the listing, the seen-name set and the command bar,
 * then feeds each entry through addEntry. addEntry adds direct children as files and collapses
 * deeper paths into one synthetic directory entry per sub-directory name. Directory entries are
 * inserted ahead of the files, in the order they are first seen.
 */
package app.ui;

import java.util.Vector;

public final class FileListing  {

	public FileListing(Vector items, FileBrowserCanvas canvas) {
		// listing is the canvas's own item vector, so every change here shows up directly in what
		// the canvas holds.
		this.listing = canvas.items;
		this.items = items;
		this.app = canvas;
	}
	
	private Vector items ,listing;
	public String path = "";
	private FileBrowserCanvas app;


	private IntHashSet seen = new IntHashSet();

	private String dirName;

	private int hash, insertPos=0;

	public final void navigate(String directory) {
		try {
			listing.removeAllElements();
			seen = new IntHashSet();
			insertPos=0;
			path = directory;
			app.commandBar = new ContextMenu(app);
			// A path longer than one character is below the root, so the first command goes back
			// instead of closing.
			if(path.length() > 1) {
				app.commandBar.addItem("Назад/", 68);
			} else {
				app.commandBar.addItem("Закрыть/", 67);
			}
			app.commandBar.addItem("Свойства", 15);
			app.commandBar.addItem("Настройки", 64);
			for(int i = 0; i < items.size(); i++) {
				addEntry((MenuCommand)items.elementAt(i));
			}
			app.basePath = path;
			FileBrowserCanvas.bumpDrawCount(false);
		} catch(Exception e) {
			FileBrowserCanvas.describeError(e);
		}
	}

	public final void addEntry(MenuCommand entry) {
		if(entry.target.equals(path)) return;
		if(entry.target.startsWith(path)) {
			// No slash after the path prefix means a direct child: with path "docs/", target
			// "docs/a.txt" becomes a file named "a.txt", while "docs/img/x.png" falls through with
			// dirName "img".
			if(entry.target.lastIndexOf('/') < path.length()){
 				entry.name = entry.target.substring(path.length());
				listing.addElement(entry);
				entry.detectFileType();
				return;
			}
         
			dirName = entry.target.substring(path.length(), entry.target.indexOf('/', path.length()));
			hash = dirName.hashCode();
			int i;
			// Sub-directory names are compared by hashCode only, searching the first count slots
			// of seen.
			for(i = 0; i < seen.count && seen.array[i] != hash; i++) {}
			// add a directory entry only once per sub-directory name
			if(i >= seen.count) {
				if(seen.count >= seen.array.length) {
					int[] grown = new int[seen.array.length + 32];
					System.arraycopy(seen.array, 0, grown, 0, seen.array.length);
					seen.array = grown;
				}
				seen.array[seen.count++] = hash;
				MenuCommand dir = new MenuCommand(app);
				dir.name = dirName + "/";
				dir.target = path + dirName + "/";
				dir.typeCode = 4;
				dir.type = 5;
				dir.status = 1;
				dir.fileType = 1;
				if(listing.size() > 0) {
					// insertPos counts the directories added so far, so each new one lands after
					// earlier directories but before any file.
					listing.insertElementAt(dir, insertPos);
				} else {
					listing.addElement(dir);
				}
				insertPos++;
			}
		}
	}
}
