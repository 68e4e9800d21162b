/*
 * Base type for TCP request handlers: each subclass fixes the numeric id its requests are routed
 * by, and implements handleRequest to read and answer over the client's streams.
 */
package com.elvanex.viCANdo.server;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ServerRequestHandler {
	private int request_id = 0;
	static final int ACK_CMD = 0x50050014;
	static final int NACK_CMD = 0x70070014;

	ServerRequestHandler(int request_id) {
		this.request_id = request_id;
	}

	public int getRequestID() {
		return request_id;
	};

	abstract public void handleRequest(Context context, DataInputStream dis,
			DataOutputStream dos) throws IOException;
}
