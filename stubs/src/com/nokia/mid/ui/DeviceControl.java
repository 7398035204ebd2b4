package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control (a device the emulator does not have): it keeps
 * the last level asked for and lights nothing.
 */
public final class DeviceControl {
	public static int lightLevel;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
