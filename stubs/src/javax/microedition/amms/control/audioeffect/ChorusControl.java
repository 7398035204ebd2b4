package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

/** Stand-in for the phone's chorus effect: holds its switch and wet level, 0 to 100. */
public class ChorusControl implements Control {
	public boolean enabled;
	public int wetLevel;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int setWetLevel(int level) {
		return wetLevel = level < 0 ? 0 : level > 100 ? 100 : level;
	}
}
