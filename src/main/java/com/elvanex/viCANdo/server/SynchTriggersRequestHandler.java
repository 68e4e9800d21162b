/*
 * Receives a trigger document from a TCP client and stores it as ViCANdo.triggers in the recorder
 * storage folder. It then acknowledges, reloads the triggers, and shows a toast with how many were
 * loaded. The request body is an int byte count followed by that many bytes.
 */
package com.elvanex.viCANdo.server;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SynchTriggersRequestHandler extends ServerRequestHandler {

	private static final int SYNCH_TRIGGERS = 4097;
	private static final String TAG = "SynchTriggersReq";

	/**
	 * new Handler() binds to the constructing thread's Looper. The handler is built in
	 * TCPServerService.onStartCommand on the main thread, so the toast below is shown there.
	 */
	Handler handler = new Handler();

	SynchTriggersRequestHandler() {
		super(SYNCH_TRIGGERS);
	}

	@Override
	public void handleRequest(final Context context, DataInputStream dis,
			DataOutputStream dos) throws IOException {

		int trigger_length = dis.readInt();
		// Accepts 0 to 65536 bytes. A length of 70000 gets a single NACK and the body is never
		// read.
		if (trigger_length < 0 || trigger_length > 0x10000) {
			Log.d(TAG, "ERROR: document length exceeds limits: "
					+ trigger_length);
			dos.writeInt(ServerRequestHandler.NACK_CMD);
			return;
		}
		Log.d(TAG, " document length " + trigger_length);
		byte[] trigger_document = new byte[trigger_length];
		dis.readFully(trigger_document);
		Log.d(TAG, " received document " + new String(trigger_document, "UTF-8"));

		File storagefolder = new File(
				com.elvanex.viCANdo.Recorder.storage_folder_location);
		// The return of mkdirs is ignored; the directory and write checks below decide whether
		// storage can be used.
		storagefolder.mkdirs();

		if (!storagefolder.isDirectory() || !storagefolder.canWrite()) {
			Log.d(TAG, "ERROR: failed to create storage directory");
			dos.writeInt(ServerRequestHandler.NACK_CMD);
			return;
		}

		File trigger_document_file = new File(
				com.elvanex.viCANdo.Recorder.storage_folder_location
						+ "/ViCANdo.triggers");
		// FileOutputStream truncates any existing triggers file, so each sync replaces the
		// previous set completely.
		try (FileOutputStream fos = new FileOutputStream(trigger_document_file)) {
			fos.write(trigger_document);
		}
		// The ACK is sent before the triggers are reloaded, so the client's result does not depend
		// on the reload.
		dos.writeInt(ServerRequestHandler.ACK_CMD);

		com.elvanex.viCANdo.TriggerFactory.instance().loadTriggers();
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(
						context,
						com.elvanex.viCANdo.TriggerFactory.instance()
								.getTriggerList().size()
								+ " triggers synchronized", Toast.LENGTH_SHORT)
						.show();
			}
		});

	}
}
