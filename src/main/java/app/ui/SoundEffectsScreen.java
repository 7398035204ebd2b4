/*
 * Builds an audio-effects screen over the global AMMS controls and writes the menu's values back
 * into them on key presses. Each control is looked up separately and left null when the lookup
 * throws, so a device without one still gets the other items. Items are added in a fixed order:
 * reverb presets, chorus, pan, EQ toggle, then one item per band. update reads them back by those
 * indexes, so the two must change together.
 */
package app.ui;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.PanControl;
import javax.microedition.amms.control.audioeffect.ChorusControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;

public final class SoundEffectsScreen extends BaseScreen implements InputHandler {
	OptionsMenu list;
	private EqualizerControl equalizer;
	private ReverbControl reverb;
	private PanControl pan;
	private ChorusControl chorus;
	private int bandCount = 0;
	private String[] presetNames;

	public SoundEffectsScreen() {
		super(new FileBrowserCanvas());
		try {
			canvas.busy = true;
			list = new OptionsMenu(canvas);
			canvas.setPath(canvas.basePath = "Эквалайзер");
			canvas.messageType = 21;
			canvas.activeView = this;

			try {
				equalizer = (EqualizerControl) GlobalManager
						.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
			} catch (final Throwable t) {
				equalizer = null;
			}
			try {
				reverb = (ReverbControl) GlobalManager
						.getControl("javax.microedition.amms.control.audioeffect.ReverbControl");
			} catch (final Throwable t) {
				reverb = null;
			}
			try {
				// The created effect module is not kept; a failure here also leaves pan null.
				GlobalManager.createEffectModule();
				pan = (PanControl) GlobalManager
						.getControl("javax.microedition.amms.control.PanControl");
			} catch (final Throwable t) {
				pan = null;
			}
			try {
				chorus = (ChorusControl) GlobalManager
						.getControl("javax.microedition.amms.control.audioeffect.ChorusControl");
			} catch (final Throwable t) {
				chorus = null;
			}
			if (reverb != null) {
				presetNames = reverb.getPresetNames();
			}
			if (equalizer != null) {
				bandCount = equalizer.getNumberOfBands();
			}
			MenuCommand item;
			(item = list.addItem(0, 4, false, 0, 0, presetNames == null ? 0 : presetNames.length - 1,
					"Реверберация пресеты", null, reverb == null ? 0 : 1)).entries = presetNames;
			item.comment = "room";
			list.addItem(0, 4, false, 0, 0, 100, "Хорус", null,
					chorus == null ? 0 : 1);
			// The range -100 to 100 matches the PanControl pan range.
			list.addItem(0, 2, false, -100, 0, 100, "Баланс Left - Right", null,
					pan == null ? 0 : 1);
			list.addItem(0, 1, false, 0, 0, 0, "EQ", null,
					equalizer == null ? 0 : 1);
			if (equalizer != null) {
				// one slider per equalizer band
				for (int band = 0; band < bandCount; band++) {
					// Band sliders use the control's own min, current and max levels;
					// getCenterFreq gives milliHertz, so dividing by 1000 labels the band in
					// hertz.
					list.addItem(0, 2, false, equalizer.getMinBandLevel(),
							equalizer.getBandLevel(band),
							equalizer.getMaxBandLevel(),
							new StringBuffer("Band ").append(
									equalizer.getCenterFreq(band) / 1000)
									.append(" hz").toString(), null, 1);
				}
			}
		} catch (final Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	final void update() {
		try {
			if (reverb != null) {
				// Index 0 is the reverb preset item; its comment text is passed as the preset name
				// and starts as "room".
				final MenuCommand presetItem = (MenuCommand) list.items.elementAt(0);
				reverb.setPreset(presetItem.comment);
				reverb.setEnabled(presetItem.selected);
			}
			if (chorus != null) {
				final MenuCommand chorusItem = (MenuCommand) list.items.elementAt(1);
				chorus.setWetLevel(chorusItem.sizeHint);
				chorus.setEnabled(chorusItem.selected);
			}
			if (pan != null) {
				final MenuCommand panItem = (MenuCommand) list.items.elementAt(2);
				pan.setPan(panItem.sizeHint);
			}
			if (equalizer != null) {
				final MenuCommand e = (MenuCommand) list.items.elementAt(3);
				equalizer.setEnabled(e.selected);
			}
			if (equalizer != null) {
				// Band items start at index 4, right after the EQ toggle, and follow band order.
				for (int band = 0; band < bandCount; band++) {
					final MenuCommand c = (MenuCommand) list.items
							.elementAt(band + 4);
					equalizer.setBandLevel(c.sizeHint, band);
				}
			}
		} catch (final Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	@Override
	public final void handleScroll(final int k) {
		list.handleScroll(k);
	}

	@Override
	public final void handleKey() {
		// update runs before the list handles the key, so the controls receive the item values as
		// they stood before this key.
		update();
		list.handleKey();
	}
}
