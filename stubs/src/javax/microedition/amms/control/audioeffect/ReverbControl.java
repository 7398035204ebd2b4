package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

/** Stand-in for the phone's reverb effect: holds its switch and the preset chosen by name. */
public class ReverbControl implements Control {
	private static final String[] PRESETS = { "smallroom", "mediumroom", "largeroom", "hall", "cathedral" };
	public boolean enabled;
	public String preset;

	public String[] getPresetNames() {
		return PRESETS;
	}

	public void setPreset(String name) {
		for (int i = 0; i < PRESETS.length; i++) {
			if (PRESETS[i].equals(name)) {
				preset = name;
				return;
			}
		}
		throw new IllegalArgumentException(name);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
