package com.elvanex.canworks;

/**
 * Receives events from a Kvaser interface.
 */
public interface KvaserInterfaceEventListener {

  /**
   * Called if a specific device is opened in the driver. 
   *   
   * @param can_interface a KvaserInterface. Don't store the object. It might get closed at some point
   */
  public void interfaceOpened(KvaserInterface can_interface);
  
  /**
   * Event is signaled if a device is closed. 
   * 
   * @param can_interface the CanInterface that is closed.
   */
  public void interfaceClosed(KvaserInterface can_interface);

  /**
   * Signaled when the interface starts receiving data from the host connection.
   * 
   * @param can_interface the CanInterface that is connected.
   */
  public void interfaceConnected(KvaserInterface can_interface);

  /**
   * The interface is no longer connected to the host.
   * 
   * @param can_interface the CanInterface that is removed.
   */
  public void interfaceDisconnected(KvaserInterface can_interface);
  
}
