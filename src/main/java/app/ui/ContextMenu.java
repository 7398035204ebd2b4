/*
 * Builds a bottom command bar with a pop-up menu, and sends touch and key input either to it or to
 * the canvas's active view. Item 0 is the command on the right of the bar. With exactly two items,
 * item 1 sits on the left. With more, the left slot opens and closes a pop-up that lists items 1
 * onward, stacked upward from the bar. Chosen items run through startLoad, and any input the bar
 * does not claim goes to canvas.activeView.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContextMenu extends BaseScreen implements InputHandler {
	boolean menuOpen;
	/**
	 * Holds ten items; an eleventh addItem throws ArrayIndexOutOfBoundsException.
	 */
	private MenuCommand[] items;
	private int itemCount;
	/**
	 * One-based: index i refers to items[i - 1], and its menu row starts i rows above the bottom
	 * edge; keys reach only values from 2 to itemCount.
	 */
	private int selectedIndex;
	/**
	 * Widest label in pixels; it sets the pop-up width and the horizontal limit for touches inside
	 * it.
	 */
	private int maxWidth;
	private Smoother transform = new Smoother();



	public ContextMenu(FileBrowserCanvas canvas) {
		super(canvas);

		transform.set(270, -maxWidth);

		items = new MenuCommand[10];
		menuOpen = false;
		maxWidth = 0;
		itemCount = 0;
	}

	public final MenuCommand addItem(String name, int fileType) {
		int stringWidth;
		if ((stringWidth = font.stringWidth(name)) > maxWidth) {
			maxWidth = stringWidth;
		}

		items[itemCount] = new MenuCommand(canvas);
		items[itemCount].name = name;
		items[itemCount].fileType = (byte) fileType;
		items[itemCount].status = 1;

		// Leaves the newest item selected, so an opened menu highlights its top row.
		selectedIndex = ++itemCount;

		return items[itemCount - 1];
	}

	public final void handleScroll(int action) {
		// Touches within the top two rows are ignored.
		if (touchY < itemHeight << 1) {
			return;
		}
		if (touchY > screenHeight - itemHeight) {
			if (state == 0) {
				// In the bottom bar, and only while state is 0, the left half goes to the second
				// item or the menu toggle, and the right half goes to item 0.
				if (scrollOffset <= screenWidth / 2) {
					if (itemCount == 2) {
						items[1].startLoad();
					} else if (itemCount > 2) {
						menuOpen = !menuOpen;
					}
				} else if (itemCount > 0) {
					items[0].startLoad();
				}
			}

		} else if (touchY > screenHeight - itemCount * itemHeight && touchY < screenHeight - itemHeight && scrollOffset < maxWidth && menuOpen) {
			// Turns the touch into a one-based row counted up from the bottom: with screenHeight
			// 320, itemHeight 20 and touchY 270, 50 / 20 + 1 = 3, the row drawn from 260 to 280,
			// which is items[2].
			selectedIndex = (screenHeight - touchY) / itemHeight + 1;

			// Only action 2 runs the item; other actions just move the highlight.
			if (action == 2) {
				byte fileType;
				// Items of type 22, 15 or 60 do nothing while the list's selected target ends with
				// a slash; paintMenu greys them in that case.
				if ((fileType = items[selectedIndex - 1].fileType) == 22 || fileType == 15 || fileType == 60) {
					if (canvas.listView.getSelectedItem().target.endsWith("/")) {
						return;
					}
				}

				items[selectedIndex - 1].startLoad();
				menuOpen = false;
			}

		} else {
			// Touches outside the bar and the open menu go to the active view.
			canvas.activeView.handleScroll(action);
		}
	}

	public final void handleKey() {
		// While paused, every key skips the bar and the menu.
		if (!MainCanvas.paused) {
			try {
				if (state == 0) {
					switch (keyCode) {
						case -8:
						case -7:
							if (itemCount > 0) {
								items[0].startLoad();
							}
							break;
						case -6:
							if (itemCount == 2) {
								items[1].startLoad();
							} else if (itemCount > 2) {
								menuOpen = !menuOpen;
							}
							break;
					}
				}

				// Key -1 moves up a row and -2 moves down, each wrapping between 2 and itemCount,
				// so item 0 is never highlighted.
				if (menuOpen && state == 0) {
					if (keyCode == -1) {
						if (selectedIndex < itemCount) {
							selectedIndex++;
						} else {
							selectedIndex = 2;
						}
					} else if (keyCode == -2) {
						if (selectedIndex > 2) {
							selectedIndex--;
						} else {
							selectedIndex = itemCount;
						}
					} else if (keyCode == -5) {
						byte fileType;
						if ((fileType = items[selectedIndex - 1].fileType) == 22 || fileType == 15 || fileType == 60) {
							if (canvas.listView.getSelectedItem().target.endsWith("/")) {
								return;
							}
						}

						items[selectedIndex - 1].startLoad();
						menuOpen = false;
					}
				} else if (!menuOpen) {
					canvas.activeView.handleKey();
				}

			} catch (Exception ignored) {
			}
		} else {
			canvas.activeView.handleKey();
		}
	}

	protected final void paintMenu() {
		try {
			MainCanvas.setColorFaded(0);
			// With exactly two items the second label fills the left slot; with more, the menu or
			// close label fills it.
			switch (itemCount) {
				case 2:
					FileBrowserCanvas.drawText(items[1].name, 2, screenHeight - itemHeight, 0);
					break;
			}

			FileBrowserCanvas.drawText(items[0].name, screenWidth - 2, screenHeight - itemHeight, 24);
			if (itemCount > 2) {
				if (menuOpen) {
					FileBrowserCanvas.drawText("Закрыть/", 2, screenHeight - itemHeight, 0);
				} else {
					FileBrowserCanvas.drawText("Меню/", 2, screenHeight - itemHeight, 0);
				}
			}

			if (menuOpen) {
				MainCanvas.setColorFaded(16777215);
				// The box covers itemCount - 1 rows, one for each item from index 1, and is
				// maxWidth + 19 pixels wide so labels drawn 18 pixels in fit.
				graphics.fillRect(0, screenHeight - itemCount * itemHeight, maxWidth + 18 + 1, (itemCount - 1) * itemHeight);
				MainCanvas.setRgbFaded(160, 160, 160);
				graphics.drawRect(0, screenHeight - itemCount * itemHeight, maxWidth + 18 + 1, (itemCount - 1) * itemHeight - 1);
				MainCanvas.setColorFaded(5526612);
				FileBrowserCanvas.drawColorBlock(maxWidth + 18 + 2, screenHeight - itemCount * itemHeight + 1, 1, (itemCount - 1) * itemHeight - 3, 59);
				MainCanvas.setColorFaded(15066597);
				// Highlights the selectedIndex row with the same row formula that the touch
				// mapping uses.
				graphics.fillRect(1, screenHeight - selectedIndex * itemHeight + 1, maxWidth + 18, itemHeight - 2);
				MainCanvas.setColorFaded(0);

				for (int i = 1; i < itemCount; ++i) {
					byte fileType;
					// Types 22, 15 and 60 are greyed when status is not positive, the canvas list
					// is empty, or the selected target ends with a slash; type 25 is greyed when
					// basePath is shorter than two characters.
					if ((fileType = items[i].fileType) == 22 || fileType == 15 || fileType == 60) {
						if (items[i].status <= 0) {
							MainCanvas.setRgbFaded(160, 160, 160);
						} else if (canvas.items.size() <= 0) {
							MainCanvas.setRgbFaded(160, 160, 160);
						} else if (canvas.listView.getSelectedItem().target.endsWith("/")) {
							MainCanvas.setRgbFaded(160, 160, 160);
						} else {
							MainCanvas.setColorFaded(0);
						}
					} else if (((fileType == 25 ? 1 : 0) & (canvas.basePath.length() < 2 ? 1 : 0)) != 0) {
						MainCanvas.setRgbFaded(160, 160, 160);
					} else {
						MainCanvas.setColorFaded(0);
					}

					int stringWidth;
					// maxWidth can grow here after the box is filled, so a wider box shows from
					// the next frame.
					if ((stringWidth = font.stringWidth(items[i].name)) > maxWidth) {
						maxWidth = stringWidth;
					}

					FileBrowserCanvas.drawText(items[i].name, 18, screenHeight - (i + 1) * itemHeight, 0);
				}
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Scales an image by nearest-neighbour sampling.
	 *
	 * @param g               If not null, every scaled row is drawn here and the returned array only holds one row.
	 * @param img             Source image.
	 * @param destWidth       Target width.
	 * @param destHeight      Target height.
	 * @param keepAspectRatio Sample only the top-left square of the source.
	 * @return Scaled pixels, or null if no image was given.
	 */
	public static int[] scaleImage(Graphics g, Image img, int destWidth, int destHeight, boolean keepAspectRatio) {
		if (img == null) {
			return null;
		}

		int imageWidth = img.getWidth();
		int imageHeight = img.getHeight();

		if (keepAspectRatio) {
			if (imageWidth < imageHeight) {
				imageHeight = imageWidth;
			} else {
				imageWidth = imageHeight;
			}
		}

		int[] input = new int[imageWidth * 2];
		int[] output = new int[g == null ? destWidth * destHeight : destWidth];
		for (int y = 0; y < destHeight; y++) {
			// Picks the source row for each target row: with imageHeight 100 and destHeight 40,
			// row 10 reads source row 25.
			img.getRGB(input, 0, imageWidth, 0, y * imageHeight / destHeight, imageWidth, 1);
			for (int x = 0; x < destWidth; x++) {
				// Columns map the same way; with g set, output is one reused row drawn at y,
				// otherwise pixel (x, y) lands at y * destWidth + x.
				output[g == null ? y * destWidth + x : x] = input[x * imageWidth / destWidth];
			}

			if (g != null) {
				g.drawRGB(output, 0, destWidth, 0, y, destWidth, 1, false);
			}
		}

		return output;
	}
}
