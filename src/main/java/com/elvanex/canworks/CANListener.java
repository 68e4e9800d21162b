package com.elvanex.canworks;

/**
 * Receives the frames a KvaserChannel dispatches.
 */
public interface CANListener {
	void canFrameReceived(CANFrame frame);
}
