/*
 * Settings list built with addItem and drawn as stacked rows: toggles (type 1), sliders (type 2),
 * colour strips from a row's offsets (type 3), a slider with a toggle (type 4) and embedded text
 * fields (type 5). paint lays the rows out top to bottom, stores each row's top in retries, and
 * clamps the scroll so the selected row stays visible. handleScroll and handleKey read those
 * stored tops and the selected row, then change sizeHint (the value between modifiedTime and
 * sizeBytes) or the selected flag.
 */
package app.ui;

import java.util.Vector;

public final class OptionsMenu extends BaseScreen implements InputHandler {
    public Vector items;
    public int itemCount;

    /**
     * Scroll position in pixels. paint clamps it, and the smoother eases the drawn position toward
     * it minus any drag in progress.
     */
    private int scrollOffset2;
    /**
     * Pixels dragged since the press (pointerX - touchY). It is subtracted from scrollOffset2 on
     * release and reset to 0.
     */
    private int dragStart;
    private Smoother scrollSmoother;
    /**
     * Index of selectedItem in items; it changes only through selectItem, so the two stay in step.
     */
    private int selectedIndex;

    /**
     * Until the first addItem, key and tap handling read this row, built with a null canvas.
     */
    private MenuCommand selectedItem = new MenuCommand(null);

    /**
     * Slider increment for left and right keys, recomputed on every key.
     */
    private int scrollStep;

    public OptionsMenu(FileBrowserCanvas canvas) {
        super(canvas);
        this.canvas.activeView = this;
        this.items = this.canvas.items;
        // Duration 50, starting at 0 for the eased scroll position.
        this.scrollSmoother = new Smoother();
        this.scrollSmoother.set(50, 0);
    }

    /**
     * Appends a row and returns it. The row's current value goes into sizeHint, its lower bound
     * into modifiedTime and its upper bound into sizeBytes.
     */
    public final MenuCommand addItem(int fileType, int type, boolean selected, int min, int value, int max, String name, String comment, int status) {
        MenuCommand item;
        (item = new MenuCommand(this.canvas)).type = (byte) type;
        item.status = status;
        item.fileType = (byte) fileType;
        item.priority = (byte) (type != 2 && type != 3 && type != 4 && type != 5 ? 1 : 2);
        if (type == 4) {
            // For a row with a non-null comment, paint shows entries[sizeHint] in its place.
            item.entries = new String[] { "" };
        }

        item.selected = selected;
        item.sizeHint = value;
        item.modifiedTime = min;
        item.sizeBytes = max;
        if (type == 5) {
            // Width mode falls back to 2 when value is 0. Only mode 1 counts multi-byte
            // characters as longer.
            item.screen = new TextField(this.canvas, status, comment, max, value != 0 ? value : 2);
        }

        item.name = name;
        // items is the canvas's own vector, so the row is added to canvas.items as well.
        this.items.addElement(item);
        // The first row added becomes the selection.
        if (this.itemCount == 0) {
            this.selectedItem = item;
        }

        ++this.itemCount;
        return item;
    }

    public final void handleScroll(int action) {
        try {
            // touchY shifted by the scroll, including the drag in progress, so it can be compared
            // with the row tops stored by paint.
            int y = touchY + (scrollOffset2 - dragStart);
            switch (action) {
            case 0:
                // Selects a row whose stored top and height bracket y; if none matches, the
                // selection stays.
                for (int index = 0; index < this.canvas.items.size(); ++index) {
                    MenuCommand item = (MenuCommand) this.items.elementAt(index);
                    if (y > item.retries && y < item.retries + item.computePriority()) {
                        this.selectItem(index);
                    }
                }

                return;
            case 1:
                dragStart = pointerX - touchY;
                return;
            case 2:
                scrollOffset2 -= dragStart;
                dragStart = 0;
                // No movement between press and release counts as a tap. As with the keys, rows
                // with status 0 or 5 keep their value.
                if (pointerX == touchY && this.selectedItem.status != 0 && this.selectedItem.status != 5) {
                    switch (this.selectedItem.type) {
                    default:
                        return;
                    case 2:
                    case 3:
                        if (BaseScreen.touchX > 10 && BaseScreen.touchX < screenWidth - 10) {
                            // Maps the tap's x across the bar to a value. E.g. screenWidth 240,
                            // range 0..100 and touchX 120 give 0 + 100 * 110 / 219 = 50.
                            this.selectedItem.sizeHint = (int) (this.selectedItem.modifiedTime + (this.selectedItem.sizeBytes - this.selectedItem.modifiedTime) * (BaseScreen.touchX - 10) / (screenWidth - 21));
                        } else {
                            // Taps within 10 px of either edge snap to the bound on that half of
                            // the screen.
                            this.selectedItem.sizeHint =  BaseScreen.touchX > screenWidth / 2 ? (int) this.selectedItem.sizeBytes : (int) this.selectedItem.modifiedTime;
                        }

                        return;
                    case 4:
                        // a tap below the title row moves the slider, a tap on the title row toggles
                        if (y > ((MenuCommand) this.items.elementAt(this.selectedIndex)).retries + itemHeight) {
                            if (BaseScreen.touchX > 10 && BaseScreen.touchX < screenWidth - 10) {
                                this.selectedItem.sizeHint = (int) (this.selectedItem.modifiedTime + (this.selectedItem.sizeBytes - this.selectedItem.modifiedTime) * (BaseScreen.touchX - 10) / (screenWidth - 21));
                            } else {
                                this.selectedItem.sizeHint = BaseScreen.touchX > screenWidth / 2 ? (int) this.selectedItem.sizeBytes : (int) this.selectedItem.modifiedTime;
                            }

                            return;
                        }
                    case 1:
                        this.selectedItem.selected = !this.selectedItem.selected;
                    }
                }

                return;
            default:
            }
        } catch (Exception error) {
            FileBrowserCanvas.describeError(error);
        }

    }

    public final void handleKey() {
        if (state == 0 || state > 10) {
            // A text-field row gets the key first. When that key starts editing, it sets
            // MainCanvas.paused, and the return below then keeps navigation keys from the list.
            if (this.selectedItem.type == 5) {
                this.selectedItem.screen.handleKey();
            }

            if (MainCanvas.paused) {
                return;
            }

            if (this.selectedItem.status != 0 && this.selectedItem.status != 5 && (this.selectedItem.type == 2 || this.selectedItem.type == 3 || this.selectedItem.type == 4)) {
                // One step is a seventieth of the range, at least 1. Range 0..700 gives 10; range
                // 0..50 gives 0 and then 1.
                this.scrollStep = (int) (this.selectedItem.sizeBytes - this.selectedItem.modifiedTime) / 70;
                this.scrollStep = this.scrollStep > 1 ? this.scrollStep : 1;
                if (BaseScreen.keyCode == -3) {
                    // A step that would cross a bound is refused, so the value can stop short of
                    // the bound by less than one step.
                    if (this.selectedItem.sizeHint - this.scrollStep >= this.selectedItem.modifiedTime) {
                        selectedItem.sizeHint = selectedItem.sizeHint - this.scrollStep;
                    }
                }

                if (BaseScreen.keyCode == -4) {
                    if (this.selectedItem.sizeHint + this.scrollStep <= this.selectedItem.sizeBytes) {
                        selectedItem.sizeHint = selectedItem.sizeHint + this.scrollStep;
                    }
                }
            }

            // Up and down move the selection one row, stopping at the first and last rows; the
            // next paint scrolls the new row into view.
            if (BaseScreen.keyCode == -1 & this.selectedIndex > 0) {
                this.selectItem(this.selectedIndex - 1);
            }

            if (BaseScreen.keyCode == -2 & this.selectedIndex < this.itemCount - 1) {
                this.selectItem(this.selectedIndex + 1);
            }

            // Confirm keys flip the toggle only for type 1 and type 4 rows, and only in state 0.
            if (this.selectedItem.status != 0 && this.selectedItem.status != 5 && (this.selectedItem.type == 1 || this.selectedItem.type == 4) && state == 0) {
                switch (BaseScreen.keyCode) {
                case -5:
                case 53:
                    this.selectedItem.selected = !this.selectedItem.selected;
                    return;
                default:
                }
            }
        }

    }

    public final void paint() {
        int total = 0;

        for (int index = 0; index < this.itemCount; ++index) {
            MenuCommand item;
            byte size = (item = (MenuCommand) this.items.elementAt(index)).computePriority();
            // A row's top is the sum of the heights above it. handleScroll and the clamps below
            // read this value.
            item.retries = total;
            if (index == this.selectedIndex) {
                MainCanvas.setColorFaded(13756671);
                // Highlight band for the selected row, shifted by the eased scroll position.
                graphics.fillRect(0, item.retries - this.scrollSmoother.get(this.scrollOffset2 - this.dragStart) + 1, screenWidth, item.computePriority() - 1);
            }

            int y = item.retries - this.scrollSmoother.get(this.scrollOffset2 - this.dragStart);
            MainCanvas.setColorFaded(15658734);
            graphics.drawLine(0, y + item.computePriority(), screenWidth, y + item.computePriority());
            MainCanvas.setColorFaded(0);
            FileBrowserCanvas.drawText(item.name, 10, y, 0);
            switch (item.type) {
            case 4:
                // slider, then the toggle drawn by case 1
                MainCanvas.setRgbFaded(190, 190, 190);
                graphics.fillRect(10, y + itemHeight, screenWidth - 20, itemHeight - 6);
                MainCanvas.setColorFaded(windowColor);
                if (item.status != 0 && item.status != 5) {
                    // Fill is proportional to the value. E.g. width 240, range 0..100 and value 25
                    // give 220 * 25 / 100 = 55 px. sizeBytes must differ from modifiedTime.
                    graphics.fillRect(10, y + itemHeight, (screenWidth - 20) * (int) (item.sizeHint - item.modifiedTime) / (int) (item.sizeBytes - item.modifiedTime), itemHeight - 6);
                }
            case 1:
                MainCanvas.setColorFaded(14606046);
                graphics.fillRect(screenWidth - 58, y + 3, 48, itemHeight - 6);
                // Status 0 draws the knob in a fixed colour of its own; otherwise the colour
                // depends on selected.
                MainCanvas.setColorFaded(item.status != 0 ? (item.selected ? windowColor : 0) : 7368816);
                // The knob sits in the right half of the 48 px track when selected.
                graphics.fillRect(screenWidth - 58 + (item.selected ? 24 : 0), y + 3, 24, itemHeight - 6);
                break;
            case 2:
                MainCanvas.setRgbFaded(190, 190, 190);
                graphics.fillRect(10, y + itemHeight, screenWidth - 20, itemHeight - 6);
                MainCanvas.setColorFaded(windowColor);
                if (item.status != 0 && item.status != 5) {
                    // Same proportional fill as the type 4 slider.
                    graphics.fillRect(10, y + itemHeight, (screenWidth - 20) * (int) (item.sizeHint - item.modifiedTime) / (int) (item.sizeBytes - item.modifiedTime), itemHeight - 6);
                }
                break;
            case 3: {
                // Each segment is screenWidth / n + 1 wide, wider than the (screenWidth - 20) / n
                // spacing, so adjacent colours overlap.
                int segmentWidth = screenWidth / item.offsets.length + 1;

                for (int colorIndex = 0; colorIndex < item.offsets.length; ++colorIndex) {
                    MainCanvas.setColorFaded(item.offsets[colorIndex]);
                    graphics.fillRect(10 + colorIndex * (screenWidth - 20) / item.offsets.length, y + itemHeight, segmentWidth, itemHeight - 6);
                }

                MainCanvas.setColorFaded(0);
                // Marker square at sizeHint / sizeBytes of the usable width, e.g. screenWidth 240,
                // sizeBytes 10 and sizeHint 5 put it at 10 + 104. The inner square takes
                // offsets[sizeHint], so sizeHint must stay below offsets.length.
                graphics.fillRect(10 + (int) ((screenWidth - 20 - 10) * item.sizeHint / item.sizeBytes - 1L), y + itemHeight, itemHeight - 6, itemHeight - 6);
                MainCanvas.setColorFaded(item.offsets[item.sizeHint]);
                graphics.fillRect(10 + (int) ((screenWidth - 20 - 10) * item.sizeHint / item.sizeBytes - 1L) + 2, y + itemHeight + 2, itemHeight - 10, itemHeight - 10);
                break;
            }
            case 5:
                // paintAt adds 3*itemHeight - 3 to the y given here.
                item.screen.paintAt(10, y - item.computePriority(), screenWidth - 20);
                break;
            default:
                break;
            }

            if (item.comment != null) {
                if (item.entries != null) {
                    // For rows with entries, the comment drawn is the entry chosen by sizeHint.
                    item.comment = item.entries[item.sizeHint];
                }

                MainCanvas.setRgbFaded(112, 112, 112);
                FileBrowserCanvas.drawText(item.comment, 10, y + item.computePriority() - itemHeight, 0);
            }

            total += size;
        }

        // The clamps run in this order, and each later one overrides the earlier ones. They stop
        // the list scrolling past its end, keep the selected row's top at least 2*itemHeight from
        // the top, keep its bottom above the bottom edge, and never scroll above -2*itemHeight.
        if (this.scrollOffset2 > total - screenHeight + itemHeight) {
            this.scrollOffset2 = total - screenHeight + itemHeight;
        }

        if (this.scrollOffset2 + (itemHeight << 1) > this.selectedItem.retries) {
            this.scrollOffset2 = this.selectedItem.retries - (itemHeight << 1);
        }

        if (this.scrollOffset2 < this.selectedItem.retries - screenHeight + itemHeight + this.selectedItem.computePriority()) {
            this.scrollOffset2 = this.selectedItem.retries - screenHeight + itemHeight + this.selectedItem.computePriority();
        }

        if (this.scrollOffset2 + (itemHeight << 1) < 0) {
            this.scrollOffset2 = -(itemHeight << 1);
        }

    }

    /**
     * index must lie within items; selectedItem and selectedIndex are always set together.
     */
    private void selectItem(int index) {
        this.selectedItem = (MenuCommand) this.items.elementAt(index);
        this.selectedIndex = index;
    }
}
