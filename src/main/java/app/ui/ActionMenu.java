/*
 * Menu page listing the canvas's shared items, one row per page of the inherited scroller. A tap
 * picks the row under the pointer and a drag moves the list. A tap with no movement, or a confirm
 * key in state 0, asks the current canvas to refresh. getSelectedItem then reports the picked row,
 * or null when the page index is out of range.
 */
package app.ui;

public final class ActionMenu extends ScrollablePage implements InputHandler {
    public ActionMenu (FileBrowserCanvas canvas) {
        super(canvas);
        canvas.activeView = this;
    }

    public final void handleScroll(int action) {
        try {
            switch (action) {
            case 0:
                // Row under the pointer, counted from the list top, which sits 2*itemHeight below
                // OFF. E.g. OFF -30, itemHeight 20, pointerX 90 and STEP 30 give (30 - 40 + 90) /
                // 30 = 2.
                this.currentPage = (-this.OFF - (itemHeight << 1) + pointerX) / this.STEP;
                return;
            case 1:
                this.baseIndex = pointerX - touchY;
                return;
            case 2:
                this.OFF += this.baseIndex;
                this.baseIndex = 0;
                if (pointerX == touchY) {
                    BaseScreen.currentCanvas.refresh();
                }
            default:
            }
        } catch (Exception error) {
            FileBrowserCanvas.describeError(error);
        }
    }

    public final MenuCommand getSelectedItem() {
        if (this.pageCount > 0) {
            if (this.currentPage < this.pageCount) {
                return (MenuCommand) this.canvas.items.elementAt(this.currentPage);
            }

            return null;
        } 
        else {
            return null;
        }
    }

    public final void handleKey() {
        if (MainCanvas.paused) {
            return;
        }

        try {
            if (state == 0 || state >= 10) {
                switch (BaseScreen.keyCode) {
                case -5:
                case 53:
                    if (state == 0) {
                        BaseScreen.currentCanvas.refresh();
                    }
                default:
                }
            }
            super.handleKey();
            return;
        } catch (Exception error) {
            return;
        }
    }
}
