/*
 * Plays an opened audio stream through MMAPI and shows its state. The constructor picks a MIME
 * type from the extension of the canvas's basePath, then creates and starts the Player, and
 * registers itself as the canvas's active view. paint draws the path, the play state and the
 * times, and handleKey toggles stop and start. playing follows the last toggle that succeeded.
 */
package app.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Player screen for the audio group: plays the opened stream through MMAPI, select pauses and
 * resumes, and the left soft key opens the equalizer.
 */
public final class VideoViewer extends BaseScreen implements InputHandler {
	public Player player;
	public SeekableStream stream;
	public boolean playing;

	public VideoViewer(FileBrowserCanvas canvas, SeekableStream stream) {
		super(canvas);
		this.stream = stream;
		canvas.setPath("Плеер");
		canvas.activeView = this;
		canvas.commandBar.addItem("Эквалайзер", 21);
		try {
			String ext = canvas.basePath.toLowerCase().substring(canvas.basePath.lastIndexOf('.') + 1);
			// Example: a basePath ending in song.MID gives ext "mid" and "audio/midi", and x.mp3
			// gives "audio/mp3".
			String type = ext.equals("wav") ? "audio/x-wav" : ext.startsWith("mid") ? "audio/midi" : "audio/" + ext;
			// A host without a player for the type answers null.
			if ((player = Manager.createPlayer(stream, type)) == null) {
				throw new MediaException("Нет плеера для " + type);
			}
			player.start();
			playing = true;
		} catch (Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	private static String formatTime(long micros) {
		// A negative time, such as an unknown duration, shows as 0:00. 75000000 µs gives 75 s and
		// "1:15".
		long seconds = micros < 0L ? 0L : micros / 1000000L;
		return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
	}

	final void paint() {
		FileBrowserCanvas.bumpDrawCount(false);
		MainCanvas.setColorFaded(0);
		FileBrowserCanvas.drawText(canvas.basePath + "/", 5, itemHeight << 1, 0);
		FileBrowserCanvas.drawText(playing ? "Воспроизведение" : "Пауза", 5, itemHeight * 3, 0);
		if (player != null) {
			FileBrowserCanvas.drawText(formatTime(player.getMediaTime()) + " / " + formatTime(player.getDuration()), 5, itemHeight << 2, 0);
		}
	}

	public final void handleKey() {
		// -5 is the select key and 53 is the '5' digit key.
		if (state == 0 && (keyCode == -5 || keyCode == 53) && player != null) {
			try {
				if (playing) {
					player.stop();
				} else {
					player.start();
				}
				// The flag flips only after stop or start returned without throwing.
				playing = !playing;
			} catch (Throwable t) {
				FileBrowserCanvas.describeError(t);
			}
		}
	}

	public final void handleScroll(int action) {
	}
}
