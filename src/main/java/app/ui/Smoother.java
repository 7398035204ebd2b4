/*
 * Eases a drawn value toward a target. Each call moves it by elapsed time over duration times the
 * remaining distance, and tells the canvas whether drawing must continue.
 */
package app.ui;

public final class Smoother {
    public static long sharedClock = 0L;

    private long lastSampleTime = 0L;
    private double currentValue = 0.0;
    private int duration = 0;

    public final void set(int duration, int value) {
        this.duration = duration;
        this.currentValue = value;
    }

    public final int get(int target) {
        if (!BaseScreen.animation) {
            return target;
        }

        // A nonzero sharedClock restarts the timing once and is then cleared.
        if (sharedClock != 0L) {
            this.lastSampleTime = sharedClock;
            sharedClock = 0L;
        }

        // E.g. duration 200, current 0, target 100 and 50 ms elapsed give a step of 25, so the
        // value becomes 25.
        double step = (System.currentTimeMillis() - this.lastSampleTime) * (target - this.currentValue) / this.duration;
        // snap to the target once the step would reach or pass it
        this.currentValue = step > 0.0 && step > target - this.currentValue - 1.0 || step < 0.0 && step < target - this.currentValue + 1.0 ? target : this.currentValue + step;

        if (this.currentValue != target) {
            FileBrowserCanvas.bumpDrawCount(false);
        } else {
            FileBrowserCanvas.bumpDrawCount(true);
        }

        this.lastSampleTime = MainCanvas.time;
        return (int) this.currentValue;
    }
}
