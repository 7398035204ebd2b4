/*
 * Holds one decoded frame: the full composed image, its thumbnail and its delay in milliseconds.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class GifFrame {

	public Image thumbnail;
	public Image image;
	public int delay;

	public GifFrame(Image image, Image thumb, int delay) {
		this.thumbnail = thumb;
		this.image = image;
		this.delay = delay;
	}
}
