/*
 * Queues short messages and shows the oldest for 1750 ms at a time near the bottom of the screen.
 * addMessage appends a message and starts the timer; paintMessage draws messages[0] until it
 * expires, then shifts the queue down and restarts the timer for the next one.
 */
package app.ui;

public final class MessageToast extends BaseScreen {
	private String[] messages;
	private long expiryTime = 0L;
	private int count = 0;
	public static boolean enabled;

	public MessageToast(FileBrowserCanvas canvas) {
		super(canvas);

		messages = new String[32];
		canvas.messageType = 26;
	}

	public final synchronized void addMessage(String message) {
		// Once 51 messages are queued, new ones are dropped; the array grows by 32 when fewer than
		// four free slots remain, for example from 32 to 64 at count 29.
		if (count > 50) {
			return;
		} else if (count >= messages.length - 3) {
			String[] newMessages = new String[messages.length + 32];
			System.arraycopy(messages, 0, newMessages, 0, messages.length);
			messages = newMessages;
		}

		if (message != null && enabled) {
			messages[count++] = message;
			BaseScreen.font.stringWidth(messages[0]);
			expiryTime = MainCanvas.time + 1750L;
		}
	}

	public final synchronized void paintMessage() {
		if (!enabled) {
			return;
		} else if (expiryTime > MainCanvas.time) {
			FileBrowserCanvas.bumpDrawCount(false);
			FileBrowserCanvas.drawLabel(messages[0], screenWidth / 2, screenHeight - (itemHeight << 1) - 5, 17);
		} else if (count > 0) {
			int i;
			for (i = 0; i < messages.length - 1; ++i) {
				messages[i] = messages[i + 1];
			}

			if (count > 1) {
				FileBrowserCanvas.bumpDrawCount(false);
				BaseScreen.font.stringWidth(messages[0]);
				expiryTime = MainCanvas.time + 1750L;
			}

			--count;
		}
	}
}
