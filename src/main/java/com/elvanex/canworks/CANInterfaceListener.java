package com.elvanex.canworks;

/**
 * Told by the KvaserDriver when its interface list changes: 1 for USB, 2 for WLAN interfaces.
 */
public interface CANInterfaceListener {
	void interfaceListChanged(int interface_type);
}
