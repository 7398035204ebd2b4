package javax.microedition.amms;

import java.util.Hashtable;

import javax.microedition.amms.control.PanControl;
import javax.microedition.amms.control.audioeffect.ChorusControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.media.Control;

/**
 * Stand-in for the phone's JSR-234 audio-effects engine: one control of each kind, by class
 * name, each holding the settings it is given. No sound passes through them.
 */
public final class GlobalManager {
	private static final Hashtable controls = new Hashtable();

	static {
		controls.put(EqualizerControl.class.getName(), new EqualizerControl());
		controls.put(ReverbControl.class.getName(), new ReverbControl());
		controls.put(ChorusControl.class.getName(), new ChorusControl());
		controls.put(PanControl.class.getName(), new PanControl());
	}

	public static Control getControl(String name) {
		return (Control) controls.get(name);
	}

	public static void createEffectModule() {
	}
}
