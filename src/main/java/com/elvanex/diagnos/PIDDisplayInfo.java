/*
 * Holds one PID signal's label, name, shown value and index for display.
 */
package com.elvanex.diagnos;

public class PIDDisplayInfo {
	public String label;
	public String signal_name;
	public String value;
	public PID pid;
	int signal_index;
}
