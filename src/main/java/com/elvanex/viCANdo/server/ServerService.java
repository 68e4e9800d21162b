/*
 * Android service that chooses a storage folder and runs a ServerContainer on port 8080 there.
 * Creating the service also starts the UDP listener and TCP server services, and destroying it
 * stops them. The folder comes from a "rootfolder" intent extra. Without that extra, a value found
 * by an earlier start is reused, or a chain of fallback paths is searched. Every start command
 * rebuilds the container, so a new folder takes effect at once.
 */
package com.elvanex.viCANdo.server;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class ServerService extends Service {
	private static final String TAG = "viServerSvc";
	private ServerContainer server_container = null;
	/**
	 * Static, so a folder chosen by one start survives into later starts within the same process,
	 * and a start without the extra skips the search.
	 */
	private static File storage_folder_location;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Starting ViCANdroid http server");

		try {
			Bundle extras = intent.getExtras(); 
			if (extras != null) 
			{
				String str_storage_folder_location = (String) extras.get("rootfolder");
				if (str_storage_folder_location != null) {
					storage_folder_location = new File(str_storage_folder_location);
					Log.d(TAG, "setting root location to "
							+ str_storage_folder_location + " by start parameter ");
				}
			}
			
			// Fallback order: an elvanex folder on external storage, then /ext_card/elvanex, then
			// /elvanex. Only the first two are checked for existence before use.
			if (storage_folder_location == null) {
				// try to locate the elvanex folder in the root memory card
				storage_folder_location = new File(Environment
						.getExternalStorageDirectory().toString()
						+ "/elvanex");

				if (storage_folder_location == null
						|| !storage_folder_location.exists()
						|| !storage_folder_location.isDirectory()) {
					Log.d(TAG,
							"Failed to locate storage location, reverting to /ext_card/elvanex");
					storage_folder_location = new File("/ext_card/elvanex");
					if (storage_folder_location == null
							|| !storage_folder_location.exists()
							|| !storage_folder_location.isDirectory()) {
						Log.d(TAG,
								"Failed to locate storage location, reverting to /elvanex");
						storage_folder_location = new File("/elvanex");
					}
				}

			}

			// A repeated start stops the running container before building a new one on the same
			// port with the folder that is current now.
			if (server_container != null) {
				Log.d(TAG, "Restarting server at location "
						+ storage_folder_location.toString());
				server_container.stop();
				server_container = new ServerContainer(null, 8080,
						storage_folder_location, false);
				server_container.start();
			} else {
				Log.d(TAG, "Starting server at location "
						+ storage_folder_location.toString());
				server_container = new ServerContainer(null, 8080,
						storage_folder_location, false);
				server_container.start();
			}
		} catch (Exception exc) {
			Log.d(TAG, "Failed to start server container: " + exc);
			exc.printStackTrace();
		}
		// START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
		// killed, so the rootfolder extra is applied again on restart.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// Indicate the server to stop
		server_container.stop();

		// Stop the UDPListener
		Intent udp_listener_service = new Intent(this,
				com.elvanex.viCANdo.server.UDPListenerService.class);
		stopService(udp_listener_service);

		// Stop the TCP server service
		Intent tcp_server_service = new Intent(this,
				com.elvanex.viCANdo.server.TCPServerService.class);
		stopService(tcp_server_service);
	}

	@Override
	public void onCreate() {
		// onCreate runs once per service instance, so the companion services are started once, not
		// on every start command.
		try {
			Log.d(TAG, "creating vicando server");
			Intent udp_listener_service = new Intent(this,
					com.elvanex.viCANdo.server.UDPListenerService.class);
			startService(udp_listener_service);

			// Start the TCP server service
			Intent tcp_server_service = new Intent(this,
					com.elvanex.viCANdo.server.TCPServerService.class);
			startService(tcp_server_service);
		} catch (Exception exc) {
			Log.d(TAG, "Failed to create server container: " + exc.getMessage());
		}

	}

}
