/*
 * Growable int array whose first count slots are in use; callers scan and grow it.
 */
package app.ui;

public final class IntHashSet {
	int array[] = new int[32];
	int count = 0;

}
