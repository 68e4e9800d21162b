/*
 * Tracks Kvaser CAN interfaces reached over USB and over WLAN, and keeps one interface list and
 * one channel list for each transport. USB devices arrive through a scan at construction and
 * through a broadcast receiver for attach, detach and permission intents; each one is opened,
 * claimed and wrapped as a Filo or Hydra device. WLAN devices come from a discoverer that runs a
 * callback, which rebuilds the WLAN lists as a whole. List changes and listener calls happen under
 * the driver's monitor, and listeners get 1 after USB changes and 2 after WLAN rebuilds.
 */
package com.elvanex.canworks;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class KvaserDriver {
	
	/**
	 * Static, so every driver instance shares it; rescanInterfaces() resets it to false.
	 */
	static boolean is_elvanex_license_valid = false;
	public static final String version = "2.0.1";
	
	/**
	 * One action serves both the PendingIntent given to requestPermission and the receiver's
	 * filter, so the permission reply comes back to handleIntent.
	 */
	private static final String ACTION_USB_PERMISSION = "com.elvanex.canworks.KvaserDriver.action.USB_PERMISSION";
	private static final  String TAG = "kvDriver ";
	
	private UsbManager usb_manager;
	
	private KvaserBlackbirdDiscoverer blackbird_discoverer = null;	
	
	private List<KvaserInterface> wlan_interface_list = new ArrayList<KvaserInterface>();
	private List<KvaserChannel> wlan_channel_list = new ArrayList<KvaserChannel>();
	
	private List<KvaserInterface> usb_interface_list = new ArrayList<KvaserInterface>();
	private List<KvaserChannel> usb_channel_list = new ArrayList<KvaserChannel>();
	
	
	private Context driver_context = null;
	/**
	 * Counts constructor failures only; nothing else here increments it.
	 */
	private int error_count = 0;
	
	private List<CANInterfaceListener> interface_listener_list = new ArrayList<CANInterfaceListener>(); 
	
	
	private PendingIntent usb_permission_intent;
	/**
	 * Hands each attach, detach and permission broadcast that matches the filter registered in the
	 * constructor to handleIntent.
	 */
	private BroadcastReceiver usb_event_receiver = new BroadcastReceiver() {
	   public void onReceive(Context context, Intent intent) {
		   handleIntent(intent);
	   }
	};
	
	/**
	 * Reads the discovered array outside the lock, then clears and refills both WLAN lists under
	 * the driver's monitor, so synchronized getters see either the old lists or the new ones.
	 * Listeners are told with 2 while the lock is still held.
	 */
	Runnable on_update_blackbird_device_list = new Runnable() {		
				
		@Override
		public void run() {					
			if (blackbird_discoverer==null)
				return;

			KvaserInterface[] interface_array = blackbird_discoverer.getDeviceList();
			synchronized (KvaserDriver.this) {
				wlan_channel_list.clear();
				wlan_interface_list.clear();
				for (KvaserInterface kvaser_interface : interface_array) {
					wlan_interface_list.add(kvaser_interface);
					
					for (int n=0; n<kvaser_interface.getChannelCount(); ++n) {
						KvaserChannel channel = kvaser_interface.getChannel(n);
						wlan_channel_list.add(channel);										
					}
				}
				
				for (CANInterfaceListener listener : interface_listener_list) {
					listener.interfaceListChanged(2);				
				}
			}
		}
	};
	
	
	/**
	 * The permission PendingIntent is built before the first scan because addUSBInterface may pass
	 * it to requestPermission, and the scan also sets usb_manager, which every later USB path
	 * uses. Any exception raises error_count, is logged and rethrown.
	 */
	public KvaserDriver(Context ctx) throws Exception
	{
		driver_context = ctx;
		try 
		{
			// Sets a permit-all StrictMode policy on the calling thread, so network and disk work
			// on that thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			usb_permission_intent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
			enumerateUSBDevices();

			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			driver_context.registerReceiver(usb_event_receiver, filter);
			
			WifiManager blackbird_wifi_manager = (WifiManager) driver_context
					.getSystemService(Context.WIFI_SERVICE);
			blackbird_discoverer = new KvaserBlackbirdDiscoverer(
					blackbird_wifi_manager);
			blackbird_discoverer.setDevicelistHandler(on_update_blackbird_device_list);	
			blackbird_discoverer.start();

		} 
		catch (Exception e) 
		{
			++error_count;
			Log.e(TAG, "exception during setup of kvaser driver " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Matches by UsbDevice id and casts each USB list entry to KvaserUSBInterface, so that list
	 * must hold only such objects; an empty list gives false.
	 */
	private boolean isUSBDeviceAlreadyEnumerated(UsbDevice device) {
		for (KvaserInterface kvaser_interface : usb_interface_list) {
			KvaserUSBInterface usb_interface = (KvaserUSBInterface)kvaser_interface;					
			if (usb_interface.getUSBDevice().getDeviceId()==device.getDeviceId())
				return true;				
		}
		
		return false;
	}
	
	/**
	 * Fetches usb_manager again, then passes each reported device whose id is not yet in the USB
	 * list to addUSBInterface, which may open it at once or only ask for permission.
	 */
	public void enumerateUSBDevices()
	{
		usb_manager = (UsbManager) driver_context.getSystemService(Context.USB_SERVICE);
	    HashMap<String, UsbDevice> devList = usb_manager.getDeviceList();
	    for (UsbDevice device : devList.values()) {
	    	if (isUSBDeviceAlreadyEnumerated(device))
	    		continue;
	    	
	    	Log.d(TAG, "USB " + device.getDeviceId());
        	addUSBInterface(device);
	    }
	}
	
	/**
	 * A listener already present (by equals) is not added again, so it is called once per change.
	 */
	public synchronized void registerInterfaceListener(CANInterfaceListener listener)
	{
		if (interface_listener_list.contains(listener))
			return;
		
		interface_listener_list.add(listener);
	}
	
	
	public synchronized void unRegisterInterfaceListener(CANInterfaceListener listener)
	{
		interface_listener_list.remove(listener);
	}
	
	/**
	 * Unregisters the receiver, closes each USB and WLAN interface, then stops discovery; the
	 * lists keep their closed entries.
	 */
	public synchronized void close()
	{
		driver_context.unregisterReceiver(usb_event_receiver);
		
		for (KvaserInterface usb_interface : usb_interface_list)
		{
			usb_interface.close();
		}
		
		for (KvaserInterface wlan_interface : wlan_interface_list)
		{
			wlan_interface.close();
		}
		
		if (blackbird_discoverer!=null)
			blackbird_discoverer.stop();
	}
	
	/**
	 * Clears the shared static flag before restarting WLAN discovery; USB devices are not
	 * rescanned here.
	 */
	public void rescanInterfaces()
	{
		is_elvanex_license_valid = false;
		if (blackbird_discoverer!=null)
			blackbird_discoverer.start();
	}
	
	
	public void stopRescan()
	{
		if (blackbird_discoverer!=null)
			blackbird_discoverer.stop();
	}
	
	public int getErrorCount()
	{
		return error_count;
	}
	
	/**
	 * Builds a new read-only snapshot, USB interfaces first and WLAN after, so later list changes
	 * do not show in it.
	 */
	public synchronized List<KvaserInterface> getInterfaceList()
	{
		List<KvaserInterface> temp_list = new ArrayList<KvaserInterface>();
		if (usb_interface_list!=null)
			temp_list.addAll(usb_interface_list);
		
		if (wlan_interface_list!=null)
			temp_list.addAll(wlan_interface_list);
		
		return Collections.unmodifiableList(temp_list);
	}
	
	/**
	 * Unlike getInterfaceList, this is a read-only view of the live list, so later adds and clears
	 * show through it.
	 */
	public synchronized List<KvaserInterface> getUSBInterfaceList()
	{
		return Collections.unmodifiableList(usb_interface_list);		
	}
	
	/**
	 * Also a live view, of the list that the discovery callback clears and refills.
	 */
	public synchronized List<KvaserInterface> getWLanInterfaceList()
	{
		return Collections.unmodifiableList(wlan_interface_list);
	}
	
	
	/**
	 * Snapshot built like getInterfaceList, with USB channels before WLAN channels.
	 */
	public synchronized List<KvaserChannel> getChannelList()
	{
		List<KvaserChannel> temp_list = new ArrayList<KvaserChannel>();
		if (usb_channel_list!=null)
			temp_list.addAll(usb_channel_list);
				
		if (wlan_channel_list!=null)
			temp_list.addAll(wlan_channel_list);
		
		return Collections.unmodifiableList(temp_list);
	}
	
	
	/**
	 * An attach goes through the full add path (duplicate check, permission request) and a detach
	 * goes to removeUSBDevice. A granted permission reply skips those checks and opens the device
	 * at once; a denied reply is only logged.
	 */
	public void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		
		Log.d(TAG, "intent action " + action);
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			addUSBInterface((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));	
        }
		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			removeUSBDevice((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
		}
		else if (ACTION_USB_PERMISSION.equals(action)) {
			Log.d(TAG, "Permision request intent");
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			Log.d(TAG, "ACTION_USB_PERMISSION: " + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
			// Opening is tried only when the user granted the permission.
			if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				openUSBDevice(device);
        }
	}
	
	/**
	 * Closes and drops every USB interface and channel, not only those of the detached device. An
	 * empty list, or a detached device that is not in the list, means no work and no listener call.
	 */
	private synchronized void removeUSBDevice(UsbDevice device) {
		if (usb_interface_list.isEmpty())
			return; // Interface already removed
		if (device == null || !isUSBDeviceAlreadyEnumerated(device))
			return; // another USB device
		for (KvaserInterface kvaser_interface : usb_interface_list)
			kvaser_interface.close();
		usb_interface_list.clear();
		usb_channel_list.clear();
		for (CANInterfaceListener listener : interface_listener_list) {
			listener.interfaceListChanged(1);
		}
	}

	/**
	 * Rejects a device whose system name matches an interface name in either list. Without
	 * permission it only asks and returns; handleIntent opens the device later when the grant
	 * arrives.
	 */
	private synchronized void addUSBInterface(UsbDevice device)
	{
		if (device==null)
			return;
		
		if (isInterfaceInList(device.getDeviceName()))
		{
			Log.w(TAG, "Device already in list");
			return;
		}
		
		if (!usb_manager.hasPermission(device))
		{
			Log.d(TAG, "*** Request permission to open the USB device");
			usb_manager.requestPermission(device, usb_permission_intent);
			return;
			
		}

		
		if (!openUSBDevice(device))
		{
			Log.d(TAG, "*** Failed to open USB device");
		}
	}
	

	/**
	 * Claims interface 0 without forcing off a kernel driver and picks the wrapper by product id.
	 * Each failure before a wrapper exists closes the connection and returns false. On success the
	 * interface and each of its channels are appended to the USB lists and listeners get 1.
	 */
	private synchronized boolean openUSBDevice(UsbDevice device)
	{
		UsbDeviceConnection connection = usb_manager.openDevice(device);
		if (connection==null)
		{
			Log.w(TAG, "Open device failed");
			return false;
		}
		
		int interfaces_count = device.getInterfaceCount();
		Log.w(TAG, "Interfaces found " + interfaces_count);
		
		if (interfaces_count<1)
		{
			Log.w(TAG, "no interfaces found");
			connection.close();
			return false;
		}
		
		UsbInterface kvaser_usb_if =  device.getInterface(0); 
		boolean retVal = connection.claimInterface(kvaser_usb_if, false);
		if (!retVal)
		{
			Log.w(TAG, "claim interface failed");
			connection.close();
			return false;
		}
				
		KvaserInterface kvaser_interface = null;
		if (KvaserFiloUSBDevice.isFiloDevice(device.getProductId()))
		{
			kvaser_interface = new KvaserFiloUSBDevice(connection, kvaser_usb_if, device, this);
		}
		else if (KvaserHydraUSBDevice.isHydraDevice(device.getProductId())) {
			kvaser_interface = new KvaserHydraUSBDevice(connection, kvaser_usb_if, device, this);
		}
		else 
		{
			connection.close();
			Log.w(TAG, "Unrecognized Kvaser interface, product id: "
					+ device.getProductId());
			return false;
		}		
		
		// getProductName exists only from API 21; older systems fall back to the system device
		// name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			kvaser_interface.setInterfaceName(device.getProductName());
		}
		else {
			kvaser_interface.setInterfaceName(device.getDeviceName());
		}

		usb_interface_list.add(kvaser_interface);
		for (int n=0; n<kvaser_interface.getChannelCount(); ++n) {
			KvaserChannel channel = kvaser_interface.getChannel(n);
			usb_channel_list.add(channel);
			Log.i(TAG, "added " + channel);
		}
		
		
		for (CANInterfaceListener listener : interface_listener_list) {
			listener.interfaceListChanged(1);
		}

		return true;
	}
	

	/**
	 * Compares case-insensitively against interface names in both the USB and the WLAN list.
	 */
	private boolean isInterfaceInList(String device_name) 
	{
		if (usb_interface_list!=null) {
			for (KvaserInterface kvaser_interface: usb_interface_list) {
				if (device_name.equalsIgnoreCase(kvaser_interface.getInterfaceName()))						
					return true;
			}
		}
		
		if (wlan_interface_list!=null) {
			for (KvaserInterface kvaser_interface : wlan_interface_list) {
				if (device_name.equalsIgnoreCase(kvaser_interface.getInterfaceName()))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the same constant as the public static field version.
	 */
	public String getVersionString()
	{
		return version;
	}	
}
