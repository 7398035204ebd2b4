/*
 * Integration tests of the audio player and the equalizer. They write generated MIDI and WAV files
 * under root c and open them through the browser. They then read the Player from the tab's
 * session.playerScreen and watch its media time. playing and stands poll or sample getMediaTime to
 * tell running from paused. The equalizer test reads back the AMMS global controls after a key
 * sequence.
 */
package app.ui;

import static app.ui.BrowserIT.*;
import static app.ui.Phone.*;
import static app.ui.ViewerIT.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.PanControl;
import javax.microedition.amms.control.audioeffect.ChorusControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/** Jobs 16 and 17: the audio player and the equalizer. */
public class PlayerIT {
	@Before
	public void startMidlet() throws Exception {
		start();
	}

	static byte[] wav(int seconds) throws Exception {
		// One byte per sample at 8000 samples a second, so the array lasts exactly seconds. The
		// sine's amplitude of 100 stays within a signed byte.
		byte[] pcm = new byte[8000 * seconds];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (100 * Math.sin(i / 4.0));
		}
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	static byte[] midi() throws Exception {
		// 24 ticks per quarter note: eight rising notes from 60, each turned off after 20 ticks,
		// with the next note on 4 ticks later.
		Sequence sequence = new Sequence(Sequence.PPQ, 24);
		Track track = sequence.createTrack();
		for (int i = 0; i < 8; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 24));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 24 + 20));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Type 0 writes the single track as one MIDI file.
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	static Object screen(final Object tab) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The session and its player screen appear only after the file opens, so both are
				// polled.
				return get(tab, "session") != null && get(tab, "session", "playerScreen") != null;
			}
		});
		return get(tab, "session", "playerScreen");
	}

	static Player player(Object tab) throws Exception {
		return (Player) get(screen(tab), "player");
	}

	/** The player's media time moves. */
	static void playing(final Player player) throws Exception {
		final long time = player.getMediaTime();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.getMediaTime() > time;
			}
		});
	}

	static void stands(Player player) throws Exception {
		long time = player.getMediaTime();
		Thread.sleep(300);
		// An unchanged time across 300 ms means the player is stopped.
		assertEquals(time, player.getMediaTime());
	}

	@Test
	public void midiPlaysPausesResumesAndStopsWithItsTab() throws Exception {
		write("a/m.mid", midi());
		Object tab = open("a/", "m.mid");
		assertEquals("Плеер/", get(tab, "currentPath"));
		Object screen = screen(tab);
		Player player = player(tab);
		playing(player);
		press(SELECT);
		assertEquals(false, get(screen, "playing"));
		stands(player);
		press(SELECT);
		playing(player);
		// Closing the tab clears the screen's player field and must leave playback stopped.
		press('0');
		assertNull(get(screen, "player"));
		stands(player);
	}

	/** The silent sound card of stubs/ takes the samples at once, so the clip ends at once. */
	@Test
	public void wavPlays() throws Exception {
		write("a/s.wav", wav(2));
		final Player player = player(open("a/", "s.wav"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two seconds of samples end at a media time of 2000000 microseconds.
				return player.getMediaTime() == 2000000;
			}
		});
	}

	@Test
	public void aKindTheHostCannotPlayReportsItsError() throws Exception {
		write("a/x.mp3", new byte[2000]);
		Object list = openFolder("a/");
		select(list, "x.mp3");
		assertNull(player(canvas()));
		// VideoViewer builds "audio/mp3" from the extension and reports the missing player as this
		// toast.
		assertEquals("Нет плеера для audio/mp3", toasts().elementAt(0));
		press('0');
		assertSame(list, canvas());
		// The up press checks that the list takes keys again after the tab closed.
		press(UP);
		assertEquals(0, get(list, "listView", "currentPage"));
	}

	@Test
	public void equalizerChangesReachTheEffectControls() throws Exception {
		write("a/e.wav", wav(5));
		Object tab = open("a/", "e.wav");
		press(LEFT_SOFT);
		assertEquals("Эквалайзер/", get(canvas(), "currentPath"));
		press(RIGHT);
		press(SELECT);
		press(DOWN);
		press(RIGHT);
		press(SELECT);
		press(DOWN);
		press(LEFT);
		press(DOWN);
		press(SELECT);
		press(DOWN);
		press(RIGHT);
		press(UP);
		// Each assertion reads a field the control exposes, after the key sequence has set that
		// effect.
		ReverbControl reverb = (ReverbControl) GlobalManager.getControl(ReverbControl.class.getName());
		assertEquals("mediumroom", reverb.preset);
		assertTrue(reverb.enabled);
		ChorusControl chorus = (ChorusControl) GlobalManager.getControl(ChorusControl.class.getName());
		assertTrue(chorus.enabled);
		assertEquals(1, chorus.wetLevel);
		assertEquals(-2, ((PanControl) GlobalManager.getControl(PanControl.class.getName())).pan);
		EqualizerControl equalizer = (EqualizerControl) GlobalManager.getControl(EqualizerControl.class.getName());
		assertTrue(equalizer.enabled);
		assertEquals(34, equalizer.getBandLevel(0));
		// The right soft key leaves the equalizer and returns to the player tab.
		press(RIGHT_SOFT);
		assertSame(tab, canvas());
	}
}
