/*
 * Holds one list entry (name, target, size, icon reference, state) and carries out the action it
 * stands for. detectFileType sorts target by its lowercase ending into typeCode and fileType, and
 * startLoad then runs the action on a new thread. run branches on fileType: viewer types go to
 * FileOpener, and the others navigate, push screens onto screenStack, start name editing, save
 * settings, write back a hex buffer or call destroyApp. Entries of type 5 first get their data
 * through the session's archive viewer.
 */
package app.ui;

import java.io.OutputStream;

public final class MenuCommand extends BaseScreen implements Runnable {
   public String name;
   public String comment;
   public String target;
   /**
    * AnimatedImage sets this to the path hash under which the entry's 16×16 icon sits in the
    * RecordCache.
    */
   public int imageIndex;
   public int[] imagePixels;
   public long sizeBytes;
   public long modifiedTime;
   public int sizeHint;
   public int typeCode;
   public int[] offsets;
   public String[] entries;
   public int status;
   public byte priority;
   public int retries;
   public byte fileType;
   public byte type;
   public ArchiveEntry sourceRef;
   public TextField screen;
   /**
    * Only run sets this private field, and only for type 5 entries opened from the archive.
    */
   private SeekableStream loadedData;
   public boolean selected;

   public MenuCommand(FileBrowserCanvas owner) {
      super(owner);
   }

   public final void detectFileType() {
      String lower;
      // A trailing slash marks a directory before any extension is tested. The extension groups
      // are tried in order and the first match wins, while anything left unmatched gets typeCode 3
      // and fileType 72.
      if((lower = this.target.toLowerCase()).endsWith("/")) {
         this.typeCode = 4;
         this.fileType = 2;
      } else if(FileOpener.hasExtension(0, lower)) {
         this.fileType = 5;
         this.typeCode = 5;
      } else if(FileOpener.hasExtension(1, lower)) {
         this.fileType = 6;
         this.typeCode = 6;
      } else if(FileOpener.hasExtension(2, lower)) {
         this.fileType = 7;
         this.typeCode = 7;
      } else if(FileOpener.hasExtension(3, lower)) {
         this.fileType = 8;
         this.typeCode = 8;
      } else if(FileOpener.hasExtension(6, lower)) {
         this.fileType = 10;
         this.typeCode = 10;
      } else if(FileOpener.hasExtension(7, lower)) {
         this.fileType = 11;
         this.typeCode = 11;
      } else if(FileOpener.hasExtension(8, lower)) {
         this.fileType = 12;
         this.typeCode = 12;
      } else if(FileOpener.hasExtension(9, lower)) {
         this.fileType = 18;
         this.typeCode = 18;
      } else if(FileOpener.hasExtension(10, lower)) {
         this.fileType = 19;
         this.typeCode = 19;
      } else if(FileOpener.hasExtension(11, lower)) {
         this.fileType = 27;
         this.typeCode = 27;
      } else {
         this.typeCode = 3;
         this.fileType = 72;
      }

   }

   final void startLoad() {
      // The worker starts only for a status above 0 other than 3 together with a positive
      // fileType, and since fileType is a byte, values up to 127 qualify.
      if(this.status > 0 && this.fileType > 0 && this.status != 3) {
         (new Thread(this)).start();
      }
   }

   public final void run() {
      try {
         String basePath = this.canvas.basePath;
         if(this.type == 5) {
            // directories and empty targets are navigated instead of opened
            if(!(!this.target.endsWith("/") & this.target.length() > 0)) {
               this.canvas.listView.currentPage = 0;
               this.canvas.listView.OFF = 0;
               this.canvas.session.listing.navigate(this.target);
               return;
            }

            this.loadedData = this.canvas.session.archiveViewer.openStream(this.sourceRef);
         }

         MenuCommand entry;
         switch(this.fileType) {
         case 5:
         case 6:
         case 7:
         case 8:
         case 10:
         case 12:
         case 18:
         case 27:
            // loadedData is null here unless the type 5 branch above opened a stream.
            new FileOpener(this.fileType, basePath, this.target, this.loadedData, this);
            return;
         case 11:
            MainCanvas.toast.addMessage("RTF содержит ошибки в коде");
            return;
         case 9:
         case 15:
            // Cases 9 and 15 work on the list's selected entry rather than this one. With
            // messageType 4 its existing stream is reused; otherwise it needs a sourceRef to get a
            // fresh archive stream, and without one nothing happens.
            if(this.canvas.messageType == 4) {
               entry = this.canvas.listView.getSelectedItem();
               new FileOpener(this.fileType, basePath, entry.target, entry.loadedData, this);
               return;
            }

            if((entry = this.canvas.listView.getSelectedItem()).sourceRef == null) {
               return;
            }

            entry.loadedData = this.canvas.session.archiveViewer.openStream(entry.sourceRef);
            new FileOpener(this.fileType, basePath, entry.target, entry.loadedData, this);
            return;
         case 19:
            MainCanvas.toast.addMessage("7Z всё еще в разработке");
            return;
         case 20:
            // A screen push increments frameCounter first, then inserts the target canvas at that
            // position and makes it currentCanvas.
            ++frameCounter;
            screenStack.insertElementAt(currentCanvas = MainCanvas.perfStats.canvas, frameCounter);
            screenStack.elementAt(frameCounter);
            return;
         case 21:
            ++frameCounter;
            screenStack.insertElementAt(currentCanvas = MainCanvas.soundEffects.canvas, frameCounter);
            screenStack.elementAt(frameCounter);
            return;
         case 60:
            entry = this.canvas.listView.getSelectedItem();
            // Editing is skipped when basePath is shorter than two characters; break then leaves
            // the switch with nothing done.
            if(this.canvas.basePath.length() < 2) {
               break;
            }

            FileBrowserCanvas owner = entry.canvas;
            // The selected entry gets status 1 and a TextField built from its name; the field
            // becomes the active view with editing on while MainCanvas is paused.
            entry.status = 1;
            entry.screen = new TextField(owner, 1, entry.name, 120, 2);
            TextField field = entry.screen;
            MainCanvas.paused = true;
            field.editing = true;
            this.canvas.activeView = entry.screen;
            return;
         case 62:
            AppMidlet.instance.destroyApp(false);
            return;
         case 63:
            HexViewer viewer;
            if((viewer = this.canvas.session.hexViewer).source.connection != null) {
               // The whole buffer, count bytes of buf, goes to the file connection's output. The
               // finally closes the stream even if write or flush fails, and only a successful
               // write clears marks and sets state to -1.
               OutputStream out = viewer.source.connection.openOutputStream();
               try {
                  out.write(viewer.data.buf, 0, viewer.data.count);
                  out.flush();
               } finally {
                  out.close();
               }
               viewer.marks = new MemoryStream();
               viewer.state = -1;
               return;
            }

            FileBrowserCanvas.describeError(new Exception("Файл вне Jsr-75"));
            return;
         case 64:
            ++frameCounter;
            screenStack.insertElementAt(currentCanvas = MainCanvas.menu.canvas, frameCounter);
            screenStack.elementAt(frameCounter);
            return;
         case 67:
            this.canvas.goBack();
            return;
         case 68:
            this.canvas.listView.currentPage = 0;
            this.canvas.listView.OFF = 0;
            // Resets paging the same way as opening a directory, then navigates to the parent of
            // the listing's current path.
            this.canvas.session.listing.navigate(MainCanvas.parentPath(this.canvas.session.listing.path));
            return;
         case 69:
            FileOpener.listDirectory(basePath + this.target);
            return;
         case 70:
            FileOpener.listDirectory(MainCanvas.parentPath(basePath));
            return;
         case 90:
            // Writes the whole settings array at offset 0 of the app storage and then confirms
            // with a toast.
            AppMidlet.storage.writeBytes(SettingsMenu.settingsData, 0, SettingsMenu.settingsData.length);
            MainCanvas.toast.addMessage("Сохранено");
            return;
         case 91:
            MainCanvas.soundEffects.update();
         }
      } catch (Throwable e) {
         // Any Throwable from the chosen action is only reported, and the worker thread then ends.
         FileBrowserCanvas.describeError(e);
      }

   }

   public final byte computePriority() {
      // The sum is multiplied by itemHeight and cast to byte, which keeps the low eight bits:
      // priority 1 with a comment and itemHeight 20 gives 40, but priority 6 gives 140, stored as
      // -116.
      return (byte)((this.priority + (this.comment != null?1:0)) * itemHeight);
   }
}
