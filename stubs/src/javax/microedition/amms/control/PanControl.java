package javax.microedition.amms.control;

import javax.microedition.media.Control;

/** Stand-in for the phone's left-right balance: holds the pan, -100 to 100. */
public class PanControl implements Control {
	public int pan;

	public int setPan(int pan) {
		return this.pan = pan < -100 ? -100 : pan > 100 ? 100 : pan;
	}
}
