package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

/**
 * Stand-in for the phone's equalizer: five bands from 60 Hz to 14 kHz (centres in millihertz),
 * levels in millibels from -1200 to 1200, and the on/off switch.
 */
public class EqualizerControl implements Control {
	private static final int[] CENTRES = { 60000, 230000, 910000, 3600000, 14000000 };
	public boolean enabled;
	public int[] levels = new int[CENTRES.length];

	public int getNumberOfBands() {
		return CENTRES.length;
	}

	public int getCenterFreq(int band) {
		return CENTRES[band];
	}

	public int getMinBandLevel() {
		return -1200;
	}

	public int getMaxBandLevel() {
		return 1200;
	}

	public int getBandLevel(int band) {
		return levels[band];
	}

	public void setBandLevel(int level, int band) {
		if (level < getMinBandLevel() || level > getMaxBandLevel()) {
			throw new IllegalArgumentException("level " + level);
		}
		levels[band] = level;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
