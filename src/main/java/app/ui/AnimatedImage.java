/*
 * Shows a still or animated image that can be panned by keys or by dragging, and stores a 50×43
 * thumbnail plus a 16×16 icon for it in the shared RecordCache. The first constructor decodes a
 * ready Image on a worker thread. The second reads the session's stream, first trying GIF frames
 * through GifDecoder and then falling back to Image.createImage. Both paths end in decodeImage,
 * which sets the size and centred offsets and writes the icon. getImage advances animation frames
 * against MainCanvas.time, while handleKey and handleScroll move offsetX and offsetY.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Image viewer screen. imageKind is 0 while nothing can be shown, 1 for a still image and 2 for
 * animated frames; getImage returns null in state 0.
 */
public final class AnimatedImage extends BaseScreen implements InputHandler, Runnable {
   /**
    * For a still picture this is the picture itself; for an animation, decodeImage stores here the
    * frame that was current when decoding ended.
    */
   private Image sourceImage;
   Image thumbnail;
   /**
    * Null for still images; when imageKind is 2 it holds every decoded frame plus the current
    * frame index and its timing.
    */
   GifDecoder frameReader;
   public int imageKind;
   public int imageWidth;
   public int imageHeight;
   /**
    * decodeImage starts these pan offsets centred, and they become negative when the image is
    * smaller than the screen.
    */
   int offsetX;
   int offsetY;
   int minOffsetX;
   int minOffsetY;
   int dragY;
   int dragX;
   Smoother bufferA;
   Smoother bufferB;

   /**
    * Decoding runs on its own thread, so imageKind stays 0 and getImage returns null until run has
    * finished.
    */
   public AnimatedImage(FileBrowserCanvas owner, Image image) {
      super(owner);

      try {
         this.sourceImage = image;
         (new Thread(this)).start();
      } catch (Exception e) {
         FileBrowserCanvas.describeError(e);
      }
   }

   public final void run() {
      try {
         // imageKind becomes 1 only after decodeImage returns, so any Throwable leaves it 0 and
         // getImage keeps returning null.
         this.decodeImage(this.sourceImage);
         this.imageKind = 1;
      } catch (Throwable e) {
         FileBrowserCanvas.describeError(e);
      }

   }

   private void decodeImage(Image img) {
      this.sourceImage = img;
      int width = this.sourceImage.getWidth();
      int height = this.sourceImage.getHeight();
      // The cast to short keeps only 16 bits, so a side longer than 32767 pixels would wrap to a
      // negative size.
      this.imageWidth = (short)width;
      this.imageHeight = (short)height;
      // Centres the view: a 400-wide image on a 240-wide screen gives (400 - 240) / 2 = 80, and a
      // 100-wide image gives -70.
      this.offsetX = (short)((this.imageWidth - screenWidth) / 2);
      this.offsetY = (short)((this.imageHeight - screenHeight) / 2);
      this.minOffsetX = -screenWidth;
      this.minOffsetY = -screenHeight;
      this.thumbnail = Image.createImage(50, 43);
      ContextMenu.scaleImage(this.thumbnail.getGraphics(), this.sourceImage, 50, 43, true);
      if (RecordCache.enabled) {
         // This call passes no Graphics and keeps the returned int array, while the thumbnail call
         // above draws straight into the thumbnail's Graphics.
         int[] icon = ContextMenu.scaleImage(null, this.sourceImage, 16, 16, false);

         try {
            // Whichever branch runs below, the session item's imageIndex ends up as the hash of
            // fullPath.
            MenuCommand item = this.canvas.session.item;
            RecordCache cache = MainCanvas.resources;
            // wrap around when the key table is full
            if(cache.count >= cache.index.length - 1) {
               cache.count = 0;
            }

            int hashCode;
            int index;
            if(cache.readBlock(hashCode = this.canvas.session.fullPath.hashCode()) != null) {
               // A path already in the cache is overwritten in place, 1024 bytes before
               // store.position; at 16×16 = 256 ints, icon.length << 2 is also 1024 bytes.
               cache.store.writeBytes(RecordCache.toBytes(icon), cache.store.position - 1024, icon.length << 2);
               index = hashCode;
            } else {
               // A new key takes slot count. Its hash goes big-endian to endPosition + count*4 and
               // its pixels to count*1024, so slot 3 uses endPosition+12 and byte 3072.
               cache.index[cache.count] = hashCode;
               byte[] header = new byte[4];
               // Each byte cast keeps only the low eight bits, so mixing >> and >>> still gives
               // the same four bytes.
               header[0] = (byte)(cache.index[cache.count] >> 24);
               header[1] = (byte)(cache.index[cache.count] >>> 16);
               header[2] = (byte)(cache.index[cache.count] >>> 8);
               header[3] = (byte)(cache.index[cache.count]);
               cache.store.writeBytes(header, cache.endPosition + (cache.count << 2), 4);
               cache.store.writeBytes(RecordCache.toBytes(icon), cache.count << 10, icon.length << 2);
               // The slot is read first and count is incremented afterwards, so the next new key
               // takes the following slot; index equals hashCode here as well.
               index = cache.index[cache.count++];
            }

            item.imageIndex = index;
         } catch (Throwable e) {
            // A cache failure is only reported, and the sizes, offsets and thumbnail set above
            // stay in place.
            FileBrowserCanvas.describeError(e);
         }

      }
   }

   /**
    * Reads from the session's open stream; when there is no stream it returns early, already the
    * active view but with imageKind 0 and no image.
    */
   public AnimatedImage(FileBrowserCanvas owner) {
      super(owner);

      try {
         SeekableStream stream = this.canvas.session.reader;
         this.canvas.setPath("Изображение");
         this.bufferB = new Smoother();
         this.bufferA = new Smoother();
         this.bufferB.set(50, 0);
         this.bufferA.set(50, 0);
         this.canvas.activeView = this;
         if(stream == null) {
            return;
         }

         // The decoder's fields are reset before readHeader, and decodeAll then fills frames and
         // frameCount.
         GifDecoder decoder = this.frameReader = new GifDecoder();
         decoder.status = 0;
         decoder.frameCount = 0;
         decoder.frames = new Vector();
         decoder.colorTable = null;
         decoder.localColorTable = null;
         decoder.in = stream;
         decoder.readHeader();
         decoder.decodeAll();
         int number = decoder.frameCount;
         // imageKind has to be 2 before getImage is called below, or getImage would return null
         // for decodeImage to read.
         this.imageKind = 2;
         if(number > 0) {
            this.decodeImage(this.getImage());
         } else {
            this.frameReader = null;
            // When no frames came out, the same stream is rewound to byte 0 so Image.createImage
            // reads the file from its start, and the stream is closed afterwards.
            stream.seek(0);
            this.decodeImage(Image.createImage(stream));
            stream.close();
            this.imageKind = 1;
         }

         this.canvas.deadline = MainCanvas.time + 1512L;
         this.handleKey();
      } catch (Throwable e) {
         // Any failure, including a format neither decoder accepts, resets everything to state 0,
         // so getImage returns null.
         this.imageKind = 0;
         this.thumbnail = null;
         this.sourceImage = null;
         this.frameReader = null;
         this.bufferB = null;
         this.bufferA = null;
         FileBrowserCanvas.describeError(e);
      }

      System.gc();
   }

   final Image getImage() {
      switch(this.imageKind) {
      case 1:
         return this.sourceImage;
      case 2:
         GifDecoder decoder;
         int frame;
         // Moves at most one frame per call, even if several delays have passed; with 3 frames,
         // index 2 wraps back to 0.
         if(MainCanvas.time >= (decoder = this.frameReader).nextFrameTime) {
            long now = MainCanvas.time;
            if(decoder.frameIndex >= decoder.frameCount - 1) {
               frame = 0;
               decoder.frameIndex = 0;
            } else {
               decoder.frameIndex = frame = decoder.frameIndex + 1;
            }

            // The delay is counted from this call's time rather than from the deadline that was
            // missed, so a late call pushes the whole schedule back.
            decoder.nextFrameTime = now + (long)decoder.getFrameDelay(frame);
         }

         return ((GifFrame)decoder.frames.elementAt(decoder.frameIndex)).image;
      default:
         return null;
      }
   }

   public final void handleScroll(int event) {
      try {
         // Event 1 stores the drag distance since the touch began, and event 2 subtracts it from
         // the offsets and clears it; dragX, taken from pointerX, moves offsetY, and dragY, taken
         // from touchX, moves offsetX.
         switch(event) {
         case 1:
            this.dragX = this.pointerX - this.touchY;
            this.dragY = this.touchX - this.scrollOffset;
            break;
         case 2:
            this.offsetY -= this.dragX;
            this.offsetX -= this.dragY;
            this.dragX = 0;
            this.dragY = 0;
         }

      } catch (Exception e) {
         FileBrowserCanvas.describeError(e);
      }
   }

   public final void handleKey() {
      // All keys are ignored while the command bar menu is open.
      if(!this.canvas.commandBar.menuOpen) {
         // Codes -1 and -2 pan vertically and -3 and -4 horizontally, each step being state
         // pixels. The bound is checked before the step, so an offset can pass it by up to state -
         // 1. The downward limit keeps three item rows free: imageHeight 500, screenHeight 320 and
         // itemHeight 20 give 500 - 260 = 240.
         if(this.keyCode == -2 && this.offsetY < this.imageHeight - (screenHeight - (itemHeight * 3))) {
            this.offsetY += this.state;
         }

         if(this.keyCode == -1 && this.offsetY > 0) {
            this.offsetY -= this.state;
         }

         if(this.keyCode == -4 && this.offsetX < this.imageWidth - screenWidth) {
            this.offsetX += this.state;
         }

         if(this.keyCode == -3 && this.offsetX > 0) {
            this.offsetX -= this.state;
         }

      }
   }
}
