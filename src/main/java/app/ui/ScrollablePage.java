/*
 * Tracks which page of a scrolled list is current and a pixel offset that keeps that page in view.
 * setViewport must run first to set page height, page count and viewport height. It clamps the
 * offset and current page to those values. handleKey moves the page by one or by a screenful,
 * using the inherited state and keyCode.
 */
package app.ui;

public class ScrollablePage extends BaseScreen implements InputHandler {
	public int baseIndex;
	public int currentPage;
	public int STEP;
	public int OFF;
	public int pageCount;
	public int viewportSize;
	public Smoother offsetMap;
	public int cachedValue;

	public ScrollablePage(FileBrowserCanvas canvas) {
		super(canvas);
		canvas.activeView = this;
		currentPage = 0;
		STEP = 0;

		offsetMap = new Smoother();
		offsetMap.set(70, 0);
	}

	public final void setViewport(int h, int nPages, int stepSize) {
		viewportSize = h;
		pageCount = nPages;
		STEP = stepSize;
		// First clamp keeps the current page's top from sitting above the view, and the second
		// keeps its bottom within the viewport. For example, STEP 20, viewport 100, page 7 and OFF
		// 0 give -60.
		OFF = OFF < -(currentPage * STEP) ? -(currentPage * STEP) : OFF;
		OFF = OFF > -((currentPage + 1) * STEP) + viewportSize ? -((currentPage + 1) * STEP)
				+ viewportSize
				: OFF;
		// Keeps the view from scrolling past the last page, and then no lower than offset 0.
		OFF = OFF <= -pageCount * STEP + viewportSize ? -pageCount * STEP
				+ viewportSize : OFF;
		OFF = OFF >= 0 ? 0 : OFF;
		currentPage = currentPage <= 0 ? 0 : currentPage;
		// With pageCount 0 this leaves currentPage at -1.
		currentPage = currentPage >= pageCount ? pageCount - 1 : currentPage;
		cachedValue = offsetMap.get(OFF + baseIndex);
	}

	public void handleScroll(int dy) {
	}

	public void handleKey() {
		try {
			if (state == 0 || state >= 10) {
				switch (keyCode) {
					case -2:
						// In state 0 moving past either end wraps around, while states 10 and
						// above stop at the end.
						if (currentPage < pageCount - 1) {
							currentPage++;
						} else {
							currentPage = state == 0 ? 0 : pageCount - 1;
						}

						return;

					case -1:
						if (currentPage > 0) {
							currentPage--;
						} else {
							currentPage = state == 0 ? pageCount - 1 : 0;
						}
						return;
					case 56:
					case -4:
						// Jumps by as many pages as fit in the viewport. If setViewport never ran,
						// STEP is 0 and the division throws, which the catch passes to
						// describeError.
						currentPage = currentPage + viewportSize / STEP < pageCount - 1 ? currentPage
							+ viewportSize / STEP
							: pageCount - 1;
						break;
					case 50:
					case -3:
						currentPage = currentPage - viewportSize / STEP > 0 ? currentPage
							- viewportSize / STEP
							: 0;
						break;
				}
			}
		} catch (Exception e) {
			FileBrowserCanvas.describeError(e);
		}
	}
}
