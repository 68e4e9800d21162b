/*
 * Builds an XML listing of the recorded sessions in the recorder storage folder and sends it to a
 * TCP client, then waits for the client's acknowledgement. Each subdirectory that SessionData
 * reports as valid becomes a Session element with its name, comment, size, time length and video
 * offset. Each entry in that session's file directory becomes a File child with its name and size.
 * The document goes out as a byte count followed by its UTF-8 bytes. Any exception instead sends a
 * zero count followed by NACK_CMD.
 */
package com.elvanex.viCANdo.server;

import android.content.Context;
import android.util.Log;

import com.elvanex.viCANdo.SessionData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ListSessionsRequestHandler extends ServerRequestHandler {

	private static final int LIST_SESSIONS = 8194;
	private static final String TAG = "SynchTriggersReq";

	ListSessionsRequestHandler() {
		super(LIST_SESSIONS);
	}

	@Override
	public void handleRequest(Context context, DataInputStream dis,
			DataOutputStream dos) throws IOException {
		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element sessionList = doc.createElement("SessionList");
			doc.appendChild(sessionList);

			File sessionroot = new File(
					com.elvanex.viCANdo.Recorder.storage_folder_location);

			// listFiles returns null when the folder is missing or not a directory; iterating it
			// then throws, and the catch below answers with a zero count and NACK_CMD.
			for (File sesdir : sessionroot.listFiles()) {
				SessionData sessionData = new SessionData(sesdir);
				// Directories that SessionData rejects are left out of the listing silently.
				if (sessionData.isValid()) {
					Element sessionElement = doc.createElement("Session");
					sessionList.appendChild(sessionElement);

					sessionElement.setAttribute("dirname", sesdir.getName());
					sessionElement.setAttribute("name", sessionData.getName());
					sessionElement.setAttribute("comment",
							sessionData.getComment());
					sessionElement.setAttribute("size",
							Long.toString(sessionData.getSizeInBytes()));
					sessionElement
							.setAttribute("time-length",
									Long.toString(sessionData
											.getTimeLengthInUs()));
					sessionElement.setAttribute("video-start-offset",
							Long.toString(sessionData
									.getVideoStartOffsetInUs()));

					for (File sf : sessionData.getSessionFile().listFiles()) {
						Element fileElement = doc.createElement("File");
						sessionElement.appendChild(fileElement);
						fileElement.setAttribute("name", sf.getName());
						fileElement.setAttribute("size",
								Long.toString(sf.length()));
					}
				}
			}

			// serialize the document and send it, prefixed by its length
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StringWriter st = new StringWriter();
			StreamResult result = new StreamResult(st);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			// The length prefix counts encoded bytes, not characters, so the client can read
			// exactly this much; an "é" in a comment adds 2 bytes but only 1 character.
			byte[] serialized = st.toString().getBytes("UTF-8");
			dos.writeInt(serialized.length);
			dos.write(serialized);

			// The exchange ends with one int from the client; anything other than ACK_CMD is only
			// logged.
			int ack = dis.readInt();
			if (ack != ACK_CMD) {
				Log.i(TAG, "Unexcepted response from client " + ack);
			}
		} catch (Exception exc) {
			// A zero length tells the client that no document follows, so the next int it reads is
			// the NACK.
			dos.writeInt(0);
			dos.writeInt(ServerRequestHandler.NACK_CMD);
			exc.printStackTrace();
		}
	}
}
