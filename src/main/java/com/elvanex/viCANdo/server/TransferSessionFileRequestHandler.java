/*
 * Sends one file from the recorder storage folder to a TCP client. It reads a length-prefixed
 * UTF-8 file name, acknowledges it, and checks that the resolved path lies inside the folder. It
 * then writes the file length as a long, streams the bytes, and waits for the client's ACK.
 */
package com.elvanex.viCANdo.server;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TransferSessionFileRequestHandler extends ServerRequestHandler {

	private static final int TRANSFER_SESSION_FILE = 8195;
	private static final String TAG = "TxSessionFileReq";

	TransferSessionFileRequestHandler() {
		super(TRANSFER_SESSION_FILE);
	}

	@Override
	public void handleRequest(Context context, DataInputStream dis,
			DataOutputStream dos) throws IOException {
		int file_name_length = dis.readInt();
		// Name lengths from 0 to 256 bytes are accepted; anything else returns without writing any
		// reply.
		if (file_name_length < 0 || file_name_length > 256) {
			Log.d(TAG, "ERROR: file name length exceeds limits: "
					+ file_name_length);
			return;
		}
		byte[] file_name_byte = new byte[file_name_length];
		dis.readFully(file_name_byte);
		dos.writeInt(ServerRequestHandler.ACK_CMD);
		String file_name = new String(file_name_byte, "UTF-8");
		Log.d(TAG, "file_name " + file_name);

		File file_to_transfer = new File(
				com.elvanex.viCANdo.Recorder.storage_folder_location + "/"
						+ file_name);

		// only files inside the storage folder may be transferred
		File storage_root = new File(
				com.elvanex.viCANdo.Recorder.storage_folder_location + "/")
				.getCanonicalFile();
		// Canonical paths resolve ".." and symbolic links. A name such as "../x" therefore
		// resolves outside and is refused. The appended separator keeps a sibling such as
		// "elvanex2/f" from matching a root of "elvanex".
		if (!file_to_transfer.getCanonicalPath().startsWith(
				storage_root.getPath() + File.separator)) {
			Log.d(TAG, "ERROR: file name outside storage folder: " + file_name);
			// A zero length tells the client that no file bytes follow.
			dos.writeLong(0);
			return;
		}

		dos.writeLong(file_to_transfer.length());
		Log.d(TAG, "*** length " + file_to_transfer.length());

		try (FileInputStream fis = new FileInputStream(file_to_transfer)) {
			BufferedInputStream bis = new BufferedInputStream(fis);

			byte buffer[] = new byte[1048576];
			int len;
			// read returns -1 at end of file, ending the loop; the data goes out in chunks of up
			// to 1 MiB.
			while ((len = bis.read(buffer)) > 0) {
				dos.write(buffer, 0, len);
			}
			dos.flush();
		}

		int ack = dis.readInt();
		if (ack != ACK_CMD) {
			Log.d(TAG, "ERROR: got no ACK from client: " + ack);
		}
	}
}
