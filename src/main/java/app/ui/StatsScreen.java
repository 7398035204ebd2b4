/*
 * Draws a statistics screen with five series, shown on pages labelled ЦП, Память, Диск, RMS and
 * Bluetooth. Each series has a 100-slot sample ring, a scale maximum, a used value and optionally
 * a current and total for a usage bar. paintContent prints the selected page's figures and draws a
 * large graph through drawGraph, then a sidebar of five small graphs through drawLabeledGraph;
 * both read samples through sampleAt relative to count. handleScroll picks a page or scrolls the
 * sidebar, and the constructor makes this the canvas's active view and fills in the record store
 * totals.
 */
package app.ui;

public final class StatsScreen extends ScrollablePage implements InputHandler {
   /**
    * One ring of 100 samples per series; sampleAt can only ever return slots 0 to 98.
    */
   int[][] samples;
   /**
    * Graph scale for each series; the constructor sets each one to 1 so the divisions in the
    * painting code never see zero.
    */
   long[] maxValues;
   long[] usedValues;
   /**
    * Series colours, indexed by the same numbers as the pages.
    */
   private int[] colors;
   /**
    * The graphs are drawn relative to this sample position, and the newest point plotted is count
    * - 1.
    */
   int count;
   /**
    * Current and total values feed the usage bar, which is drawn only while the total is above 0;
    * the constructor fills only slot 3.
    */
   long[] currentValues;
   long[] totalValues;

   public StatsScreen(FileBrowserCanvas owner) {
      super(owner);
      this.samples = new int[5][100];
      this.maxValues = new long[5];
      this.usedValues = new long[5];
      this.colors = new int[]{1146299, 9114286, 5088780, 10964737, 16762429};
      this.count = 0;
      this.currentValues = new long[5];
      this.totalValues = new long[5];
      // Registers as the active view with messageType 20, marks the canvas busy and sets the path
      // title before any sizes are read.
      owner.activeView = this;
      owner.messageType = 20;
      this.canvas.busy = true;
      owner.currentPath = "Диспетчер задач/";

      for(int i = 0; i < 5; ++i) {
         this.maxValues[i] = 1L;
      }

      try {
         // The total for slot 3 is the sizes of both record stores plus the space still free in
         // the app storage; the current value is the two sizes alone. If the total cannot be read
         // it stays 0, and page 3 then shows no bar.
         this.totalValues[3] = MainCanvas.resources.store.store.getSize() + AppMidlet.storage.store.getSize() + AppMidlet.storage.store.getSizeAvailable();
         this.currentValues[3] = MainCanvas.resources.store.store.getSize() + AppMidlet.storage.store.getSize();
      } catch (Throwable e) {
         FileBrowserCanvas.describeError(e);
      }

   }

   public final void handleScroll(int event) {
      try {
         // Input counts only while scrollOffset is below 64, the width of the sidebar column that
         // paintContent draws.
         if(this.scrollOffset < 64) {
            switch(event) {
            case 0:
               // Event 0 maps the touch to a page: with OFF 0, itemHeight 20, pointerX 150 and
               // STEP 65, (150 - 40) / 65 = 1. Event 1 keeps the drag distance in baseIndex, and
               // event 2 adds it to OFF and clears it.
               this.currentPage = (-this.OFF - (this.itemHeight << 1) + this.pointerX) / this.STEP;
               return;
            case 1:
               this.baseIndex = this.pointerX - this.touchY;
               return;
            case 2:
               this.OFF += this.baseIndex;
               this.baseIndex = 0;
            }
         }

      } catch (Exception e) {
         FileBrowserCanvas.describeError(e);
      }
   }

   private void drawGraph(int page) {
      // The graph area leaves eight item rows, and it shrinks by a further itemHeight + 15 when
      // the page has a usage bar, so the bar fits beneath it.
      int graphHeight = screenHeight - (itemHeight << 3);
      if(this.totalValues[page] > 0L) {
         graphHeight -= this.itemHeight + 15;
      }

      MainCanvas.setColorFaded(15523568);

      int i;
      // Nine horizontal grid lines sit at tenths of the height, then vertical lines follow every
      // 30 pixels from x = 69; a 240-wide screen gets (240 - 76) / 30 = 5 of them.
      for(i = 1; i < 10; ++i) {
         int y = i * graphHeight / 10;
         graphics.drawLine(69, itemHeight * 3 + y, screenWidth - 7, itemHeight * 3 + y);
      }

      for(i = 1; i <= (screenWidth - 70 - 6) / 30; ++i) {
         int x = i * 30;
         graphics.drawLine(x + 69, itemHeight * 3 + 1, x + 69, itemHeight * 3 + (graphHeight - 2));
      }

      MainCanvas.setColorFaded(this.colors[page]);
      graphics.drawRect(68, itemHeight * 3, screenWidth - 74, graphHeight);

      // Each step draws a 10-pixel segment between two neighbouring samples, and the window is
      // shifted back by (screenWidth - 76) / 10 so the last segment ends at sample count - 1. On a
      // 240-wide screen i runs from 0 to 16 and the shift is 16, so the segments cover samples
      // count - 18 to count - 1.
      for(i = 0; i <= (screenWidth - 68 - 6) / 10; ++i) {
         int x = i * 10;
         if(this.maxValues[page] > 0L) {
            // Scaling is done in long arithmetic so sample times graphHeight - 1 cannot overflow
            // an int; a sample equal to maxValues lands one pixel below the frame top.
            graphics.drawLine(x + 68, (int)(itemHeight * 3 + graphHeight - (long)this.sampleAt(page, i - 2 + this.count - (screenWidth - 76) / 10) * (long)(graphHeight - 1) / this.maxValues[page]), x + 68 + 10, (int)(itemHeight * 3 + graphHeight - (long)this.sampleAt(page, i - 1 + this.count - (screenWidth - 76) / 10) * (long)(graphHeight - 1) / this.maxValues[page]));
         }
      }

      MainCanvas.setColorFaded(16777215);
      // A white strip over the rightmost 5 pixels hides segment ends that run past the frame: at
      // width 240 the last segment ends at x = 238, while the frame edge is at 234.
      graphics.fillRect(screenWidth - 5, itemHeight * 3, 5, graphHeight + 1);
   }

   private void drawLabeledGraph(int page, String label) {
      // Sidebar slots are itemHeight + 45 apart, the same spacing as the highlight in
      // paintContent, with the label drawn one row above the box.
      int top = cachedValue + itemHeight * 3 + page * (itemHeight + 45);
      MainCanvas.setColorFaded(0);
      FileBrowserCanvas.drawText(label, 4, top - itemHeight, 0);
      MainCanvas.setColorFaded(16777215);
      graphics.fillRect(5, top + 1, 55, 40);
      MainCanvas.setColorFaded(this.colors[page]);
      graphics.drawRect(4, top, 56, 41);

      // Eleven 5-pixel segments show samples count - 12 to count - 1, scaled to 40 pixels. There
      // is no maxValues check here, so this depends on the constructor's nonzero starting values.
      for(int i = 0; i < 11; ++i) {
         int x = i * 5;
         graphics.drawLine(x + 5, (int)(top + 41 - (long)this.sampleAt(page, i - 2 + this.count - 10) * 40L / this.maxValues[page]), x + 5 + 5, (int)(top + 41 - (long)this.sampleAt(page, i - 1 + this.count - 10) * 40L / this.maxValues[page]));
      }

   }

   public final void paintContent() {
      this.setViewport(screenHeight - (itemHeight << 2), 5, 45 + this.itemHeight);
      FileBrowserCanvas.bumpDrawCount(false);
      int graphHeight = screenHeight - (itemHeight << 3);
      // Splits the text area right of x = 69 into two columns; a width of 240 gives (240 - 77) / 2
      // = 81.
      int halfWidth = (screenWidth - 77) / 2;
      MainCanvas.setColorFaded(0);
      // Each page prints its header and its maximum right-aligned with anchor 24 (RIGHT | TOP),
      // then values below the graph with grey captions one row above them.
      switch(this.currentPage) {
      case 0:
         FileBrowserCanvas.drawText("ЦП/", 69, itemHeight << 1, 0);
         FileBrowserCanvas.drawText("100%", screenWidth - 6, itemHeight << 1, 24);
         // Shows used over maximum in whole percent, so 30 of 120 gives 25%; the second column
         // shows how many screens are on screenStack.
         FileBrowserCanvas.drawText(this.usedValues[0] * 100L / this.maxValues[0] + "%", 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(BaseScreen.screenStack.size() + "", halfWidth + 69, (itemHeight << 2) + graphHeight, 0);
         MainCanvas.setColorFaded(7368816);
         FileBrowserCanvas.drawText("Исп.", 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Проц.", halfWidth + 69, itemHeight * 3 + graphHeight, 0);
         break;
      case 1:
         FileBrowserCanvas.drawText("Память/", 69, itemHeight << 1, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[1]), screenWidth - 6, itemHeight << 1, 24);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.usedValues[1]), 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[1] - this.usedValues[1]), halfWidth + 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(90000L), 69, itemHeight * 6 + graphHeight, 0);
         MainCanvas.setColorFaded(7368816);
         FileBrowserCanvas.drawText("Исп.", 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Кеш.", 69, itemHeight * 5 + graphHeight, 0);
         FileBrowserCanvas.drawText("Своб.", halfWidth + 69, itemHeight * 3 + graphHeight, 0);
         break;
      case 2:
         FileBrowserCanvas.drawText("Диск/", 69, itemHeight << 1, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[2]), screenWidth - 6, itemHeight << 1, 24);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.usedValues[2]), 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[2]), halfWidth + 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(FileStream.lastSeekMillis + "", halfWidth + 69, itemHeight * 6 + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(FileStream.bytesRead), 69, itemHeight * 6 + graphHeight, 0);
         MainCanvas.setColorFaded(7368816);
         FileBrowserCanvas.drawText("Скор. ", 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Проч. ", 69, itemHeight * 5 + graphHeight, 0);
         FileBrowserCanvas.drawText("Макс. ", halfWidth + 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("вр. ответа", halfWidth + 69, itemHeight * 5 + graphHeight, 0);
         break;
      case 3:
         FileBrowserCanvas.drawText("RMS/", 69, itemHeight << 1, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[3]), screenWidth - 6, itemHeight << 1, 24);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.usedValues[3]), 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[3]), halfWidth + 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(RecordStoreStream.bytesWritten), halfWidth + 69, itemHeight * 6 + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(RecordStoreStream.bytesRead), 69, itemHeight * 6 + graphHeight, 0);
         MainCanvas.setColorFaded(7368816);
         FileBrowserCanvas.drawText("Скор. ", 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Проч. ", 69, itemHeight * 5 + graphHeight, 0);
         FileBrowserCanvas.drawText("Макс. ", halfWidth + 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Запис.", halfWidth + 69, itemHeight * 5 + graphHeight, 0);
         break;
      case 4:
         FileBrowserCanvas.drawText("Bluetooth/", 69, itemHeight << 1, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[4]), screenWidth - 6, itemHeight << 1, 24);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.usedValues[4]), 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.maxValues[4]), halfWidth + 69, (itemHeight << 2) + graphHeight, 0);
         FileBrowserCanvas.drawText("0", halfWidth + 69, itemHeight * 6 + graphHeight, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(0L), 69, itemHeight * 6 + graphHeight, 0);
         MainCanvas.setColorFaded(7368816);
         FileBrowserCanvas.drawText("Скор. ", 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Получ. ", 69, itemHeight * 5 + graphHeight, 0);
         FileBrowserCanvas.drawText("Макс. ", halfWidth + 69, itemHeight * 3 + graphHeight, 0);
         FileBrowserCanvas.drawText("Отпр.", halfWidth + 69, itemHeight * 5 + graphHeight, 0);
      }

      this.drawGraph(this.currentPage);
      int page = this.currentPage;
      // Only pages with a positive total get the bar: with current 300 of total 1200 and width
      // 240, barWidth = 300 * 165 / 1200 = 41 pixels.
      if(this.totalValues[page] > 0L) {
         MainCanvas.setColorFaded(this.colors[page]);
         graphics.drawRect(68, screenHeight - itemHeight * 6, screenWidth - 74, itemHeight);
         int barWidth = (int)(this.currentValues[page] * (long)(screenWidth - 75) / this.totalValues[page]);
         FileBrowserCanvas.drawColorBlock(69, screenHeight - itemHeight * 6 + 1, barWidth, itemHeight - 1, 150);
         MainCanvas.setColorFaded(0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.currentValues[page]), 72, screenHeight - itemHeight * 6 + 1, 0);
         FileBrowserCanvas.drawText(MainCanvas.formatSize(this.totalValues[page]), screenWidth - 9, screenHeight - itemHeight * 6 + 1, 24);
      }

      MainCanvas.setColorFaded(14277081);
      graphics.drawLine(64, (this.itemHeight << 1) + 5, 64, screenHeight - (itemHeight << 1) + 10);
      MainCanvas.setColorFaded(13494527);
      // The highlight starts itemHeight above the matching small graph's top, so it covers that
      // graph's label row and the 45 pixels below it.
      graphics.fillRect(0, cachedValue + (this.itemHeight << 1) + this.currentPage * (45 + this.itemHeight), 64, 45 + this.itemHeight);
      // Drawing order does not matter here, because each slot's position comes from its page
      // number.
      this.drawLabeledGraph(1, "Память/");
      this.drawLabeledGraph(2, "Диск/");
      this.drawLabeledGraph(0, "ЦП/");
      this.drawLabeledGraph(3, "RMS/");
      this.drawLabeledGraph(4, "BT/");
   }

   private int sampleAt(int series, int index) {
      // Indices out of range read as 0: -99 or lower and 99 or higher both give 0, while -1 maps
      // to 98, so slot 99 is never read.
      if(index + this.samples[series].length - 1 <= 0) {
         return 0;
      } else if(index >= this.samples[series].length - 1) {
         return 0;
      } else {
         // negative indices wrap around the ring buffer
         if(index < 0) {
            index += this.samples[series].length - 1;
         }

         return this.samples[series][index];
      }
   }
}
