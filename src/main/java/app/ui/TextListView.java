/*
 * Read-only scroller over the canvas's items as text lines. paint clamps the offset, eases toward
 * it and draws only the visible lines, while keys and drags just move OFF and baseIndex.
 */
package app.ui;

public final class TextListView extends ScrollablePage implements InputHandler {
    private Smoother scrollSmoother;

    public TextListView (FileBrowserCanvas canvas) {
        super(canvas);
        this.canvas.activeView = this;
        this.OFF = itemHeight << 1;
        this.scrollSmoother = new Smoother();
        this.scrollSmoother.set(200, itemHeight << 1);
    }

    public final void paint() {
        this.pageCount = this.canvas.items.size();
        this.viewportSize = screenHeight - itemHeight * 3;
        this.STEP = screenHeight - itemHeight * 3;
        // The lower bound is applied before the upper one, so lists shorter than the view rest at
        // 0. E.g. 10 lines of 20 px on a 320 px screen give a lower bound of 60, then 0 wins.
        this.OFF = this.OFF <= -this.pageCount * itemHeight + screenHeight - itemHeight * 3 ? -this.pageCount * itemHeight + screenHeight - itemHeight * 3 : this.OFF;
        this.OFF = this.OFF >= 0 ? 0 : this.OFF;
        this.cachedValue = this.scrollSmoother.get(this.OFF + this.baseIndex);
        MainCanvas.setColorFaded(0);
        int start;
        // The first line drawn is two above the line at the top of the view, and never below 0.
        int first = (start = -this.cachedValue / itemHeight - 2) <= 0 ? 0 : start;
        int last;
        // draws only the lines that fall inside the visible area
        for (last = first + (screenHeight / itemHeight + 1); first < (last >= this.pageCount ? this.pageCount : last); ++first) {
            FileBrowserCanvas.drawText((String) this.canvas.items.elementAt(first), 2, this.cachedValue + first * itemHeight + (itemHeight << 1), 0);
        }

        if (MainCanvas.time < this.canvas.deadline) {
            // Progress bars show the line position until canvas.deadline.
            FileBrowserCanvas.drawProgressBars(itemHeight, -(this.OFF + this.baseIndex) / itemHeight, this.pageCount - (screenHeight / itemHeight - 3), false, 0, 0, 0);
        }

    }

    public final void handleScroll(int action) {
        // Driven by touchY and pointerY rather than action: a nonzero touchY records the drag, and
        // a nonzero pointerY commits it into OFF.
        if (touchY != 0) {
            this.baseIndex = pointerX - touchY;
        }

        if (pointerY != 0) {
            this.OFF += this.baseIndex;
            this.baseIndex = 0;
        }

    }

    public final void handleKey() {
        if (state == 0 || state >= 10) {
            switch (BaseScreen.keyCode) {
            case -4:
            case 56:
                // Page moves are screenHeight - 4*itemHeight; paint clamps any overshoot.
                this.OFF -= screenHeight - (itemHeight << 2);
                break;
            case -3:
            case 50:
                this.OFF += screenHeight - (itemHeight << 2);
                break;
            case -2:
                this.OFF -= itemHeight;
                break;
            case -1:
                this.OFF += itemHeight;
            }
        }

    }
}
