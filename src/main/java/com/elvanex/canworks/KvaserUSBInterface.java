/*
 * Gives access to the USB connection, interface, device and bulk IN/OUT endpoints behind a
 * USB-attached device.
 */
package com.elvanex.canworks;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface KvaserUSBInterface {

  public UsbDeviceConnection getUSBConnection();

  public UsbInterface getUSBInterface();

  public UsbEndpoint getInEndPoint();

  public UsbEndpoint getOutEndPoint();

  UsbDevice getUSBDevice();

}
