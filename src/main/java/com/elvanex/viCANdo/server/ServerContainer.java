package com.elvanex.viCANdo.server;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * The HTTP file server of ServerService: serves the files under root (start() and stop() are
 * NanoHTTPD's).
 */
public class ServerContainer extends SimpleWebServer {

	public ServerContainer(String host, int port, File root, boolean quiet) {
		super(host, port, root, quiet);
	}
}
