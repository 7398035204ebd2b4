/*
 * On the first start the MIDlet opens the record-store stream, makes the main canvas current and
 * runs it on its own thread. Pause clears the held key code, and destroy closes both stores before
 * notifying the platform.
 */
package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
    public Display display;
    public static AppMidlet instance;
    private static MainCanvas canvas;
    public static RecordStoreStream storage;

    public void startApp() {
        if (instance == null) {
            this.display = Display.getDisplay(this);

            try {
                // A failure here is ignored and leaves storage null.
                storage = new RecordStoreStream(new String(new byte[] { 70, 69 }), 102400L);
            } catch (Exception ignored) {
            }

            instance = this;
            canvas = new MainCanvas();
            this.display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        BaseScreen.keyCode = 0;
    }

    public void destroyApp(boolean unconditional) {
        // the stores write back the record they still hold
        storage.close();
        MainCanvas.resources.store.close();
        this.notifyDestroyed();
    }
}
