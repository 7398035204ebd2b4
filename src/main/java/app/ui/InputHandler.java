/*
 * Lets a screen react to a key press and to a vertical scroll amount.
 */
package app.ui;

public interface InputHandler {
	public void handleKey();
	public void handleScroll(int dy);
}
