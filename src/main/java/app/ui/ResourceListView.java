/*
 * Lists strings read from a binary stream as editable text fields, one per page of the inherited
 * scroller. loadItems parses records into the canvas's shared items. handleKey sends each key to
 * the field on the current page and lets the page scroll only while that field is not editing.
 * handleScroll turns taps and drags into a page choice or a scroll offset.
 */
package app.ui;

public final class ResourceListView extends ScrollablePage implements InputHandler {
    private SeekableStream reader;

    public ResourceListView(FileBrowserCanvas canvas) {
        super(canvas);
        this.canvas.activeView = this;
        // Starting two rows down, with the 200-duration smoother at the same spot, means the first
        // frame does not animate.
        this.OFF = itemHeight << 1;
        this.offsetMap = new Smoother();
        this.offsetMap.set(200, itemHeight << 1);
    }

    public final void handleScroll(int action) {
        try {
            switch (action) {
            case 0:
                this.currentPage = (-this.OFF - (itemHeight << 1) + pointerX) / this.STEP;
                return;
            case 1:
                this.baseIndex = pointerX - touchY;
                return;
            case 2:
                this.OFF += this.baseIndex;
                this.baseIndex = 0;
            default:
            }
        } catch (Exception error) {
            FileBrowserCanvas.describeError(error);
        }
    }

    public final void handleKey() {
        try {
            TextField field;
            (field = (TextField) this.canvas.items.elementAt(this.currentPage)).handleKey();
            if (!field.editing) {
                super.handleKey();
            }

        } catch (Exception error) {
            FileBrowserCanvas.describeError(error);
        }
    }

    private short readShort() {
        try {
            int high = this.reader.read();
            // Big-endian: bytes 0x01 then 0x02 give 258. An error gives 0, so loadItems then adds
            // nothing.
            return (short) ((this.reader.read() & 255) | (high & 255) << 8);
        } catch (Exception error) {
            FileBrowserCanvas.describeError(error);
            return 0;
        }
    }

    final void loadItems(SeekableStream reader) {
        this.reader = reader;

        try {
            this.reader.skip(8);
            short count = this.readShort();

            // Counting starts at 1, so count - 1 slots are read; each record's leading tag byte
            // decides how much follows.
            for (int index = 1; index < count; ++index) {
                switch (this.reader.read()) {
                case 1:
                    byte[] bytes = new byte[this.readShort()];
                    this.reader.read(bytes);
                    TextField field = new TextField(this.canvas, 1, new String(bytes, "UTF-8"), 2048, 1);
                    this.canvas.items.addElement(field);
                    break;
                case 5:
                case 6:
                    // these entries occupy two slots
                    this.reader.skip(8);
                    ++index;
                    break;
                case 7:
                case 8:
                    this.reader.skip(2);
                    break;
                default:
                    this.reader.skip(4);
                }
            }

            this.reader.close();
        } catch (Throwable error) {
            this.reader.close();
            FileBrowserCanvas.describeError(error);
        }
    }
}
